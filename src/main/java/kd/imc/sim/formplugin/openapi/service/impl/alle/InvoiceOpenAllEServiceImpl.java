/*
 * Turns an open-API JSON request into a blue digital invoice record in sim_vatinvoice and queues
 * that record for issuing. processer drives the whole path. It parses the request into an
 * AllEInvoiceRequestDTO and splits discount amounts into separate discount rows. It then takes a
 * distributed lock on the serial number and checks the seller, account, drawer, extra items and
 * any earlier record with the same serial number. Next it normalises and validates the detail
 * rows, maps the DTO onto a new DynamicObject and lets the private helpers add special-scene,
 * agent, privilege, extension and coal data. Finally it saves the record, runs risk control and
 * submits the record to MQ; helper failures arrive as MsgException and become failure responses.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceBuildInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceCoBuyerInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceDetailDTO;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateLeaseInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleLqIssueInvoiceImpl;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.helper.SimOpenApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-request state of its own: each processer call works only on its own DTO and
 * DynamicObjects, apart from the lock, the cache counter and the database it shares with other
 * calls.
 */
public class InvoiceOpenAllEServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(InvoiceOpenAllEServiceImpl.class);

    /**
     * Returns a failure ApiResult at the first failed check. It returns success with the serial
     * number either after a fresh record is queued or after a previously failed record is
     * resubmitted. Discount splitting and discount-row cleanup run before the lock and touch only
     * the DTO. Every database read and write runs inside the try that holds the lock, and the
     * finally block releases the lock on every exit from that try, early returns included.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        //开票逻辑
        if (null == requestVo) {
            // A null request is rejected first, because calling getData on it would throw.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        AllEInvoiceRequestDTO invoiceDTO;
        try {
            // Only a JSONException is turned into the conversion message here; the serial number
            // check that follows reads the parsed DTO.
            invoiceDTO = JSON.parseObject(requestVo.getData(), AllEInvoiceRequestDTO.class);
        } catch (JSONException e) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage()));
        }
        // The serial number is required before anything else because it names the lock and later
        // becomes the billno used to find an earlier record.
        if (StringUtils.isEmpty(invoiceDTO.getSerialNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getCode(), ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getMsg());
        }
        if (log.isInfoEnabled()) {
            log.info(String.format("数电api开票接口请求流水号：%s", invoiceDTO.getSerialNo()));
        }
        try {
            // Expands per-row discount amounts into their own discount rows; a MsgException from
            // it is returned with its own code and message.
            processDetailDiscount(invoiceDTO);
        } catch (MsgException msgException) {
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        // Runs after processDetailDiscount so that the generated discount rows are cleared too,
        // since they copied specification and units from their source row.
        clearDiscountRowInfo(invoiceDTO);
        boolean isDeleteDbWaitInvoice = false;

        DLock lock = null;
        try {
            //防止第三方重复推送
            lock = DLock.create(invoiceDTO.getSerialNo() + '_' + "alle_invoice_open");
            if (!lock.tryLock()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
            if (StringUtils.isEmpty(invoiceDTO.getSellerBankAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getCode(), ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getMsg());
            }
            // 检查纳税人
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingleFromCache("bdm_enterprise_baseinfo", "", new QFilter("number", "=", invoiceDTO.getSellerTaxpayerId()).toArray());
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), invoiceDTO.getSellerTaxpayerId()));
            }

            // When an issuing account is sent, AllEleAuthHelper must accept it for this tax
            // number. Outside the channel that EnterpriseHelper.isLqptChannel reports, the drawer
            // is then replaced by the one bound to that account. On that channel, the request's
            // own drawer is kept.
            if (StringUtils.isNotBlank(invoiceDTO.getAccount())) {
                String taxNo = invoiceDTO.getSellerTaxpayerId();
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, invoiceDTO.getAccount());
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
                //非乐企渠道时按账号获取开票人
                if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                    invoiceDTO.setDrawer(AllEleAuthHelper.getDrawerByAccount(taxNo, invoiceDTO.getAccount()));
                }
            }

            // The drawer is checked only after the account lookup, so a drawer taken from the
            // account meets this requirement.
            if (StringUtils.isEmpty(invoiceDTO.getDrawer())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_DRAWER_NULL.getCode(), ApiErrCodeEnum.ALLE_DRAWER_NULL.getMsg());
            }

            //检查扩展信息,返回有误则立即给前台提示
            ApiResult apiResult = checkBillExtraInfo(invoiceDTO);
            if (null != apiResult) return apiResult;

            //格式化校验code值
            ApiResult errorResult = OriginalBillValidateHelper.dealCheckBuyerInfoByIssueInvoice(invoiceDTO);
            if (errorResult != null) {
                return errorResult;
            }
            errorResult = OriginalBillValidateHelper.dealCheckSellerInfoByIssueInvoice(invoiceDTO);
            if (errorResult != null) {
                return errorResult;
            }

            // The organisation must be resolved before the duplicate lookup, because an earlier
            // record is matched on billno and orgid together.
            DynamicObject orgDO = getOrgObjectMethod(invoiceDTO);

            if (orgDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getCode(), ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getMsg());
            }

            // The same filter is passed on to deleteAndAddNewWaitInvoice, which deletes with it
            // when the earlier record is to be replaced.
            QFilter invoiceFilter = new QFilter("billno", "=", invoiceDTO.getSerialNo());
            invoiceFilter.and("orgid", "=", orgDO.getPkValue());
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", WaitInvoiceControl.checkAllEIssueField, invoiceFilter.toArray());
            if (invoiceDO != null) {
                // The same serial number from another business system is reported as a repeat;
                // only the system recorded in systemsource can retry its own record.
                String businessSystemCode = requestVo.getBusinessSystemCode();
                if (!Objects.equals(businessSystemCode, invoiceDO.getString("systemsource"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getCode(), ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getMsg());
                }
                String issueStatus = invoiceDO.getString("issuestatus");
                // The stored status picks the retry path. ok is final and returns an error. none
                // is replaced by a fresh record. failed is either resubmitted as stored or
                // replaced. Any other status is answered as still being handled.
                if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
                }
                else if (IssueStatusEnum.none.getCode().equals(issueStatus)) {
                    isDeleteDbWaitInvoice = true;
                }
                else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    try {
                        // When checkAllEInvoiceIssue returns entries, the stored record is
                        // resubmitted unchanged after risk control and the login check, and the
                        // new request body is not used to rebuild it. An empty array marks the
                        // record for deletion and rebuilding from this request.
                        JSONArray jsonArray = new WaitInvoiceControl().checkAllEInvoiceIssue(new DynamicObject[]{invoiceDO});
                        if (jsonArray.size() > 0) {
                            //调用风控
                            ApiResult riskControlResult = BillRiskControlService.riskControlSingleOpenApi(invoiceDO, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                            if (riskControlResult != null) {
                                return riskControlResult;
                            }
                            ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(), invoiceDTO.getAccount());
                            if (result != null) return result;
                            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
                            return ResponseVo.success(invoiceDTO.getSerialNo());
                        } else {
                            isDeleteDbWaitInvoice = true;
                        }
                    } catch (KDBizException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                    }
                } else {
                    if (IssueStatusEnum.submit.getCode().equals(issueStatus)) {
                        // A record still at submit status has its orderno published again to
                        // imc.sim.sim_queue before the caller is told it is being handled; other
                        // statuses get only that reply.
                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", Collections.singletonList(invoiceDO.getString("orderno")));
                    }
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
                }
            }

            //数电普票国家代码必填
            fillNation(invoiceDTO);

            // The batch is built from the business system code, the current time as yyyyMMddHHmmss
            // and the next getCacheId counter. For example, code A with counter 7 gives A, then
            // the 14 timestamp digits, then 7.
            invoiceDTO.setBatch(requestVo.getBusinessSystemCode() + DateUtils.format(new Date(), "yyyyMMddHHmmss") + getCacheId("simInvoiceOpenForApi"));
            invoiceDTO.setBillDate(new Date());
            // The DTO gets its own UUID as order number; further down, the DynamicObject's orderno
            // is set again from a separate UUID.
            invoiceDTO.setOrderNo(UUID.next());
            invoiceDTO.setSystemSource(requestVo.getBusinessSystemCode());
            //校验购方税号
            invoiceDTO.setBuyerTaxpayerId(invoiceDTO.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
            if (invoiceDTO.getBuyerTaxpayerId().length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getCode(), ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getMsg());
            }

            if (StringUtils.isNotBlank(invoiceDTO.getBuyerName())) {
                invoiceDTO.setBuyerName(invoiceDTO.getBuyerName().trim());
            }
            if (StringUtils.isNotBlank(invoiceDTO.getSellerName())) {
                invoiceDTO.setSellerName(invoiceDTO.getSellerName().trim());
            }
            //仅支持01、02发票类型
            ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01", "02");
            if (!invoiceTypeSet.contains(invoiceDTO.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
            }
            //检查并构造明细信息
            buildItemData(invoiceDTO);
            ApiErrCodeEnum error = checkBlueInvoice(invoiceDTO);
            if (null != error) {
                return ResponseVo.fail(error.getCode(), error.getMsg());
            }

            // These red-invoice references are cleared so the bean mapping carries none of them
            // onto a blue invoice record.
            invoiceDTO.setOriginalInvoiceNumber(null);
            invoiceDTO.setRedInfoBillNo(null);
            invoiceDTO.setGovRedConfirmBillUuid(null);
            invoiceDTO.setRedReason(null);

            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // The explicit sets that follow run after the mapping, so they take precedence over
            // any value the mapping wrote to the same field.
            DynamicObjectUtil.bean2DynamicObject(invoiceDTO, invoiceDynamicObject);
            // The invoicing operator is the current request user, parsed from the context's user
            // id string.
            invoiceDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            invoiceDynamicObject.set("nation", invoiceDTO.getNation());
            invoiceDynamicObject.set("datahash", requestVo.getInterfaceCode());
            invoiceDynamicObject.set("orgid", orgDO.getPkValue());
            invoiceDynamicObject.set("orderno", UUID.next());
            //对应前端开关 '开具是否展示银行信息'
            invoiceDynamicObject.set("showbuyerbank", BillPushServiceImpl.getShowBank(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()),
                    invoiceDTO.getShowBuyerBank(), "showbuyerbank"));
            invoiceDynamicObject.set("showsalerbank", BillPushServiceImpl.getShowBank(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()),
                    invoiceDTO.getShowSalerBank(), "showsalerbank"));
            //对应前端开关 '开具是否展示地址信息'
            invoiceDynamicObject.set("showbuyeraddresstel", BillPushServiceImpl.getShowAddrTel(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()),
                    invoiceDTO.getShowBuyerAddressTel(), "showbuyeraddresstel"));
            invoiceDynamicObject.set("showsaleraddresstel", BillPushServiceImpl.getShowAddrTel(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()),
                    invoiceDTO.getShowSalerAddressTel(), "showsaleraddresstel"));
            // New records start at issue status none, which is the status a later push with the
            // same serial number replaces.
            invoiceDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
            invoiceDynamicObject.set("invoicestatus", "");
            invoiceDynamicObject.set("inventorymark", "0");
            invoiceDynamicObject.set("specialtype", "00");
            invoiceDynamicObject.set("hsbz", "0");
            invoiceDynamicObject.set("createtime", new Date());
            //是否自然人: Y-是自然人,其他-非自然人,空不处理
            if (!StringUtils.isEmpty(invoiceDTO.getNaturalPersonFlag())) {
                invoiceDynamicObject.set("buyerproperty", "Y".equals(invoiceDTO.getNaturalPersonFlag()) ? "1" : "0");
            }
            //01-数电专票 02-数电普票
            if ("01".equals(invoiceDTO.getInvoiceType())) {
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
            else if ("02".equals(invoiceDTO.getInvoiceType())) {
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            }
            //特殊场景设置
            wrapSpecialTypeData(invoiceDTO, invoiceDynamicObject);
            //经办人设置
            wrapAgentUser(invoiceDTO, invoiceDynamicObject);
            //E07特殊票种设置所属期间
            dealSetSpecialTypePeriodMethod(invoiceDynamicObject, requestVo.getInterfaceCode(), requestVo.getData());

            //明细优惠政策
            warpItemPrivilegeType(invoiceDTO, invoiceDynamicObject);

            // Runs before the special-item helper, while items still pair with request details by
            // position.
            setExtJsonData(invoiceDTO, invoiceDynamicObject);
            // 处理特殊行
            new SimOpenApiHelper().setSpecialItemsSeqAndClearSpecialItems(invoiceDynamicObject);

            //煤炭质量信息
            buildCoalQualityInfo(invoiceDynamicObject, invoiceDTO);

            //设置业务管控信息
            IssuePolicyHelper.setBizControl(invoiceDTO.getIssueBizType(), invoiceDynamicObject);

            // The length is counted in GBK bytes, so 40 Chinese characters already reach the
            // 80-byte limit.
            if (GBKUtils.getGBKLength(invoiceDynamicObject.getString("buyerphone")) > 80) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getCode(), ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
            }

            // 购买方电话内容不校验
            String oriBuyerPhone = invoiceDynamicObject.getString("buyerphone");
            if (StringUtils.isNotBlank(oriBuyerPhone)) {
                invoiceDynamicObject.set("buyerphone", "16688888888");
            }

            // A non-empty message from checkParams fails the request before anything is saved.
            String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true, false);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            // 购买方电话回显
            invoiceDynamicObject.set("buyerphone", oriBuyerPhone);

            // checkRemark may shorten the remark in place when the org allows cutting, so it has
            // to run before the save.
            errorMsg = checkRemark(invoiceDynamicObject);
            if (StringUtils.isNotBlank(errorMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }

            // 配置了hw_config.commit_mq时先做登录校验
            if (StringUtils.isNotBlank(ImcConfigUtil.getValue("hw_config", "commit_mq"))) {
                ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(), invoiceDTO.getAccount());
                if (result != null) {
                    return result;
                }
            }
            //删除等待开票表并新增数据
            deleteAndAddNewWaitInvoice(invoiceDynamicObject, isDeleteDbWaitInvoice, invoiceFilter);
            //调用风控
            ApiResult riskControlResult = BillRiskControlService.riskControlSingleOpenApi(invoiceDynamicObject, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            // On this path, success is returned after the finally block has released the lock.
            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDynamicObject});
        } catch (MsgException msgException) {
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        } catch (Exception e) {
            log.error("数电api开票接口推入mq异常", e);
            String errorMsg = e.getMessage();
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        } finally {
            // lock stays null if DLock.create threw, so unlock is called only on a lock that was
            // created.
            if (lock != null) {
                lock.unlock();
            }
        }
        return ResponseVo.success(invoiceDTO.getSerialNo());
    }

    /**
     * 特殊场景02的国家代码处理
     */
    private void fillNation(AllEInvoiceRequestDTO invoiceDTO) {
        //非02特殊场景不处理
        String specialType = invoiceDTO.getSpecialType();
        // Only special type 02 needs a nation; requests with any other special type return here
        // untouched.
        if (!"02".equals(specialType)) {
            return;
        }
        String nationCode = invoiceDTO.getNationCode();
        if (StringUtils.isNotBlank(nationCode)) {
            // With an explicit code, the first element from queryNations sets both the nation
            // object and its number, so the stored code comes from base data rather than from the
            // request.
            DynamicObject[] nations = InvoiceUtils.queryNations(nationCode);
            invoiceDTO.setNation(nations[0]);
            invoiceDTO.setNationCode(nations[0].getString("number"));
        } else {
            //证件类型、购方纳税人识别号
            if (StringUtils.isNotBlank(invoiceDTO.getBuyerTaxpayerId()) && StringUtils.isNotBlank(invoiceDTO.getCardType())) {
                DynamicObject nation = InvoiceUtils.getNation(invoiceDTO.getCardType(), invoiceDTO.getBuyerTaxpayerId());
                if (null != nation) {
                    invoiceDTO.setNation(nation);
                    invoiceDTO.setNationCode(nation.getString("number"));
                }
            }
        }
    }

    /**
     * Picks the org whose enterprise number equals the seller tax number. When orgCode is given it
     * takes that org; otherwise it takes the one flagged as enterprise main org. A null result is
     * reported by processer as seller not found.
     */
    private DynamicObject getOrgObjectMethod(AllEInvoiceRequestDTO invoiceDTO) {
        QFilter filter = new QFilter("epinfo.number", "=", invoiceDTO.getSellerTaxpayerId());
        if (StringUtils.isNotEmpty(invoiceDTO.getOrgCode())) {
            filter.and("number", "=", invoiceDTO.getOrgCode());
        } else {
            filter.and("enterprisemainorg", "=", "1");
        }
        // Only id and number are loaded, because callers use just the primary key.
        DynamicObject orgDO = BusinessDataServiceHelper.loadSingle("bdm_org", "id,number", filter.toArray());
        return orgDO;
    }

    /**
     * 设置扩展字段
     */
    private void setExtJsonData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // 设置发票主表
        JSONObject extJson = invoiceDTO.getExtJson();
        // Header extension JSON is applied first. Then each detail's JSON goes onto the item at
        // the same index, so detail i must still sit at position i in items when this runs.
        setCommonExtJsonData(invoiceDynamicObject, extJson);
        // 设置明细行
        DynamicObjectCollection invoiceItemCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
        // A null or empty detail list skips the row part; the header part has already been
        // applied.
        List<AllEInvoiceDetailDTO> invoiceDetailList = invoiceDTO.getInvoiceDetail();
        if (CollectionUtils.isNotEmpty(invoiceDetailList)) {
            for (int i = 0; i < invoiceDetailList.size(); i++) {
                AllEInvoiceDetailDTO allEInvoiceDetailDTO = invoiceDetailList.get(i);
                JSONObject detailExtJson = allEInvoiceDetailDTO.getExtJson();
                setCommonExtJsonData(invoiceItemCollection.get(i), detailExtJson);
            }
        }
    }

    /**
     * Writes every JSON key that names a field of the object and ignores unknown keys. Decimal
     * fields are read through getBigDecimal and date-time fields through getTimestamp, so the
     * stored type matches the property; other fields take the raw JSON value. Null or empty JSON
     * changes nothing.
     */
    private void setCommonExtJsonData(DynamicObject dynamicObject, JSONObject extJson) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson != null && !extJson.isEmpty()) {
            for (String key : extJson.keySet()) {
                if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                    IDataEntityProperty property = properties.get(key);
                    if (property instanceof DecimalProp) {
                        dynamicObject.set(key, extJson.getBigDecimal(key));
                    } else if (property instanceof DateTimeProp) {
                        dynamicObject.set(key, extJson.getTimestamp(key));
                    } else {
                        dynamicObject.set(key, extJson.get(key));
                    }
                }
            }
        }
    }

    // 校验附加要素
    private static ApiResult checkBillExtraInfo(AllEInvoiceRequestDTO bill) {
        // Returns the first failure as an ApiResult, or null when every extra item passes. A
        // negative total drops the extra items entirely. The total read here is still the
        // request's own value, because buildItemData recomputes it only later in processer.
        if (BigDecimalUtil.lessZero(bill.getTotalAmount())) {
            bill.setExtraInfoItems(null);
            return null;
        }

        // Each row is checked in turn: date parsing for type 2, non-blank fields, a known type,
        // 200-character limits, a numeric value for type 1 and a unique name. Messages cite the
        // 1-based row and the request's orderNo, which processer has not replaced yet.
        List<ExtraInfoItemVo> extraInfoItems = bill.getExtraInfoItems();
        HashSet<String> nameSet = new HashSet<>();

        if (null != extraInfoItems && extraInfoItems.size() > 0) {
            for (int i = 0; i < extraInfoItems.size(); i++) {
                ExtraInfoItemVo extraInfoItem = extraInfoItems.get(i);
                String extraName = extraInfoItem.getExtraInfoName();
                String extraType = extraInfoItem.getExtraInfoType();
                String extraValue = extraInfoItem.getExtraInfoValue();

                try {
                    //检查附加要素类型值为日期时，格式是否正确
                    if ("2".equals(extraType)) {
                        Date date = DateUtils.stringToDate(extraValue, "yyyy-MM-dd");
                        extraInfoItem.setExtraDate(date);
                        String dateStr = DateUtils.format(date, "yyyy-MM-dd");
                        extraInfoItem.setExtraInfoValue(dateStr);
                    }
                } catch (Exception e) {}

                Date extraDate = extraInfoItem.getExtraDate();
                //校验附加要素名称、类型、值 逻辑为：附加要素名称、附加要素类型、附加要素值不能为空，否则抛出异常。
                if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType) || StringUtils.isBlank(extraValue)) {
                    //附加要素类型为日期时，以解析出的日期为准
                    if ("2".equals(extraType)) {
                        if (null == extraDate || StringUtils.isBlank(extraName)) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空", "BillValidaterHelper_158", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                        }
                    } else {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素类型、附加要素值不能为空", "BillValidaterHelper_158", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                    }
                }
                if ("2".equals(extraType) && null == extraDate) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                }
                //附加要素类型值为1 -数字 0 -文本  2-日期
                if (!"1".equals(extraType) && !"0".equals(extraType) && !"2".equals(extraType)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素类型有误", "BillValidaterHelper_162", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                }
                // The length here is counted in Java characters, unlike the GBK byte counts used
                // elsewhere. extraName is non-blank at this point, because rows with a blank name
                // have already returned.
                if (extraName.length() > 200 || String.valueOf(extraValue).length() > 200) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素名称、附加要素值长度不能超过200字符", "BillValidaterHelper_159", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                }
                //若附加要素类型为数字时，值格式验证
                if ("1".equals(extraType)) {
                    if (!BigDecimalUtil.isNumber(extraValue)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行附加要素值格式有误", "BillValidaterHelper_160", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                    }
                }
                // Names must be unique within the request, and the first repeat fails; for
                // example, two items both named X fail on the second one's row number.
                if (nameSet.contains(extraName)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据:%1$s的第:%2$s行已存在相同名称的附加要素，请勿重复添加", "BillValidaterHelper_161", "imc-sim-service", new Object[0]), bill.getOrderNo(), i + 1));
                }
                nameSet.add(extraName);
            }

        }

        return null;
    }

    /**
     * 校验备注
     *
     * @param invoiceDynamicObject 发票信息
     * @return errorMsg
     */
    private String checkRemark(DynamicObject invoiceDynamicObject) {
        // The org id decides, through InvoiceUtils.isCutRemark, whether an over-long remark is
        // shortened or rejected.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid"));
        boolean isCutStr = InvoiceUtils.isCutRemark(orgId);

        String remark = invoiceDynamicObject.getString("remark");
        // Digital invoices, and records with iselepaper 1, count characters against a 450 limit; a
        // null remark becomes the four-character text null. All other records count GBK bytes
        // against a 230 limit, so 120 Chinese characters make 240 bytes and exceed it.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) ||
                "1".equals(invoiceDynamicObject.getString("iselepaper"));
        if (isAllEle) {
            if (String.valueOf(remark).length() > 450) {
                if (!isCutStr) {
                    return ResManager.loadKDString("备注长度超过:450字符", "InvoiceOpenAllEServiceImpl_23", "imc-sim-webapi", new Object[0]);
                }
                //处理中文长度
                String billRemark = InvoiceUtils.cutRemarkChar(remark, 450);
                invoiceDynamicObject.set("remark", billRemark);
            }
        } else {
            if (GBKUtils.getGBKLength(remark) > 230) {
                if (!isCutStr) {
                    return ResManager.loadKDString("备注长度超过:230字节,一个汉字占两个字节",
                            "InvoiceOpenAllEServiceImpl_24", "imc-sim-webapi", new Object[0]);
                }
                //处理中文长度
                String billRemark = InvoiceUtils.cutRemarkChar(remark, 230);
                invoiceDynamicObject.set("remark", billRemark);
            }
        }
        // An empty string means success; processer tests only for blank.
        return "";
    }

    /**
     * Only E07 records are touched. BillValidaterHelper first validates the vessel periods from
     * the raw request. Each vessel row then gets perioddate as the start and end months joined by
     * one space, such as YYYY-03 YYYY-05.
     */
    private void dealSetSpecialTypePeriodMethod(DynamicObject invoiceDynamicObject, String interfaceCode, String data) {
        String specialType = invoiceDynamicObject.getString("specialtype");
        if ("E07".equals(specialType)) {
            //E07特殊票种：校验并设置所属期间
            BillValidaterHelper.dealCheckVessalShipPeriodMethod(interfaceCode, data);
            DynamicObjectCollection vesselShipCollection = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date periodEndDate = vesselShipItem.getDate("periodenddate");
                String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(periodEndDate, "yyyy-MM");
                vesselShipItem.set("perioddate", periodDate);
            }
        }
    }

    /**
     * 明细优惠政策型
     */
    private void warpItemPrivilegeType(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // isRpa stays true unless the seller is on the isLqptChannel channel, and only sellers
        // outside that channel have the reduction tax type checked.
        DynamicObjectCollection items = invoiceDynamicObject.getDynamicObjectCollection("items");
        boolean isRpa = true;
        if (EnterpriseHelper.isLqptChannel(invoiceDynamicObject.getString("salertaxno"))) {
            isRpa = false;
        } else {
            checkReductionTaxType(invoiceDTO);
        }
        // A reduction tax type marks the whole invoice as reduced-tax. It also forces every row to
        // privilege 10 with the rate text exactly 0.015, so a row carrying 0.0150 fails the string
        // comparison.
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.all_e_reduced_tax.getValue());
        }
        for (DynamicObject itemDO : items) {
            String privilegeType = itemDO.getString("zzstsgl");

            if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
                if (!"10".equals(privilegeType)) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税开票时，明细privilegeType需传10",
                            "InvoiceOpenAllEServiceImpl_11", "imc-sim-webapi", new Object[0]));
                }
                if (!"0.015".equals(itemDO.getString("taxrate"))) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015",
                                    "InvoiceOpenAllEServiceImpl_12", "imc-sim-webapi", new Object[0]));
                }
            }

            // Any non-empty privilege sets taxpremark. Privileges 03 and 04 require a zero rate,
            // set zerotaxmark to 1 or 2 and replace zzstsgl with a localized label, so the stored
            // value is no longer the code.
            if (!StringUtils.isEmpty(privilegeType)) {
                itemDO.set("taxpremark", "1");
                if ("03".equals(privilegeType)) {
                    if (!MathUtils.isZero(new BigDecimal(itemDO.getString("taxrate")))) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("免税或不征税税率不合法",
                                "InvoiceOpenAllEServiceImpl_13", "imc-sim-webapi", new Object[0]));
                    }
                    itemDO.set("zerotaxmark", "1");//免税
                    itemDO.set("zzstsgl", ResManager.loadKDString("免税", "InvoiceOpenAllEServiceImpl_1", "imc-sim-webapi", new Object[0]));
                    continue;
                }
                if ("04".equals(privilegeType)) {
                    if (!MathUtils.isZero(new BigDecimal(itemDO.getString("taxrate")))) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("免税或不征税税率不合法",
                                "InvoiceOpenAllEServiceImpl_13", "imc-sim-webapi", new Object[0]));
                    }
                    itemDO.set("zerotaxmark", "2");//不征税
                    itemDO.set("zzstsgl", ResManager.loadKDString("不征税", "InvoiceOpenAllEServiceImpl_2", "imc-sim-webapi", new Object[0]));
                    continue;
                }
                // Privilege 10 without a reduction type is rejected only for sellers outside the
                // isLqptChannel channel; sellers on that channel may send it alone.
                if ("10".equals(privilegeType) && isRpa && StringUtils.isEmpty(invoiceDTO.getReductionTaxType())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，需要传减按征税类型",
                                    "InvoiceOpenAllEServiceImpl_14", "imc-sim-webapi", new Object[0]));
                }
            }
        }
    }

    /**
     * 非乐企渠道时校验减按征税类型
     */
    private void checkReductionTaxType(AllEInvoiceRequestDTO invoiceDTO) {
        //传了减按征税类型时校验取值及特殊票种
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            // Codes outside this set are rejected, and when a reduction type is present the
            // special type may only be empty or 06.
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !"06".equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    /**
     * 处理明细折扣行
     *
     * @param dto AllEInvoiceRequestDTO
     */
    private void processDetailDiscount(AllEInvoiceRequestDTO dto) {
        // Builds a new detail list in which each row with a non-zero discountAmount is followed by
        // a generated discount row. For example, a row with amount 100 and discount 10 becomes
        // line property 2 and is followed by a copy with amount -10, line property 1 and no tax,
        // total or discount. buildItemData later fills in that row's tax, giving -1.30 at rate
        // 0.13.
        List<AllEInvoiceDetailDTO> items = dto.getInvoiceDetail();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(items)) {
            return;
        }
        List<AllEInvoiceDetailDTO> newItems = new ArrayList<>(items.size());
        for (AllEInvoiceDetailDTO item : items) {
            int lineProperty = item.getLineProperty();
            newItems.add(item);
            // Rows without a discount are kept as they are; each source row is added before its
            // discount row, so the pair stays adjacent.
            if (MathUtils.isZero(item.getDiscountAmount())) {
                continue;
            }
            // Rows already marked as discount (1) or discounted (2) cannot carry a discount
            // amount.
            if (1 == lineProperty || 2 == lineProperty) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("折扣行或者被折扣行不支持填写折扣金额", "InvoiceOpenAllEServiceImpl_25",
                                "imc-sim-webapi", new Object[0]));
            }
            item.setLineProperty(2);
            AllEInvoiceDetailDTO newItem = new AllEInvoiceDetailDTO();
            try {
                // 复制被折扣行的属性
                PropertyUtils.copyProperties(newItem, item);
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("创建折扣行失败", "InvoiceOpenAllEServiceImpl_26",
                                "imc-sim-webapi", new Object[0]));
            }
            // 折扣行金额为折扣金额的负数，税额、价税合计置空
            newItem.setAmount(item.getDiscountAmount().abs().negate());
            newItem.setTaxAmount(null);
            newItem.setIncludeTaxAmount(null);
            newItem.setLineProperty(1);
            newItem.setDiscountAmount(null);
            newItems.add(newItem);
        }

        dto.setInvoiceDetail(newItems);
    }

    /**
     * 当明细行为折扣行 清除如下内容：规格型号，单位，单价、数量
     */
    private void clearDiscountRowInfo(AllEInvoiceRequestDTO dto) {
        // Rows with line property 1 include those created by processDetailDiscount, which still
        // carry the specification and units copied from their source row.
        List<AllEInvoiceDetailDTO> items = dto.getInvoiceDetail();
        if (null != items && items.size() > 0) {
            for (AllEInvoiceDetailDTO item : items) {
                int lineProperty = item.getLineProperty();
                if ("1".equals(String.valueOf(lineProperty))) {
                    item.setPrice(null);
                    item.setTaxUnitPrice(null);
                    item.setQuantity(null);
                    item.setSpecification(null);
                    item.setUnits(null);
                }
            }
        }
    }

    /**
     * 删除等待开票表旧数据并保存新数据
     */
    private void deleteAndAddNewWaitInvoice(DynamicObject invoiceDynamicObject, boolean isDeleteDbWaitInvoice, QFilter filter) {
        // The delete and the save share one transaction. On any Throwable the transaction is
        // marked for rollback and the error is rethrown, so a failed save also undoes the delete.
        try (TXHandle tx = TX.required()) {
            try {
                if (isDeleteDbWaitInvoice) {
                    DeleteServiceHelper.delete("sim_vatinvoice", filter.toArray());
                }
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 校验蓝字发票的开票类型及合计金额、税额
     */
    private ApiErrCodeEnum checkBlueInvoice(AllEInvoiceRequestDTO invoice) {
        // Reads the totals that buildItemData wrote, so it checks sums of the rows.
        // invoiceProperty is turned into text with String.valueOf before it is compared with the
        // blue issue type code.
        BigDecimal totalAmount = invoice.getTotalAmount();
        String issueType = String.valueOf(invoice.getInvoiceProperty());
        if (!IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)) {
            return ApiErrCodeEnum.AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR;
        }
        if (BigDecimalUtil.lessZero(totalAmount)) {
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_AMOUNT_ERROR;
        }

        BigDecimal totalTax = invoice.getTotalTaxAmount();
        if (BigDecimalUtil.lessZero(totalTax)) {
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_TAX_ERROR;
        }
        return null;
    }

    /**
     * 设置经办人
     *
     * @param invoiceDTO           AllEInvoiceRequestDTO
     * @param invoiceDynamicObject DynamicObject
     */
    private void wrapAgentUser(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // 经办人设置
        if (!StringUtils.isEmpty(invoiceDTO.getAgentUser())) {
            // Looks up an operator in the org's scope by name, narrowed by card number and tax
            // number when those are given. If none is found, a new operator is created with a UUID
            // number and saved at once, outside the invoice transaction, so it remains even if
            // later steps reject the request.
            QFilter baseDataFilter = ImcBaseDataHelper.getOperatorFilter(invoiceDynamicObject.getLong("orgid"));
            baseDataFilter.and("name", "=", invoiceDTO.getAgentUser());

            if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())) {
                baseDataFilter.and("certificatenumber", "=", invoiceDTO.getAgentCardNo());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())) {
                baseDataFilter.and("taxno", "=", invoiceDTO.getAgentTaxNo());
            }

            DynamicObject operatorDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_operator_info", "id,number"
                    , baseDataFilter.toArray());
            if (operatorDynamicObject == null) {
                operatorDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_operator_info");
                operatorDynamicObject.set("number", UUID.next());
                operatorDynamicObject.set("name", invoiceDTO.getAgentUser());
                if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())) {
                    operatorDynamicObject.set("taxno", invoiceDTO.getAgentTaxNo());
                }
                if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())) {
                    operatorDynamicObject.set("certificatenumber", invoiceDTO.getAgentCardNo());
                }
                if (!StringUtils.isEmpty(invoiceDTO.getAgentCardType())) {
                    operatorDynamicObject.set("certificatetype", invoiceDTO.getAgentCardType());
                }
                if (!StringUtils.isEmpty(invoiceDTO.getAgentCountry())) {
                    operatorDynamicObject.set("county", invoiceDTO.getAgentCountry());
                }
                ImcSaveServiceHelper.save(operatorDynamicObject);
            }
            invoiceDynamicObject.set("operator", operatorDynamicObject.getPkValue());
        }
    }

    /**
     * 明细构造
     *
     * @param invoiceDTO 开票请求参数
     */
    private void buildItemData(AllEInvoiceRequestDTO invoiceDTO) {
        //发票总金额中发票明细合计
        BigDecimal totalAmount = BigDecimal.ZERO;
        //发票总税额中发票明细合计
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        //最近一条明细的性质，0-正常行；1-折扣行；2-被折扣行
        int lineProperty = 0;

        // A null detail list is rejected, while an empty list passes with zero totals. Rows are
        // processed in order, and lineProperty carries the previous row's value: a discount row
        // (1) must directly follow a discounted row (2), and a 2 must be followed by a 1.
        if (null == invoiceDTO.getInvoiceDetail()) {
            throw new MsgException(ResManager.loadKDString("没有传入明细或则明细的key不对", "InvoiceOpenAllEServiceImpl_15",
                    "imc-sim-webapi", new Object[0]));
        }
        for (int j = 0; j < invoiceDTO.getInvoiceDetail().size(); j++) {
            int itemIndex = j + 1;
            AllEInvoiceDetailDTO detailDTO = invoiceDTO.getInvoiceDetail().get(j);
            // seq is the row's 0-based position in the list as it stands during this pass.
            detailDTO.setSeq(j);
            String taxRateStr = detailDTO.getTaxRate();
            BigDecimal taxRateDecimalValue = null;
            try {
                // An unparsable rate leaves null; whatever ApiVerifyUtil.getStandardTaxRate
                // returns for it, a null result is reported as a wrong rate on the 1-based row.
                taxRateDecimalValue = new BigDecimal(taxRateStr);
            } catch (Exception e) {}
            String standardTaxRate = ApiVerifyUtil.getStandardTaxRate(taxRateDecimalValue);
            if (null == standardTaxRate) {
                throw new MsgException(String.format(ResManager.loadKDString("第%s行税率有误，请检查", "InvoiceOpenAllEServiceImpl_16", "imc-sim-webapi", new Object[0]), j + 1));
            }
            detailDTO.setTaxRate(standardTaxRate);

            // For example, the sequence 0,2,1,0 passes; 2,0 fails on the second row; 0,1 fails
            // because a 1 needs a preceding 2.
            if (lineProperty == 2 && detailDTO.getLineProperty() != 1) {
                throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(),
                        String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
            }
            if (lineProperty != 2 && detailDTO.getLineProperty() == 1) {
                throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(),
                        String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
            }

            // Sign checks for ordinary and discounted rows; discount rows get the opposite checks
            // further down.
            if (detailDTO.getLineProperty() != 1) {
                //非折扣行不能为负
                if (MathUtils.bigDecimalIsNegativeValue(detailDTO.getAmount())) {
                    throw new MsgException("20019",
                            String.format(ResManager.loadKDString("第%1$s行明细，非折扣金额不能为负数",
                                    "InvoiceOpenAllEServiceImpl_27", "imc-sim-webapi", new Object[0]), j + 1));
                }
                if (MathUtils.bigDecimalIsNegativeValue(detailDTO.getTaxAmount()) && !MathUtils.isZero(detailDTO.getTaxAmount())) {
                    throw new MsgException("20019",
                            String.format(ResManager.loadKDString("第%1$s行明细，非折扣税额不能为负数",
                                    "InvoiceOpenAllEServiceImpl_28", "imc-sim-webapi", new Object[0]), j + 1));
                }
            }

            // Recorded after the checks so that the next row is compared against this one.
            lineProperty = detailDTO.getLineProperty();
            //根据商品code主动查商品信息
            if (!StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                QFilter qFilter = new QFilter("number", "=", detailDTO.getGoodsCode());
                DynamicObject goodsInfoDO = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
                if (goodsInfoDO == null) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getCode(),
                            String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getMsg()));
                }
                detailDTO.setRevenueCode(goodsInfoDO.getDynamicObject("taxcode").getString("mergecode"));
                detailDTO.setGoodsName(goodsInfoDO.getString("name"));
                detailDTO.setTaxRate(goodsInfoDO.getString("taxrate"));
                detailDTO.setSpecification(goodsInfoDO.getString("specifications"));
                detailDTO.setUnits(goodsInfoDO.getString("unit"));
                if (!StringUtils.isEmpty(goodsInfoDO.getString("privilegetype"))) {
                    detailDTO.setPrivilegeType((String) AllEleLqIssueInvoiceImpl.PRIVILEGE_TYPE_MAP.get(goodsInfoDO.getString("privilegetype")));
                }
            }

            //单价和数量须同时为空或同时有值，配置了clearNumPrice为1时清空单价和数量
            String price = detailDTO.getPrice();
            String quantity = detailDTO.getQuantity();
            BigDecimal priceValue = BigDecimal.ZERO;
            BigDecimal quantityValue = BigDecimal.ZERO;
            try {
                if (StringUtils.isNotBlank(price)) {
                    priceValue = new BigDecimal(price);
                }
                if (StringUtils.isNotBlank(quantity)) {
                    quantityValue = new BigDecimal(quantity);
                }
            } catch (Exception e) {}
            // Fails when exactly one of the two compares as zero under BigDecimalUtil.compareZero.
            // When clearNumPrice is configured as 1, both are blanked instead of failing.
            if ((BigDecimalUtil.compareZero(priceValue) && !BigDecimalUtil.compareZero(quantityValue)) ||
                    (!BigDecimalUtil.compareZero(priceValue) && BigDecimalUtil.compareZero(quantityValue))) {
                if ("1".equals(ImcConfigUtil.getValue("clearNumPrice", "clearNumPrice"))) {
                    detailDTO.setPrice("");
                    detailDTO.setQuantity("");
                } else {
                    throw new MsgException(String.format(ResManager.loadKDString("第%s行单价和数量必须同时为空或者同时有值", "InvoiceOpenAllEServiceImpl_68", "imc-sim-webapi", new Object[0]), itemIndex));
                }
            }

            // The rate may now come from goods info, so it is checked again for presence and
            // parsability.
            if (StringUtils.isEmpty(detailDTO.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getMsg()));
            }

            try {
                new BigDecimal(detailDTO.getTaxRate());
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getMsg()));
            }

            // Zero amounts fail. Otherwise the amount is rounded half-up to two decimals, so
            // 10.005 becomes 10.01.
            if (MathUtils.isZero(detailDTO.getAmount())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getMsg()));
            }
            // 面向客户输入时候，统一做进位 如(3388492.227949493)  修改为：3388492.23
            detailDTO.setAmount(detailDTO.getAmount().setScale(2, RoundingMode.HALF_UP));

            // A revenue code or a goods code is required. With a goods code, the revenue code has
            // already been taken from goods info, and TaxClassCodeCheckHelper looks up the revenue
            // code either way.
            if (StringUtils.isEmpty(detailDTO.getRevenueCode()) && StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getMsg()));
            }
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(detailDTO.getRevenueCode());
            if (taxClassCode == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getMsg()));
            }

            // The tax class short name is placed in asterisks in front of the goods name; short
            // name X and goods name Y give *X*Y.
            detailDTO.setGoodsName(String.format("*%s*%s", taxClassCode.getString("simplename"), detailDTO.getGoodsName()));

            BigDecimal taxRate = new BigDecimal(detailDTO.getTaxRate());
            // A missing tax amount is computed as amount times rate, rounded half-up; 33.33 × 0.06
            // = 1.9998 becomes 2.00.
            if (detailDTO.getTaxAmount() == null) {
                detailDTO.setTaxAmount(detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP));
            } else {
                detailDTO.setTaxAmount(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
                //数电发票需要校验差值是否在范围内
                if (detailDTO.getLineProperty() == 0 || detailDTO.getLineProperty() == 2) {
                    if ((detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP)).abs()
                            .subtract(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()).abs().compareTo(new BigDecimal("0.06")) > 0) {
                        throw new MsgException(ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getCode(),
                                String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getMsg()));
                    }
                }
                if (detailDTO.getLineProperty() == 1) {
                    if ((detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP)).abs()
                            .subtract(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()).abs().compareTo(new BigDecimal("0.01")) > 0) {
                        throw new MsgException(ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getCode(),
                                String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getMsg()));
                    }
                }
            }
            //价税合计=金额+税费
            detailDTO.setIncludeTaxAmount(detailDTO.getAmount().add(detailDTO.getTaxAmount()));

            // When both quantity and price are present and quantity is non-zero, their product
            // rounded to two decimals must be within 0.01 of the amount. For example, 3 × 33.333 =
            // 99.999 rounds to 100.00 and passes against 100.00. A zero quantity skips the check.
            if (!StringUtils.isEmpty(detailDTO.getQuantity()) && !StringUtils.isEmpty(detailDTO.getPrice())) {
                BigDecimal num = new BigDecimal(detailDTO.getQuantity());
                if (!MathUtils.isZero(num)) {
                    BigDecimal amount = num.multiply(new BigDecimal(detailDTO.getPrice())).setScale(2, RoundingMode.HALF_UP);
                    //如果数量单价有数据，则检验数量单价金额是否符合，否则提示错误
                    if (amount.abs().subtract(detailDTO.getAmount().abs()).abs().compareTo(new BigDecimal("0.01")) > 0) {
                        throw new MsgException(ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getCode(),
                                String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getMsg()));
                    }
                }
            }

            // PriceHelper derives the tax-inclusive unit price from the row total and the
            // quantity; rows without a quantity keep whatever taxUnitPrice they already carried.
            if (!StringUtils.isEmpty(detailDTO.getQuantity())) {
                //由价税合计和数量计算含税单价
                BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(detailDTO.getIncludeTaxAmount(), new BigDecimal(detailDTO.getQuantity()), true);
                detailDTO.setTaxUnitPrice(taxUnitPrice);
            }

            // For a discount row, price and quantity become 0 and the previous row is set to 2.
            // The rate must equal the previous row's rate as text, the amount must be negative,
            // and the tax must be negative or zero.
            if (detailDTO.getLineProperty() == 1) {
                //折扣行税率必须与被折扣行一致
                detailDTO.setPrice("0");
                detailDTO.setQuantity("0");
                invoiceDTO.getInvoiceDetail().get(j - 1).setLineProperty(2);
                if (!invoiceDTO.getInvoiceDetail().get(j - 1).getTaxRate().equals(detailDTO.getTaxRate()))
                    throw new MsgException(ApiErrCodeEnum.ALLE_TAXRATE_ERROR.getCode(),
                            String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_TAXRATE_ERROR.getMsg()));
                if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getAmount())) {
                    throw new MsgException("20019",
                            String.format(ResManager.loadKDString("第%1$s行明细，折扣金额不能为正数",
                                    "InvoiceOpenAllEServiceImpl_6", "imc-sim-webapi", new Object[0]), j + 1));
                }
                if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getTaxAmount()) && !MathUtils.isZero(detailDTO.getTaxAmount())) {
                    throw new MsgException("20019",
                            String.format(ResManager.loadKDString("第%1$s行明细，折扣税额不能为正数",
                                    "InvoiceOpenAllEServiceImpl_7", "imc-sim-webapi", new Object[0]), j + 1));
                }
            }

            // Totals add up the rounded amount and tax of every row, with discount rows counted as
            // negatives. A 100.00/13.00 row with a -10.00/-1.30 discount gives 90.00 and 11.70,
            // for a price-tax total of 101.70.
            totalAmount = totalAmount.add(detailDTO.getAmount());
            totalTaxAmount = totalTaxAmount.add(detailDTO.getTaxAmount());
        }
        invoiceDTO.setTotalAmount(totalAmount);
        invoiceDTO.setTotalTaxAmount(totalTaxAmount);
        invoiceDTO.setIncludeTaxAmount(totalAmount.add(totalTaxAmount));
    }

    /**
     * 特殊场景单据
     */
    private void wrapSpecialTypeData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Maps the request's special-type code, compared with each enum's getLqCode, to the stored
        // specialtype. Codes without a branch keep the 00 that processer set. Estate sale and
        // lease set E05 and E06 inside their own methods.
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_SALE.getLqCode().equals(invoiceDTO.getSpecialType())) {
            //不动产销售
            wrapSpecialTypeSaleData(invoiceDTO, invoiceDynamicObject);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getLqCode().equals(invoiceDTO.getSpecialType())) {
            //不动产经营租赁
            wrapSpecialTypeLeaseData(invoiceDTO, invoiceDynamicObject);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.BUILD.getLqCode().equals(invoiceDTO.getSpecialType())) {//建筑服务：E03
            AllEInvoiceBuildInfo buildInfo = invoiceDTO.getBuildInfo();
            if (buildInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_NULL.getCode(), ApiErrCodeEnum.ALLE_BUILD_NULL.getMsg());
            }

            // The building location is matched by name prefix against bdm_admindivision, so a
            // simple address ABC matches a division whose name starts with ABC; no match fails the
            // request.
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision"
                    , new QFilter("name", "like", buildInfo.getSimpleAddress() + "%").toArray());
            if (null == adminDivision) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                        ResManager.loadKDString("建筑服务的【建筑服务发生地】未匹配到对应【省市区县】基础资料信息，请检查数据",
                                "InvoiceOpenAllEServiceImpl_10", "imc-sim-webapi", new Object[0]));
            }
            invoiceDynamicObject.set("buildingname", buildInfo.getBuildingName());
            invoiceDynamicObject.set("simpleaddress", adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress", buildInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign", buildInfo.getCrossCitySign());
            invoiceDynamicObject.set("landtaxno", buildInfo.getLandTaxNo());
            invoiceDynamicObject.set("crosscitytaxverifyno", buildInfo.getCrossCityTaxVerifyNo());
            invoiceDynamicObject.set("specialtype", "E03");
        } else if ("02".equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "02");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.FARM_PRODUCE_SALE.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E12");
            // Runs after buildItemData has normalised the rates, so each row's standardised rate
            // is the one that must be zero.
            checkFarmProduceSaleItems(invoiceDTO);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.TRAVELER.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E09");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_VEHICLE.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E14");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICHE.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E07");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.FREIGHT.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E04");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_OIL.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E01");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOBACCO.getLqCode().equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "E18");
        }

        // For special types that InvoiceSpecialType.allEleSpecialType accepts, the record is
        // converted to a BaseInvoice and checked by InvoiceCheckService. The admin division key is
        // swapped for its name first, so the check sees the name.
        if (InvoiceSpecialType.allEleSpecialType(invoiceDynamicObject.getString("specialtype"))) {
            BaseInvoice baseInvoice = InvoiceCheckService.invoiceDynamicObject2Invoice(invoiceDynamicObject);
            //省市区县以名称参与校验
            long simpleAddressPk = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("simpleaddress"));
            if (simpleAddressPk != 0) {
                DynamicObject adminDivision = BusinessDataServiceHelper
                        .loadSingleFromCache(simpleAddressPk, "bdm_admindivision", "name");
                if (adminDivision != null) {
                    baseInvoice.setSimpleaddress(adminDivision.getString("name"));
                }
            }
            InvoiceCheckService.checkEleSpecialType(baseInvoice);
        }
    }

    /**
     * 农产品销售发票开票校验
     */
    private void checkFarmProduceSaleItems(AllEInvoiceRequestDTO invoiceDTO) {
        // Only type 02 invoices may carry farm produce sales, and every row must have privilege 03
        // and a zero rate. An unparsable rate keeps the TEN default, so it fails the zero test.
        if (!"02".equals(invoiceDTO.getInvoiceType())) {
            throw new MsgException(ResManager.loadKDString("当前发票类型不支持开具自产农产品销售发票", "InvoiceOpenAllEServiceImpl_17", "imc-sim-webapi", new Object[0]));
        }
        List<AllEInvoiceDetailDTO> items = invoiceDTO.getInvoiceDetail();
        for (int i = 0; i < items.size(); i++) {
            AllEInvoiceDetailDTO item = items.get(i);
            String taxRate = item.getTaxRate();
            String privilegeType = item.getPrivilegeType();
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            } catch (Exception e) {}
            if (!"03".equals(privilegeType) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0)
                throw new MsgException(String.format(ResManager.loadKDString("第%s行明细明细税率必须为：0,优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                        "InvoiceOpenAllEServiceImpl_18", "imc-sim-webapi", new Object[0]), i + 1));
        }
    }

    /**
     * Increments the counter stored under key in the customRegion distributed cache and returns
     * the new value as text; processer uses it as the batch suffix.
     */
    public static String getCacheId(String key) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc(key);
        return id + "";
    }

    //不动产销售
    private static void wrapSpecialTypeSaleData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // A non-empty estateSaleItems list is used as sent, including its province and city.
        // Otherwise the single estateSaleInfo is required and its address must match an admin
        // division by name prefix. Province and city are then split from that address, and
        // co-buyers are switched off.
        List<AllEInvoiceEstateSaleInfo> saleInfoList = invoiceDTO.getEstateSaleItems();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(invoiceDTO.getEstateSaleItems())) {
            saleInfoList = new ArrayList<AllEInvoiceEstateSaleInfo>(1);
            AllEInvoiceEstateSaleInfo estateSaleInfo = invoiceDTO.getEstateSaleInfo();
            if (estateSaleInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getCode(), ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getMsg());
            }
            //不动产地址须能匹配到省市区县基础资料bdm_admindivision
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision"
                    , new QFilter("name", "like", estateSaleInfo.getSimpleAddress() + "%").toArray());
            if (null == adminDivision) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                        ResManager.loadKDString("不动产销售的【不动产地址】未匹配到对应【省市区县】基础资料信息，请检查数据",
                                "InvoiceOpenAllEServiceImpl_8", "imc-sim-webapi", new Object[0]));
            }

            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(estateSaleInfo.getSimpleAddress());
            estateSaleInfo.setProvinceAdress(adrressMap.get("province"));
            estateSaleInfo.setCityAdreess(adrressMap.get("city"));
            saleInfoList.add(estateSaleInfo);

            invoiceDTO.setCoBuyerFlag("0");
            invoiceDTO.setCoBuyerItems(null);
            invoiceDTO.setEstateSaleItems(saleInfoList);
        }
        // Both child collections are cleared before they are refilled, so their rows come only
        // from this request, with seq starting at 1.
        DynamicObjectCollection estatesales = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
        estatesales.clear();
        DynamicObjectCollection cobuyers = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
        cobuyers.clear();

        for (int i = 0; i < saleInfoList.size(); i++) {
            AllEInvoiceEstateSaleInfo estateSaleInfo = saleInfoList.get(i);
            DynamicObject estatesaleDynamicObject = estatesales.addNew();
            estatesaleDynamicObject.set("seq", i + 1);
            estatesaleDynamicObject.set("saleestatecode", estateSaleInfo.getEstateCode());
            estatesaleDynamicObject.set("onlinecontracteno", estateSaleInfo.getOnLineContracteNo());
            estatesaleDynamicObject.set("saleestateid", estateSaleInfo.getEstateId());
            estatesaleDynamicObject.set("saleprincename", estateSaleInfo.getProvinceAdress());
            estatesaleDynamicObject.set("salecityname", estateSaleInfo.getCityAdreess());
            estatesaleDynamicObject.set("saledetailaddress", estateSaleInfo.getDetailAddress());
            estatesaleDynamicObject.set("salecrosscitysign", estateSaleInfo.getCrossCitySign());
            estatesaleDynamicObject.set("saleunit", estateSaleInfo.getAreaUnit());
            estatesaleDynamicObject.set("salelandtaxno", estateSaleInfo.getLandTaxNo());
            // 金额设置失败时忽略
            try {
                estatesaleDynamicObject.set("assessmenttaxamount", estateSaleInfo.getApprovedPrice());
                estatesaleDynamicObject.set("actualtotalamount", estateSaleInfo.getActualTurnover());
            } catch (Exception e) {
            }
        }

        // 1-有共同交易人 0-无共同交易人
        String coBuyerFlag = invoiceDTO.getCoBuyerFlag();
        // Co-buyer rows are written only when the flag is exactly 1; the single-info path above
        // has already forced it to 0.
        if (StringUtils.isNotEmpty(coBuyerFlag) && "1".equals(coBuyerFlag)) {
            invoiceDynamicObject.set("cobuyerflag", "1");
            List<AllEInvoiceCoBuyerInfo> coBuyerInfoList = invoiceDTO.getCoBuyerItems();
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(coBuyerInfoList)) {
                for (int i = 0; i < coBuyerInfoList.size(); i++) {
                    AllEInvoiceCoBuyerInfo coBuyerInfo = coBuyerInfoList.get(i);
                    DynamicObject cobuyerDynamicObject = cobuyers.addNew();
                    cobuyerDynamicObject.set("seq", i + 1);
                    cobuyerDynamicObject.set("cobuyer", coBuyerInfo.getCoBuyer());
                    cobuyerDynamicObject.set("cobuyercardtype", coBuyerInfo.getCardType());
                    cobuyerDynamicObject.set("cobuyercardno", coBuyerInfo.getCardNo());
                }
            }
        } else {
            invoiceDynamicObject.set("cobuyerflag", "0");
        }
        // E05 is set last and replaces whatever specialtype the record held.
        invoiceDynamicObject.set("specialtype", "E05");
    }

    //不动产经营租赁
    private static void wrapSpecialTypeLeaseData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Lease items use the estate sale item type and are stored in the same estatesales
        // collection as sales. When the list is empty, the single estateLeaseInfo is converted
        // into one such item after its address passes the admin division match, and the result is
        // written to estateSaleItems on the DTO.
        List<AllEInvoiceEstateSaleInfo> leaseInfoList = invoiceDTO.getEstateLeaseItems();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(leaseInfoList)) {
            leaseInfoList = new ArrayList<AllEInvoiceEstateSaleInfo>(1);
            AllEInvoiceEstateLeaseInfo estateLeaseInfo = invoiceDTO.getEstateLeaseInfo();
            if (estateLeaseInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getCode(), ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getMsg());
            }
            //不动产地址须能匹配到省市区县基础资料bdm_admindivision
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision"
                    , new QFilter("name", "like", estateLeaseInfo.getSimpleAddress() + "%").toArray());
            if (null == adminDivision) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                        ResManager.loadKDString("不动产经营租赁的【不动产地址】未匹配到对应【省市区县】基础资料信息，请检查数据",
                                "InvoiceOpenAllEServiceImpl_9", "imc-sim-webapi", new Object[0]));
            }
            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(estateLeaseInfo.getSimpleAddress());
            AllEInvoiceEstateSaleInfo estateInfo = new AllEInvoiceEstateSaleInfo();
            estateInfo.setProvinceAdress(adrressMap.get("province"));
            estateInfo.setCityAdreess(adrressMap.get("city"));
            estateInfo.setDetailAddress(estateLeaseInfo.getDetailAddress());
            estateInfo.setAreaUnit(estateLeaseInfo.getAreaUnit());
            estateInfo.setCrossCitySign(estateLeaseInfo.getCrossCitySign());
            estateInfo.setEstateId(estateLeaseInfo.getEstateId());
            estateInfo.setStartLeaseDate(estateLeaseInfo.getStartLeaseDate());
            estateInfo.setEndLeaseDate(estateLeaseInfo.getEndLeaseDate());

            leaseInfoList.add(estateInfo);
            invoiceDTO.setEstateSaleItems(leaseInfoList);
        }

        DynamicObjectCollection estateleases = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
        estateleases.clear();
        for (int i = 0; i < leaseInfoList.size(); i++) {
            AllEInvoiceEstateSaleInfo estateLeaseInfo = leaseInfoList.get(i);
            DynamicObject estateleaseDynamicObject = estateleases.addNew();
            estateleaseDynamicObject.set("seq", i + 1);
            estateleaseDynamicObject.set("saleestateid", estateLeaseInfo.getEstateId());
            estateleaseDynamicObject.set("saleprincename", estateLeaseInfo.getProvinceAdress());
            estateleaseDynamicObject.set("salecityname", estateLeaseInfo.getCityAdreess());
            estateleaseDynamicObject.set("saledetailaddress", estateLeaseInfo.getDetailAddress());
            estateleaseDynamicObject.set("salecrosscitysign", estateLeaseInfo.getCrossCitySign());
            estateleaseDynamicObject.set("saleunit", estateLeaseInfo.getAreaUnit());
            // Lease dates are passed through DateUtils.handleDate before they are stored.
            estateleaseDynamicObject.set("leasestartdate", DateUtils.handleDate(estateLeaseInfo.getStartLeaseDate()));
            estateleaseDynamicObject.set("leaseenddate", DateUtils.handleDate(estateLeaseInfo.getEndLeaseDate()));
            estateleaseDynamicObject.set("carbrandno", estateLeaseInfo.getCarBrandNo());
        }
        // E06 replaces the record's specialtype.
        invoiceDynamicObject.set("specialtype", "E06");
    }

    /**
     * 构造煤炭质量信息
     */
    private static void buildCoalQualityInfo(DynamicObject invoiceDynamicObject, AllEInvoiceRequestDTO invoiceDTO) {
        //乐企渠道不处理煤炭质量信息
        if (EnterpriseHelper.isLqptChannel(invoiceDTO.getSellerTaxpayerId())) {
            // Sellers on the isLqptChannel channel, and requests with invoice property 1, skip
            // coal handling entirely, so any coal quality they send is not copied onto the record.
            return;
        }
        //开票类型为1时不处理煤炭质量信息
        if (1 == invoiceDTO.getInvoiceProperty()) {
            return;
        }
        boolean isCoal = false;
        // A row counts as coal when its revenue code is in CoalTypeCodeEnum.coalTypeGoodsCode.
        // Such rows need a coal type code from coalTypeCodeSet, and errors cite the serial number
        // and the 1-based row.
        for (int i = 0; i < invoiceDTO.getInvoiceDetail().size(); i++) {
            AllEInvoiceDetailDTO detail = invoiceDTO.getInvoiceDetail().get(i);
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
                isCoal = true;
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(detail.getCoalTypeCode())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString("流水号[%1$s]第[%2$s]行煤炭种类代码必填",
                                    "InvoiceOpenAllEServiceImpl_69", "imc-sim-webapi", new Object[0]), invoiceDTO.getSerialNo(), i + 1));
                }
                if (!CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString("流水号[%1$s]第[%2$s]行煤炭种类代码填写有误，正确值为【0100，0201，0202，0203，0204，0300】其中之一",
                                    "InvoiceOpenAllEServiceImpl_70", "imc-sim-webapi", new Object[0]), invoiceDTO.getSerialNo(), i + 1));
                }
            }
        }
        // With no coal row, the coal quality block is dropped. With at least one, three of its
        // text fields are limited to 10 characters before the block is mapped onto the record.
        if (!isCoal) {
            invoiceDTO.setCoalQuality(null);
        }
        if (null != invoiceDTO.getCoalQuality()) {
            if (StringUtils.isNotEmpty(invoiceDTO.getCoalQuality().getCoalHeat()) && invoiceDTO.getCoalQuality().getCoalHeat().length() > 10) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号%s煤炭质量信息每千克煤炭发热量(千卡)长度不能超过10个字符", "InvoiceOpenAllEServiceImpl_71", "imc-sim-webapi", new Object[0]), invoiceDTO.getSerialNo()));
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getCoalQuality().getTotalSulfurInDry()) && invoiceDTO.getCoalQuality().getTotalSulfurInDry().length() > 10) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号%s煤炭质量信息干基全硫长度不能超过10个字符", "InvoiceOpenAllEServiceImpl_72", "imc-sim-webapi", new Object[0]), invoiceDTO.getSerialNo()));
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getCoalQuality().getDryAshFreeVolatileMatter()) && invoiceDTO.getCoalQuality().getDryAshFreeVolatileMatter().length() > 10) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号%s煤炭质量信息干燥无灰基挥发分长度不能超过10个字符", "InvoiceOpenAllEServiceImpl_73", "imc-sim-webapi", new Object[0]), invoiceDTO.getSerialNo()));
            }
        }
        if (null != invoiceDTO.getCoalQuality()) {
            DynamicObjectUtil.bean2DynamicObject(invoiceDTO.getCoalQuality(), invoiceDynamicObject);
        }
    }
}
