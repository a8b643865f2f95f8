/*
 * Takes a batch of invoice application bills pushed through the open API in the newer request
 * shape and turns them into saved invoice application records. processer parses the JSON,
 * getApiResult does the work under a distributed lock, and resultWithBillStatus adds each bill's
 * stored status to the reply. Each BillNewVo is first converted to the older BillVo so the shared
 * validation, title, goods, drawer and invoice-type matching can run. The original VOs are kept in
 * a map keyed by bill number so that fields BillVo does not carry can be copied onto the record
 * before saving. New bills are saved and existing ones updated only after every bill passes
 * validation. Risk control then runs, followed by either a scan-to-invoice link or automatic
 * issuing.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceTypeNewEnum;
import kd.imc.bdm.common.dto.AgriculGoodsInfoVo;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailNewVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.EstateSaleCoBuyer;
import kd.imc.bdm.common.dto.EstateSaleInfo;
import kd.imc.bdm.common.dto.OriginInvoiceInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.helper.SimOpenApiHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Overrides the parent push service's processer to accept the newer request format. Conversion,
 * validation and record building call into the inherited push pipeline steps.
 */
public class BillPushNewServiceImpl extends BillPushServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(BillPushNewServiceImpl.class);


    /**
     * A parse failure returns a conversion-error response at once and skips status lookup.
     * Otherwise, the result of getApiResult, success or failure, goes through
     * resultWithBillStatus.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        List<BillNewVo> billNewVos;
        try {
            // Maps the request's data string to a list of BillNewVo. An empty or missing list is
            // rejected by the first check in getApiResult.
            billNewVos = JSON.parseArray(requestVo.getData(), BillNewVo.class);
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage()));
        }

        // Status data is added after both success and failure, so a rejected push can still report
        // the bills that are already stored.
        ApiResult apiResult = this.getApiResult(requestVo, billNewVos);
        //单据状态返回逻辑
        return resultWithBillStatus(apiResult, billNewVos);

    }

    /**
     * 获取推送结果
     */
    private ApiResult getApiResult(RequestVo requestVo, List<BillNewVo> billNewVos) {
        // Stays null until the cheap checks pass and a lock is created, so the finally block
        // unlocks only when DLock.create has run.
        DLock lock = null;
        // Start time for the goods-matching duration logged after the matching block.
        long startTime = System.currentTimeMillis();
        try {
            // 数据校验1 ：判断数据传入与格式
            if (CollectionUtils.isEmpty(billNewVos)) {
                // A null or empty batch is rejected before any lookup or lock.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据数据未传入",
                        "BillPushServiceImpl_0", "imc-sim-webapi", new Object[0]));
            }
            LOGGER.info("BillPushNewServiceImpl, 接收到订单数量:{}", billNewVos.size());

            // Validates the raw new-format VOs before conversion. Any non-null result is the first
            // error found and ends the push.
            ApiResult errorResult = OriginalBillValidateHelper.dealValidateBillNewVoMethod(billNewVos);
            if (null != errorResult) {
                return errorResult;
            }

            // 【单批次推送超过处理最大值】 校验
            if (!ApiConfig.checkDisposeLimit(billNewVos.size())) {
                // Rejects the whole batch when its size exceeds the configured dispose limit. The
                // limit is reported back in the message.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode(), String.format(
                        ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值：%s。"
                                        + "如需调整请，前往发票云开票设置页面进行配置。",
                                "BillPushServiceImpl_1", "imc-sim-webapi", new Object[0]),
                        ApiConfig.getDisposeLimit()));
            }
            // 实体类转换
            List<BillVo> bills = new ArrayList<BillVo>(billNewVos.size());
            // BeanUtils copying inside the conversion can throw. Such exceptions reach the generic
            // catch below and become a retry-later error.
            this.dealConvertBillVoMethod(bills, billNewVos);

            Map<String, BillNewVo> billNewVoMap = new HashMap<String, BillNewVo>(billNewVos.size());
            // Keyed by bill number. If two pushed bills share a number, the later one replaces the
            // earlier, and dealSetFieldValueMethod copies extra fields from that later VO.
            this.dealGroupBillNewVoMethod(billNewVoMap, billNewVos);

            // The merge rule of the first bill, after conversion to the old codes, is passed to
            // auto issuing for the whole batch.
            int mergeRule = bills.get(0).getAutoMerge();
            DynamicObject sellerInvoiceSetting = null;
            // autoInvoice and autoMerge collect the records queued for automatic issue or merge.
            // Risk control removes blocked keys from them later.
            Set<Object> autoInvoice = new HashSet<Object>(bills.size());
            Set<Object> autoMerge = new HashSet<Object>(bills.size());
            // Bill numbers accepted so far in this call. They are passed to goodsMapping and
            // validBillCommon and grow by one for each record added to saveList.
            Set<String> billNos = new HashSet<String>(bills.size());

            // updateList holds stored records found by duplicate checking that are to be
            // rewritten, and updateNo their bill numbers. alreadyPushNo lists bills the second
            // loop skips entirely.
            List<DynamicObject> updateList = Lists.newArrayList();
            List<DynamicObject> saveList = Lists.newArrayList();
            List<String> updateNo = Lists.newArrayList();
            List<String> alreadyPushNo = Lists.newArrayList();

            // 物料信息默认的数据集合
            Map<String, DynamicObject> pushGoodsInfoData = Maps.<String, DynamicObject>newHashMapWithExpectedSize(bills.size());

            // The first bill supplies the lock key, organisation, title setting, invoice-type
            // rules and drawer strategies for the whole batch.
            BillVo billVo = bills.get(0);
            // 开票申请单流水号必传
            if (StringUtils.isEmpty(billVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }

            Set<Long> hasPermOrgs = new HashSet<>(bills.size());
            // The key joins the first bill's seller tax number and bill number, so concurrent
            // pushes starting with the same bill are serialised. If tryLock fails, the request
            // returns a busy code instead of running the push.
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            if (!lock.tryLock(1000)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }

            for (BillVo bill : bills) {
                // 购方纳税人识别号去空格大写
                bill.setBuyerTaxpayerId(bill.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
                if (bill.getBuyerTaxpayerId().length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }
                //开票申请单必填信息校验
                errorResult = OriginalBillValidateHelper.dealValidateBuyerSellerInfo(bill);
                if (null != errorResult) {
                    return errorResult;
                }
                //明细不能为空
                if (bill.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(),
                            ResManager.loadKDString("传入明细为空或明细格式不是billDetail", "BillPushServiceImpl_2", "imc-sim-webapi", new Object[0]));
                }

                // 如果商品行数 > 处理最大值
                if (!ApiConfig.checkDetailLimit(bill.getBillDetail().size())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(), String.format(ResManager
                                    .loadKDString("单据编号%1$s 明细推送超过处理最大值，当前最大值：%2$s。"
                                                    + "如需调整请，前往发票云开票设置页面进行配置。",
                                            "BillPushServiceImpl_3", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                            ApiConfig.getDetailLimit()));
                }
                // 根据业务系统编码设置组织
                warpOrgId(bill, requestVo.getBusinessSystemCode());
                //【再检查单据新增权限】
                try {
                    // The permission check runs only when the org's billpush_check_perm parameter
                    // is on, and at most once per organisation in the batch. The org is cached
                    // below even when the parameter is off.
                    if (!hasPermOrgs.contains(bill.getOrgId())
                            && SystemParameterHelper.getSimParameterBoolean(bill.getOrgId(), "billpush_check_perm"))
                        PermissionHelper.checkPermission("sim", "sim_original_bill", bill.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                } catch (KDBizException kd) {
                    // Permission failures are returned with code 19999 and the exception message.
                    return ResponseVo.fail("19999", kd.getMessage());
                }

                hasPermOrgs.add(bill.getOrgId());

                // 满足纸电一体条件时，设置电子发票字段为1
                String sellerTaxNo = bill.getSellerTaxpayerId();
                String invoiceType = bill.getInvoiceType();
                // When the seller and invoice type qualify for paper-electronic integration, the
                // bill is flagged so that later branches treat it like an electronic-tax invoice.
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill.setIsElePaper("1");
                }

                // 单据流水号和外部单据流水号去重复：
                ApiResult apiResult = BillValidResultController.handleValidResult(bill);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }

                String msg = ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3", "imc-sim-service", new Object[0]);
                // Recognises an already-pushed bill by comparing the returned message with the
                // same localized success text. Both keys must therefore resolve to identical
                // strings.
                if (msg.equals(apiResult.getMessage())) {
                    alreadyPushNo.add(bill.getBillNo());
                }

                // When the check returns the stored record and its validstate is not "2", the bill
                // goes to the update path. A stored record with validstate "2" is treated as
                // already pushed and skipped.
                if (apiResult.getData() != null && kd.bos.dataentity.utils.StringUtils.isNotBlank((Object) apiResult.getData())) {
                    DynamicObject billDB = (DynamicObject) apiResult.getData();
                    if (!"2".equals(billDB.getString("validstate"))) {
                        updateList.add(billDB);
                        updateNo.add(bill.getBillNo());
                        continue;
                    } else {
                        alreadyPushNo.add(bill.getBillNo());
                    }
                }
            }


            // The try/finally clears MaterialInfoUtil state even if title or goods matching
            // throws.
            try {

                // 先匹配抬头，再取商品信息
                DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());

                // Title mapping for bill push is on only when the org has a title setting and its
                // bill-push mapping flag is true.
                boolean isOpenTitleMapping = (invTitleSetting != null && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode())) ? true : false;

                //设置资产信息
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping, invTitleSetting);

                //先开始抬头匹配
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping, invTitleSetting);

                //根据销方税号设置销方信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);

                //按条件加载物料对应的商品信息
                if (billVo.getCondition()) {
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    if (isLoad) {
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }

                //获取商品配置
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());

                //商品匹配
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);

                //优惠政策标识为空时默认为0
                bills.stream().flatMap(s -> s.getBillDetail().stream()).forEach(detailVo -> {
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                        detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                    }
                });

            } finally {
                MaterialInfoUtil.clear();
            }
            // Logs the milliseconds spent from entry to the end of goods matching.
            long goodsMatchTime = System.currentTimeMillis();
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));

            // Each record saved in this call gets originbillseq as batchNumber followed by
            // serialNo, e.g. "100_" + batch number + "_1000".
            int serialNo = 1000;
            String batchNumber = "100_" + UUID.getBatchNumber() + '_';
            DynamicObject simOriginBill ;
            // Set when any processed bill has source 5 or 7. The whole batch then takes the
            // scan-link branch instead of auto issuing.
            boolean billFromScan = false;

            //开票人匹配
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Loads the org's invoice-type rules with sourcetype "0", ordered by priority
            // ascending and then ctrlstrategy descending. matchInvoiceType receives them in this
            // order.
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId())
                    .and("sourcetype", "=", "0");
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"), qFilter.toArray(), String.format("%s asc, %s desc", "priority", "ctrlstrategy"));


            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());
            // Fallback strategy with value "1,1,1", used by matchDrawer alongside the org's stored
            // strategies.
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");  //默认开票人策略

            // Shared across all bills so that checkInfoCode can compare red information codes
            // within the batch.
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());

            for (BillVo bill : bills) {
                // 已推送过的开票申请单，不需要处理。
                if (alreadyPushNo.contains(bill.getBillNo())) {
                    continue;
                }

                // Copies the buyer name, address/telephone and bank into the ori fields before the
                // validations below run.
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
                bill.setSystemSource(requestVo.getBusinessSystemCode());
                bill.setFromBillPush(true);

                //微信扫码开票的逻辑.
                if (StringUtils.isBlank(bill.getBillSource())) {
                    bill.setBillSource("2");
                } else if ("5".equals(bill.getBillSource()) || "7".equals(bill.getBillSource())) {
                    bill.setAutoInvoice(0);
                    billFromScan = true;
                }

                //保存原单明细
                this.saveOriginalItemData(bill);

                // For bills on the update path, only auto-invoice queueing runs, for each stored
                // record with a matching bill number. The bill is then skipped without the
                // validations below.
                if (updateNo.contains(bill.getBillNo())) {
                    for (DynamicObject dynamicObject : updateList) {
                        // 当前为修改的订单。
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            // 自动开票逻辑
                            warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                        }
                    }

                    continue;
                }

                // The seller tax number must exist as an enterprise base record. Otherwise, the
                // whole push fails, naming the bill and the tax number.
                DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                        new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
                if (null == enterpriseBaseInfoDynamicObject) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "BillPushServiceImpl_4",
                                    "imc-sim-webapi", new Object[0]), bill.getBillNo(), bill.getSellerTaxpayerId()));
                }

                // Kept so that the pushed drawer can be restored if matching yields a blank one.
                String originalDrawer = bill.getDrawer();
                // 读取数据库中的开票人匹配策略 并 进行开票人匹配
                simOriginBill = DynamicObjectUtil.bean2DynamicObject(bill, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));

                boolean isEtaxInvoice = (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper()));
                // 传入开票账号的全电或纸电发票，非乐企通道时按账号取开票人
                if (StringUtils.isNotBlank(bill.getAccount()) && isEtaxInvoice && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    bill.setDrawer(AllEleAuthHelper.getDrawerByAccount(bill.getSellerTaxpayerId(), bill.getAccount()));
                } else {
                    //根据存储的开票人匹配规则 填写开票人
                    billMatchHelper.matchDrawer(simOriginBill, drawerStrategyArr, defaultDrawerStrategy);
                    bill.setDrawer(simOriginBill.getString("drawer"));
                }

                // Payee and reviewer are taken from the temporary record in both branches. In the
                // account branch, they are the bill's own values copied into it.
                bill.setPayee(simOriginBill.getString("payee"));
                bill.setReviewer(simOriginBill.getString("reviewer"));
                if (StringUtils.isBlank(bill.getDrawer())) {
                    LOGGER.info("drawerMatchNobody未匹配到开票人用接口推入的开票人");
                    bill.setDrawer(originalDrawer);
                }

                //获取匹配后的的开票类型
                billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);

                // Old merge codes 1, 2 and 3 count as merging. Merging or auto issue makes both
                // flags of the check-process DTO true.
                boolean autoMergeFlag = (bill.getAutoMerge() == 1 || bill.getAutoMerge() == 2 || bill.getAutoMerge() == 3);
                boolean autoMergeOrAutoIssue = autoMergeFlag || bill.getAutoInvoice() == 1;
                //单据通用校验
                BillCheckProcessDto process = new BillCheckProcessDto(autoMergeOrAutoIssue, autoMergeOrAutoIssue);
                // Each validation returns on the first failure. Saving happens only after the
                // loop, so one bad bill leaves the whole batch unsaved.
                ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 全电差额校验
                validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 特殊校验
                BillValidaterHelper.validSpecialType(bill);

                BillValidaterHelper.checkReductionTaxType(bill);

                // 购方校验
                validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 销方校验
                validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                // 明细入口校验
                validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                //当头有差额的时候，明细必须有差额
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {

                    //差额大于开票金额
                    if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                    }


                    //排除行性质为1的明细后，扣除额须每行都填或都不填
                    List<BillDetailVo> nonDiscountBillDetail = bill.getBillDetail().stream().
                            filter(e -> Integer.parseInt("1") != e.getLineProperty()).
                            collect(Collectors.toList());
                    if (nonDiscountBillDetail.stream().anyMatch(e -> MathUtils.isNullOrZero(e.getDeduction())) &&
                            nonDiscountBillDetail.stream().anyMatch(e -> !MathUtils.isNullOrZero(e.getDeduction()))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]多行明细扣除额时，必须每行都填写扣除额", "BillPushServiceImpl_6", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                    }
                }
                // 根据金额设置单据属性
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    bill.setBillProperty(1);
                } else {
                    bill.setBillProperty(-1);
                }
                // 处理整单折扣行 & 明细 （注意：这里需要放在保存之前）
                processBillAllDiscount(bill);

                // The header tax rate is taken from the first detail line after discount
                // processing. An empty detail list throws here and ends in the generic error.
                bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());

                //特殊业务标志默认值
                if (StringUtils.isBlank(bill.getSpecialType())) {
                    // A blank special type becomes "00" before the all-electronic special-business
                    // check.
                    bill.setSpecialType("00");
                }

                //全电特殊业务校验
                validResult = BillValidaterHelper.validAllESpecial(bill, autoMergeOrAutoIssue);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                // Rebuilds the record from the fully validated and adjusted bill, replacing the
                // temporary one used for drawer matching.
                simOriginBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                //明细行数
                simOriginBill.set("itemcount", simOriginBill.getDynamicObjectCollection("sim_original_bill_item").size());
                // 主键赋值
                simOriginBill.set("id", DBServiceHelper.genGlobalLongId());

                //全票种字段存入扩展信息中
                setExtJsonData(bill, simOriginBill);

                //根据特殊业务类型，保存特殊字段
                switch (simOriginBill.getString("specialtype")) {
                    //不动产租赁
                    case "E06":
                        DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), simOriginBill);
                        break;
                    //建筑服务
                    case "E03":
                        DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), simOriginBill);
                        break;
                    case "E05":
                        // 未传是否共同购买时，清空共同购买方并默认为0
                        if (StringUtils.isEmpty(simOriginBill.getString("cobuyerflag"))) {
                            // For E05 without a co-buyer flag, co-buyers are cleared and the flag
                            // set to "0". dealOriginalEstateSaleInfo can still set the flag and
                            // append co-buyers from the V2 estate info later.
                            simOriginBill.getDynamicObjectCollection("cobuyers").clear();
                            simOriginBill.set("cobuyerflag", "0");
                        }
                        break;
                    case "E07":
                        // E07 checks the ship period against the raw request data, then sets
                        // period dates. It falls through to default, which only breaks.
                        BillValidaterHelper.dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                        // 再保存
                        BillValidaterHelper.dealSetPeriodDateMethod(simOriginBill);
                    default:
                        break;
                }

                // 设置特殊明细序号并清理特殊明细
                new SimOpenApiHelper().setSpecialItemsSeqAndClearSpecialItems(simOriginBill);

                //校验单据日期
                errorResult = checkBillDate(bill, simOriginBill);
                if (errorResult != null) {
                    return errorResult;
                }

                String tipMsg1 = ResManager.loadKDString("红字确认单", "BillPushNewServiceImpl_1", "imc-sim-webapi", new Object[0]);
                String tipMsg2 = ResManager.loadKDString("红字信息表", "BillPushNewServiceImpl_2", "imc-sim-webapi", new Object[0]);
                // Chooses the label used in red-information messages. Bills that are neither the
                // type isEtcInvoice detects nor paper-electronic use the red information sheet
                // label, and others use the red confirmation label.
                String billName = (!InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) ? tipMsg2 : tipMsg1;
                // 处理蓝字信息
                this.setRedConfirmBillNumber(bill);
                // Looks up the red information record for the bill's info code. infoCodeMap is
                // shared by every bill in the batch.
                DynamicObject redInfo = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(), infoCodeMap, billName);
                // For all-electronic bills with a red record, blue invoice number, issue time,
                // type, mapped red reason and info code come from that record. A conflicting
                // pushed blue number throws KDBizException, which becomes an error response.
                if (null != redInfo && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    simOriginBill.set("salerorbuyer", getSalerOrBuyer(redInfo));
                    String originalinvoiceno = redInfo.getString("originalinvoiceno");

                    //如果 待红冲发票号码 不为空，并且与红字信息表中的【待红冲发票号码】不一致，则提示错误
                    if (StringUtils.isNotBlank(bill.getBlueinvoiceNo()) && !originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s的待红冲发票号码与红字信息表%2$s的待红冲发票号码不一致", "BillPushServiceImpl_7", "imc-sim-webapi", new Object[0]), bill.getBillNo(), bill.getInfoCode()));
                    }
                    simOriginBill.set("blueinvoiceno", originalinvoiceno);
                    simOriginBill.set("originalissuetime", redInfo.get("originalissuetime"));
                    simOriginBill.set("blueinvoicetype", redInfo.getString("originalinvoicetype"));
                    String redReason = redInfo.getString("redreason");
                    simOriginBill.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason));
                    simOriginBill.set("infocode", bill.getInfoCode());

                    // 增加字段扩展属性（区分红字信息单或红字确认单）
                    ExtHelper.addExtFieldBillToRedConfirm(simOriginBill, redInfo, true);

                } else if (bill.getBillProperty() == Integer.parseInt("-1")) {
                    // 开票金额小于0时，设置红字发票代码和红字发票号码
                    simOriginBill.set("blueinvoicecode", bill.getBlueinvoiceCode());
                    simOriginBill.set("blueinvoiceno", bill.getBlueinvoiceNo());
                    // 全电发票携带蓝字发票号码时，补全购销方标识和红冲原因的默认值
                    if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                        if (StringUtils.isBlank(simOriginBill.getString("salerorbuyer"))) {
                            simOriginBill.set("salerorbuyer", "0");
                        }
                        if (StringUtils.isBlank(simOriginBill.getString("redreason"))) {
                            simOriginBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                        }
                    }
                }

                //根据蓝字发票补全原发票信息
                String blueInvoiceCode = StringUtils.trimToEmpty(simOriginBill.getString("blueinvoicecode"));
                String blueInvoiceNo = StringUtils.trimToEmpty(simOriginBill.getString("blueinvoiceno"));
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(blueInvoiceNo)) {
                    QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            "invoicetype,issuetime,buyeraddr,buyerbank", blueInvoiceFilter.toArray());
                    if (invoice != null) {
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(simOriginBill.get("blueinvoicetype"))) {
                            simOriginBill.set("blueinvoicetype", invoice.get("invoicetype"));
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(simOriginBill.get("originalissuetime"))) {
                            simOriginBill.set("originalissuetime", invoice.get("issuetime"));
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(simOriginBill.get("buyeraddr"))) {
                            simOriginBill.set("buyeraddr", invoice.get("buyeraddr"));
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(simOriginBill.get("buyerbank"))) {
                            simOriginBill.set("buyerbank", invoice.get("buyerbank"));
                        }
                    }
                }
                //清除重复推送缓存，设置原单主键
                CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());
                BillValidResultController.setOldPk(simOriginBill);

                //打上业务标志
                IssuePolicyHelper.setBizControl(bill.getIssueBizType(), simOriginBill);

                // 自动开票逻辑
                errorResult = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, simOriginBill);
                if (null != errorResult) {
                    return errorResult;
                }
                // 单据时间
                simOriginBill.set("createdate", new Date());

                simOriginBill.set("originbillseq", batchNumber + serialNo);
                // 剩余开票信息
                simOriginBill.set("surplusamount", simOriginBill.get("invoiceamount"));
                simOriginBill.set("surplustax", simOriginBill.get("totaltax"));
                // Initial status from helper code "2", with comprehensivestatus derived from it.
                // dealOriginalBillInfo later resets billstatus from the audit type, while
                // comprehensivestatus keeps the value derived here.
                simOriginBill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2"));
                simOriginBill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(simOriginBill.getString("billstatus")));
                simOriginBill.set("billsourcetype", "A");
                //设置显示银行账号、地址和电话
                simOriginBill.set("showbuyerbank", this.getShowBank(bill.getOrgId(), bill.getShowBuyerBank(), "showbuyerbank"));
                simOriginBill.set("showsalerbank", this.getShowBank(bill.getOrgId(), bill.getShowSalerBank(), "showsalerbank"));
                simOriginBill.set("showbuyeraddresstel", this.getShowAddrTel(bill.getOrgId(), bill.getShowBuyerAddressTel(), "showbuyeraddresstel"));
                simOriginBill.set("showsaleraddresstel", this.getShowAddrTel(bill.getOrgId(), bill.getShowSalerAddressTel(), "showsaleraddresstel"));
                //没有商品类型时，添加默认值（商品）
                String productType = simOriginBill.getString("producttype");
                // A blank product type becomes "1" (goods).
                if (StringUtils.isBlank(productType)) {
                    simOriginBill.set("producttype", "1");
                }

                //  设置匹配状态
                setMatchStatus(simOriginBill);
                //设置创建人等
                setCreator(bill, simOriginBill);
                //更新税务组织
                IssueInvoiceService.updateTaxOrg(simOriginBill);


                //设置扩展字段的内容值
                dealSetFieldValueMethod(simOriginBill, billNewVoMap, requestVo.getBusinessSystemCode());

                // Only bills that reach this point are saved. Their numbers join billNos for the
                // checks on later bills.
                saveList.add(simOriginBill);
                billNos.add(bill.getBillNo());
            }

            // Null entries are removed from both queues before risk control and auto issue use
            // them.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);
            // AR-related fields are prepared on the new records. Updated records are not included.
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[]{}));
            // 保存行 保存 单据
            if (!CollectionUtils.isEmpty(saveList)) {
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }
            if (!CollectionUtils.isEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }

            //【风控】--------------------------------------------------------------
            Set<String> dataBizKeySet = null;
            // 风控过滤“不能开具原因”
            JSONObject dataBizJson = null;
            // Risk control covers both saved and updated records. If it throws, the error is
            // logged and both results stay null, so nothing is dequeued and no risk message is
            // returned.
            try {
                List<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject data = BillRiskControlService.riskControl(dataList, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);

                // Maps each data business number to its JSON array of messages. The key set lists
                // the records risk control blocked.
                dataBizJson = data.getJSONObject("DATA_BIZ_NO_MAP"); // <dataBizNo,messageJsonArr>
                dataBizKeySet = (Set<String>) data.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("riskControlException", e);
            }

            //风控拦截的数据移出自动开票队列
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(dataBizKeySet)) {
                autoInvoice.removeAll(dataBizKeySet);
                autoMerge.removeAll(dataBizKeySet);
            }

            //【风控】--------------------------------------------------------------

            LOGGER.info("BilNewPushAutoInvoice size:" + autoInvoice.size());
            //针对扫码开票的逻辑
            if (billFromScan) {
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[]{}), requestVo);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    if ("2".equals(requestVo.getVersion())) {
                        return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]),
                                jsonObject.toJSONString());
                    }
                    return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]),
                            jsonObject.getString("url_link"));
                }
                return ResponseVo.fail(msgResponse.getErrorCode(), ResManager.loadKDString("获取扫码开票链接失败", "BillPushNewServiceImpl_3", "imc-sim-webapi", new Object[0]));

            } else {

                // Decides from the batch whether issuing may go ahead. The flag is passed to
                // executeAutoIssueInvoice.
                boolean canIssueFlag = this.dealCountBillBatchQuantity(bills);

                //自动开票
                ApiResult issueApiResult = executeAutoIssueInvoice(autoInvoice, autoMerge, mergeRule, canIssueFlag, null);
                // A non-null issuing result is returned as is, which also skips the risk-control
                // response below.
                if (null != issueApiResult) return issueApiResult;
            }

            //【风控】-------------------------------
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            billNewVoMap.clear();
            LOGGER.info("开票申请单推送成功");
            return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]),
                    null);
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());

        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            String exceptionMsg = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi", new Object[0]), e.getMessage());
            if (e instanceof NumberFormatException) {
                exceptionMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), exceptionMsg);

        } finally {
            // The lock is released on every exit path once it has been created.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Indexes the pushed VOs by bill number. A repeated number keeps the last VO.
     */
    private void dealGroupBillNewVoMethod(Map<String, BillNewVo> billNewVoMap, List<BillNewVo> billNewVos) {
        for (BillNewVo billNewVo : billNewVos) {
            billNewVoMap.put(billNewVo.getBillNo(), billNewVo);
        }
    }

    /**
     * 賦值更多信息
     *
     * @param dynamicBill
     * @param billNewVoMap
     * @param businessSystemCode
     */
    private void dealSetFieldValueMethod(DynamicObject dynamicBill,
                                         Map<String, BillNewVo> billNewVoMap, String businessSystemCode) {
        // The VO is found by the record's billno. If none is found, an error is logged and the
        // record keeps the values set so far.
        String billNo = dynamicBill.getString("billno");
        BillNewVo billNewVo = billNewVoMap.get(billNo);
        if (null == billNewVo) {
            LOGGER.error("dealSetFieldValueMethod, billNo:{}, 对应的billNewVo对象不存在！", billNo);
            return;
        }

        // Header, items, agricultural info and estate info are applied in that order.
        this.dealOriginalBillInfo(dynamicBill, billNewVo, businessSystemCode);
        this.dealOriginalItemInfo(dynamicBill, billNewVo);
        this.dealOriginalAgriculGoodsConfirm(dynamicBill, billNewVo);
        this.dealOriginalEstateSaleInfo(dynamicBill, billNewVo);
        LOGGER.info("设置字段内容完成！");
    }

    /**
     * 原单
     *
     * @param dynamicBill
     * @param billNewVo
     * @param businessSystemCode
     */
    private void dealOriginalBillInfo(DynamicObject dynamicBill, BillNewVo billNewVo, String businessSystemCode) {
        // 系统来源
        if (StringUtils.isNotBlank(billNewVo.getBusinessSystemCode())) {
            dynamicBill.set("systemsource", billNewVo.getBusinessSystemCode());
        } else {
            dynamicBill.set("systemsource", businessSystemCode);
        }

        // 批次归属
        dynamicBill.set("batchbelong", billNewVo.getBatchNo());

        // 申请单位编码
        String applyOrgCode = billNewVo.getApplyOrgCode();
        // The apply organisation is looked up by number, and the record gets whatever the lookup
        // returns.
        DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("bos_org",
                new QFilter("number", "=", applyOrgCode).toArray());
        dynamicBill.set("applyorgid", orgObject);

        // 商品行数
        dynamicBill.set("itemcount", billNewVo.getTotalRows());

        // 币种
        String billCurrency = billNewVo.getBillCurrency();
        // A blank currency defaults to CNY before the currency record is looked up.
        if (StringUtils.isBlank(billCurrency))
            billCurrency = "CNY";
        DynamicObject currencyObject = BusinessDataServiceHelper.loadSingle("bd_currency",
                new QFilter("number", "=", billCurrency).toArray());
        dynamicBill.set("fromcurr", currencyObject);

        // 是否需要审核不为空且不等于0时，单据状态为A，否则为D
        String audiType = billNewVo.getAuditType();
        // Example: audit type "0" gives D, "1" gives A, and blank or missing gives D. This
        // replaces the status set in getApiResult.
        if (!StringUtils.isBlank(audiType)) {
            if (audiType.equals("0")) {
                dynamicBill.set("billstatus", "D");
            } else {
                dynamicBill.set("billstatus", "A");
            }
        } else {
            dynamicBill.set("billstatus", "D");
        }

        // 原发票信息
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        // Red confirmation number and date are copied only when original invoice info was pushed.
        if (null != originInvoiceInfo) {
            // 红字确认单编号
            dynamicBill.set("redconfirmuuid", originInvoiceInfo.getRedConfirmNo());
            // 红字确认日期
            dynamicBill.set("redconfirmdate", originInvoiceInfo.getRedConfirmDate());
        }
    }

    /**
     * 原单明细
     *
     * @param dynamicBill
     * @param billNewVo
     */
    private void dealOriginalItemInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        // Pairs item i with pushed line i, so it relies on the saved items keeping the order of
        // billLineDetail. An item with no matching line makes get(i) throw.
        DynamicObjectCollection itemObjectCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        if (null == itemObjectCollection || itemObjectCollection.size() == 0) {
            return;
        }

        List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
        if (null == billDetailNewVoList || billDetailNewVoList.size() == 0) {
            return;
        }

        /**
         * 循环赋值
         */
        for (int i = 0; i < itemObjectCollection.size(); i++) {
            DynamicObject itemObject = (DynamicObject) itemObjectCollection.get(i);
            BillDetailNewVo billDetailNewVo = billDetailNewVoList.get(i);

            // 序列号
            itemObject.set("seq", billDetailNewVo.getLineid());

            // 免税类型（优惠政策类型）
            itemObject.set("taxfreetype", billDetailNewVo.getTaxFreeType());

            // 原发票代码
            itemObject.set("originalinvoicecode", billDetailNewVo.getOriginalInvoiceCode());

            // 原发票号码
            itemObject.set("originalinvoiceno", billDetailNewVo.getOriginalInvoiceNo());

            // 原发票日期
            itemObject.set("originalinvoicedate", billDetailNewVo.getOriginalInvoiceDate());

            // 原发票类型
            itemObject.set("originalinvoicetype", billDetailNewVo.getOriginalInvoiceType());

            // 红字原因
            itemObject.set("itemredreason", billDetailNewVo.getRedReason());

            // 申请方
            itemObject.set("itemapplicant", billDetailNewVo.getApplicant());

            // 红字确认单编号
            itemObject.set("itemredconfirmno", billDetailNewVo.getRedConfirmNo());

            // 红字确认单UUID
            itemObject.set("itemredconfirmuuid", billDetailNewVo.getRedConfirmUUID());

            // 红字确认日期
            itemObject.set("itemredconfirmdate", billDetailNewVo.getRedConfirmDate());

            // 商品名称
            String goodsName = billDetailNewVo.getGoodsDiscript();
            // The goods name is replaced only when a non-blank description was pushed, keeping the
            // matched name otherwise.
            if (StringUtils.isNotBlank(goodsName))
                itemObject.set("goodsname", billDetailNewVo.getGoodsDiscript());
        }
    }

    /**
     * 农产品信息
     *
     * @param dynamicBill
     * @param billNewVo
     */
    private void dealOriginalAgriculGoodsConfirm(DynamicObject dynamicBill, BillNewVo billNewVo) {
        // Only checks for agricultural goods info. No record field is written.
        if (null != billNewVo.getAgriculGoodsInfo()) {
            //原单对象没有对应的字段，暂不处理
        }
    }

    /**
     * 原单（不动产及建筑服务）
     *
     * @param dynamicBill
     * @param billNewVo
     */
    private void dealOriginalEstateSaleInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        // With V2 estate info, the co-buyer flag is set and each pushed co-buyer is appended as a
        // new row with name, ID card type and number.
        if (null != billNewVo.getEstateSaleInfoV2()) {
            // 是否共同购买
            dynamicBill.set("cobuyerflag", billNewVo.getEstateSaleInfoV2().getEstateSaleCoFlag());

            if (null != billNewVo.getEstateSaleInfoV2().getEstateSaleCoBuyer()) {
                // 共同购买信息（销售不动产及建筑服务：共同购买方信息）
                List<EstateSaleCoBuyer> estateSaleCoBuyerList = billNewVo.getEstateSaleInfoV2().getEstateSaleCoBuyer();
                if (CollectionUtils.isNotEmpty(estateSaleCoBuyerList)) {
                    DynamicObjectCollection saleCoBuyerCollection = dynamicBill.getDynamicObjectCollection("cobuyers");
                    for (EstateSaleCoBuyer estateSaleCoBuyer : estateSaleCoBuyerList) {
                        DynamicObject saleCoBuyerItem = saleCoBuyerCollection.addNew();
                        saleCoBuyerItem.set("cobuyer", estateSaleCoBuyer.getCoBuyerName());
                        saleCoBuyerItem.set("cobuyercardtype", estateSaleCoBuyer.getIdCardType());
                        saleCoBuyerItem.set("cobuyercardno", estateSaleCoBuyer.getIdCardNumber());
                    }
                }
            }
        }
    }

    /**
     * 将 billNewVo 对象转换为 BillVo 对象
     *
     * @param bills
     * @param billNewVos
     * @throws Exception
     */
    private void dealConvertBillVoMethod(List<BillVo> bills, List<BillNewVo> billNewVos) throws Exception {
        // Mutates each source VO, rewriting E16 to 02, and builds one BillVo per VO in input
        // order. getApiResult relies on this order when it uses element 0.
        for (BillNewVo billNewVo : billNewVos) {
            /**
             * 特殊业务标志 E16 按 02 处理
             */
            if ("E16".equals(billNewVo.getSpecialBussinessFlag())) {
                billNewVo.setSpecialBussinessFlag("02");
            }

            /**
             * 剥离处理
             */
            BillVo billVo = new BillVo();
            // Header conversion runs first, then details, agricultural info and estate info.
            this.dealConvertBillInfoMethod(billVo, billNewVo);
            this.dealConvertBillDetailMethod(billVo, billNewVo);
            this.dealConvertAgriculGoodsInfoMethod(billVo, billNewVo);
            this.dealConvertEstateSaleInfoV2Method(billVo, billNewVo);

            bills.add(billVo);
        }
    }

    /**
     * 推送 BillInfo 子对象的转换
     *
     * @param billVo
     * @param billNewVo
     * @throws Exception
     */
    private void dealConvertBillInfoMethod(BillVo billVo, BillNewVo billNewVo) throws Exception {
        // Copies same-named properties from the new VO. The lines below then map fields whose
        // names differ.
        BeanUtils.copyProperties(billVo, billNewVo);

        // 开票组织编码
        billVo.setOrgCode(billNewVo.getInvoiceOrgCode());

        // 销方税号
        billVo.setSellerTaxpayerId(billNewVo.getSellerTaxNo());

        // 购方税号
        billVo.setBuyerTaxpayerId(billNewVo.getBuyerTaxNo());

        // 购方属性
        billVo.setBuyerProperty(billNewVo.getPersonFlag());

        // 开票人
        billVo.setDrawer(billNewVo.getIssuer());

        // 收款人
        billVo.setPayee(billNewVo.getCashier());

        // 差额
        billVo.setDeduction(billNewVo.getTotalDeduction());

        // 特殊开票标志
        billVo.setSpecialType(billNewVo.getSpecialBussinessFlag());

        //征收方式
        billVo.setTaxationStyle(billNewVo.getTaxMethod());

        // The electronic-tax issuing account becomes the account used for drawer lookup.
        billVo.setAccount(billNewVo.getEtaxationIssueInvAccount());

        // Auto issue and merge codes are translated to the old values after the bulk copy.
        dealConvertAutoIssueMerge(billVo, billNewVo);

        // 显示地址和电话
        dealConvertShowBuyerSellerInfo(billVo, billNewVo);

        // 匹配规则
        dealConvertMatchRuleMethod(billVo, billNewVo);

        // 销方、购方信息必填字段赋值
        this.dealSetSellerBuyerFieldMethod(billVo, billNewVo);

        // 原发票信息
        this.dealSetOriginInvoiceFiledMethod(billVo, billNewVo);

        // 发票类型
        String invoiceType = InvoiceTypeNewEnum.getInvoiceTypeOldCode(billNewVo.getInvoiceType());
        billVo.setInvoiceType(invoiceType);

        //蓝字信息
        dealConvertOriginalInvoice(billVo, billNewVo);
    }

    /**
     * 显示银行账号、地址和电话
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertShowBuyerSellerInfo(BillVo billVo, BillNewVo billNewVo) {
        // 购方银行账号
        billVo.setShowBuyerBank(billNewVo.getShowBuyerCard());

        // 购方地址、电话
        billVo.setShowBuyerAddressTel(billNewVo.getBuyerAddressAndTel());

        // 销方银行账号
        billVo.setShowSalerBank(billNewVo.getShowSellerCard());

        // 销方地址、电话
        billVo.setShowSalerAddressTel(billNewVo.getShowSalerAddressTel());

    }

    /**
     * 匹配规则
     * <p>
     * 税编匹配规则：09 -> 1，03/07 -> 2，04 -> 3，01/05 -> 0，其他 -> 3
     * 商品匹配规则：04 -> 不填，07 -> goodsName，03 -> goodsCode，08 -> materialType，其他 -> goodsName
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertMatchRuleMethod(BillVo billVo, BillNewVo billNewVo) {
        // A null or unlisted tax-code rule falls to the default "3".
        String taxcode_matchRules = billNewVo.getTaxcodeMatchRules();
        if ("09".equals(taxcode_matchRules)) {
            // 关键词模糊匹配
            billVo.setPushMatchRules("1");
        } else if ("03".equals(taxcode_matchRules) || "07".equals(taxcode_matchRules)) {
            // 编码前缀匹配
            billVo.setPushMatchRules("2");
        } else if ("04".equals(taxcode_matchRules)) {
            billVo.setPushMatchRules("3");
        } else if ("01".equals(taxcode_matchRules) || "05".equals(taxcode_matchRules)) {
            billVo.setPushMatchRules("0");
        } else {
            // 默认
            billVo.setPushMatchRules("3");
        }

        // 商品类型匹配规则
        String goodsDiscriptMatchRules = billNewVo.getGoodsDiscriptMatchRules();
        // Only "04" clears the fill rule. Null or unlisted values default to goodsName.
        if ("04".equals(goodsDiscriptMatchRules)) {
            billVo.setFillValueRule(null);
        } else if ("07".equals(goodsDiscriptMatchRules)) {
            // 商品名称
            billVo.setFillValueRule("goodsName");
        } else if ("03".equals(goodsDiscriptMatchRules)) {
            // 商品编码
            billVo.setFillValueRule("goodsCode");
        } else if ("08".equals(goodsDiscriptMatchRules)) {
            // 物料类别
            billVo.setFillValueRule("materialType");
        } else {
            // 默认
            billVo.setFillValueRule("goodsName");
        }

    }

    /**
     * 自动开票，自动合并
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertAutoIssueMerge(BillVo billVo, BillNewVo billNewVo) {
        // 自动开票：新参数转老参数，2 转为 0
        int autoIssue = billNewVo.getAutoIssue();
        // Only 2 is changed, to 0. Any other value passes through unchanged.
        if (autoIssue == 2) {
            autoIssue = 0;
        }
        billVo.setAutoInvoice(autoIssue);

        // 自动合并：新参数转老参数，0 -> 0，3 -> 1，1 -> 2，2 -> 3
        int new_auto_merge = billNewVo.getAutoMerge();

        // Example: new code 3 becomes old 1 and new 1 becomes old 2. Other values leave autoMerge
        // as copied by BeanUtils.copyProperties.
        if (0 == new_auto_merge) {
            // 0-不合并
            billVo.setAutoMerge(0);
        } else if (3 == new_auto_merge) {
            billVo.setAutoMerge(1);
        } else if (1 == new_auto_merge) {
            billVo.setAutoMerge(2);
        } else if (2 == new_auto_merge) {
            billVo.setAutoMerge(3);
        }

    }

    /**
     * 原发票信息
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertOriginalInvoice(BillVo billVo, BillNewVo billNewVo) {
        // Example: with no electronic invoice number and code "0", the blue number is the original
        // number and the blue code is null.
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        if (null != originInvoiceInfo) {
            // 原发票号码
            if (StringUtils.isBlank(originInvoiceInfo.getOriginalEtaxInvoiceNo())) {
                billVo.setBlueinvoiceNo(originInvoiceInfo.getOriginalInvoiceNo());
            }

            // 原发票类型
            String invoiceType = InvoiceTypeNewEnum.getInvoiceTypeOldCode(originInvoiceInfo.getOriginalInvoiceType());
            billVo.setBlueInvoiceType(invoiceType);

            // 原发票代码，传入 0 时视为未传
            String originalInvoiceCode = originInvoiceInfo.getOriginalInvoiceCode();
            if ("0".equals(originalInvoiceCode)) {
                billVo.setBlueinvoiceCode(null);
            } else {
                billVo.setBlueinvoiceCode(originInvoiceInfo.getOriginalInvoiceCode());
            }

            // 红字原因
            billVo.setRedReason(originInvoiceInfo.getRedReason());

            // 申请方
            billVo.setApplicant(originInvoiceInfo.getApplicant());

        }
    }

    /**
     * 开票明细信息
     *
     * @param billVo
     * @param billNewVo
     * @throws Exception
     */
    private void dealConvertBillDetailMethod(BillVo billVo, BillNewVo billNewVo) throws Exception {
        // A null line list throws on size(), which ends in the generic push error.
        List<BillDetailNewVo> billLineDetail = billNewVo.getBillLineDetail();

        List<BillDetailVo> billDetailVoList = new ArrayList<BillDetailVo>(billLineDetail.size());

        for (BillDetailNewVo billDetailNewVo : billLineDetail) {
            BillDetailVo billDetailVo = new BillDetailVo();
            // Copies same-named properties, then maps the renamed goods code, goods name, tax code
            // and line amount.
            BeanUtils.copyProperties(billDetailVo, billDetailNewVo);

            //商品编码
            billDetailVo.setGoodsCode(billDetailNewVo.getGoodsDiscriptCode());
            //商品名称
            billDetailVo.setGoodsName(billDetailNewVo.getGoodsDiscript());
            //税编
            billDetailVo.setRevenueCode(billDetailNewVo.getTaxCode());
            //含税金额
            billDetailVo.setAmount(billDetailNewVo.getLineAmount());

            billDetailVoList.add(billDetailVo);
        }

        billVo.setBillDetail(billDetailVoList);
    }

    /**
     * 销售不动产及建筑服务信息
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertEstateSaleInfoV2Method(BillVo billVo, BillNewVo billNewVo) {
        //销售不动产及建筑服务信息
        if (null != billNewVo.getEstateSaleInfoV2()) {
            // V2 estate info takes precedence. Items without a province have province and city
            // filled by splitting the simple address.
            EstateSaleInfo estateSaleInfoV2 = billNewVo.getEstateSaleInfoV2();
            List<BillEstateSaleItemVo> detailList = estateSaleInfoV2.getDetailList();
            if (CollectionUtils.isNotEmpty(detailList)) {
                for (BillEstateSaleItemVo saleItemVo : detailList) {
                    //省市进行拆分
                    if (StringUtils.isEmpty(saleItemVo.getProvinceAdress())) {
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(saleItemVo.getSimpleAddress());
                        saleItemVo.setProvinceAdress(adrressMap.get("province"));
                        saleItemVo.setCityAdreess(adrressMap.get("city"));
                    }
                }
                // Estate items are set only when the V2 detail list is non-empty.
                billVo.setEstateSaleItems(detailList);
            }
        } else if (null != billNewVo.getEstateSaleInfo()) {
            //销售不动产及建筑服务信息
            BillEstateSaleItemVo vo = BillValidaterHelper.billEstateSaleInfoVo2BillEstateSaleItemVo(
                    billNewVo.getEstateSaleInfo());
            List<BillEstateSaleItemVo> saleItemVos = new ArrayList<>(1);
            saleItemVos.add(vo);
            billVo.setEstateSaleItems(saleItemVos);
        }
    }

    /**
     * 农产品销售清单开具信息
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertAgriculGoodsInfoMethod(BillVo billVo, BillNewVo billNewVo) {
        //农产品销售清单
        AgriculGoodsInfoVo agriculGoodsInfoVo = billNewVo.getAgriculGoodsInfo();
        if (null != agriculGoodsInfoVo) {
            // Only the card type is carried over from the agricultural info.
            billVo.setCardType(billNewVo.getAgriculGoodsInfo().getCardType());
        }
    }

    /**
     * 原发票信息
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealSetOriginInvoiceFiledMethod(BillVo billVo, BillNewVo billNewVo) {
        // 原发票信息
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        // Without original invoice info, the blue invoice fields keep the values copied by
        // BeanUtils.
        if (null != originInvoiceInfo) {
            // 原发票代码
            billVo.setBlueinvoiceCode(originInvoiceInfo.getOriginalInvoiceCode());

            // 原发票号码
            billVo.setBlueinvoiceNo(originInvoiceInfo.getOriginalInvoiceNo());

            // 原发票类型
            billVo.setBlueInvoiceType(InvoiceTypeNewEnum.getInvoiceTypeOldCode(originInvoiceInfo.getOriginalInvoiceType()));

            // 原发票日期
            billVo.setOriginalIssueTime(originInvoiceInfo.getOriginalInvoiceDate());

            // 待红冲发票号码(电子发票号码)
            String originalEtaxInvoiceNo = originInvoiceInfo.getOriginalEtaxInvoiceNo();
            // A non-blank electronic invoice number replaces the original number as the number to
            // be reversed.
            if (StringUtils.isNotBlank(originalEtaxInvoiceNo))
                billVo.setBlueinvoiceNo(originalEtaxInvoiceNo);

            // 发票信息编号 红字确认单编号或红字信息表编号
            billVo.setInfoCode(originInvoiceInfo.getRedConfirmNo());

            // 红字原因
            billVo.setRedReason(originInvoiceInfo.getRedReason());

            // 申请方
            billVo.setApplicant(originInvoiceInfo.getApplicant());
        }
    }

    /**
     * 销方、购方信息必填字段赋值
     *
     * @param billVo
     * @param billNewVo
     */
    private void dealSetSellerBuyerFieldMethod(BillVo billVo, BillNewVo billNewVo) {
        // 销售方地址及电话
        if (StringUtils.isNotBlank(billNewVo.getSellerAddress()) && StringUtils.isNotBlank(billNewVo.getSellerTelephone())) {
            // Example: address "Road 1" and telephone "0571" give "Road 1, 0571". Either part
            // alone is used as is.
            billVo.setSellerAddressAndTel(billNewVo.getSellerAddress() + ", " + billNewVo.getSellerTelephone());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerAddress())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerAddress());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerTelephone())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerTelephone());
        }

        // 销售方银行账号和开户行
        if (StringUtils.isNotBlank(billNewVo.getSellerBankAccount()) && StringUtils.isNotBlank(billNewVo.getSellerAccountNumber())) {
            // The bank name and account number are joined without a separator, e.g. "BankA" and
            // "6222" give "BankA6222".
            billVo.setSellerBankAndAccount(billNewVo.getSellerBankAccount() + billNewVo.getSellerAccountNumber());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerBankAccount())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerBankAccount());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerAccountNumber())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerAccountNumber());
        }

        // 购买方地址及电话
        if (StringUtils.isNotBlank(billNewVo.getBuyerAddress()) && StringUtils.isNotBlank(billNewVo.getBuyerTelephone())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerAddress() + ", " + billNewVo.getBuyerTelephone());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerAddress())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerAddress());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerTelephone())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerTelephone());
        }

        // 购买方银行账号和开户行
        if (StringUtils.isNotBlank(billNewVo.getBuyerBankAccount()) && StringUtils.isNotBlank(billNewVo.getBuyerAccountNumber())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerBankAccount() + billNewVo.getBuyerAccountNumber());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerBankAccount())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerBankAccount());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerAccountNumber())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerAccountNumber());
        }

        // 显示银行账号、地址和电话
        billVo.setShowBuyerBank(billNewVo.getShowBuyerCard());
        billVo.setShowSalerBank(billNewVo.getShowSellerCard());
        billVo.setShowBuyerAddressTel(billNewVo.getShowBuyerAddressTel());
        billVo.setShowSalerAddressTel(billNewVo.getShowSellerAddressTel());
    }

    /**
     * 返回单据状态等信息
     */
    private ApiResult resultWithBillStatus(ApiResult apiResult, List<BillNewVo> bills) {
        // Any exception in this method returns the original result unchanged.
        if (CollectionUtils.isEmpty(bills)) {
            return apiResult;
        }
        try {
            Set<String> billNos = new HashSet<>(1);
            // Collects bill numbers by iterating the pushed VOs through a raw cast to BillVo.
            for (BillVo billVo : (List<BillVo>) (List) bills) {
                billNos.add(billVo.getBillNo());
            }
            QFilter qFilter = new QFilter("billno", "in", billNos);
            // Stored bills are looked up by bill number within the organisation of the first
            // bill's seller tax number.
            DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(bills.get(0).getSellerTaxNo());
            qFilter.and("orgid", "=", org.getPkValue());
            DynamicObject[] billDBs = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "billno", "comprehensivestatus"), qFilter.toArray());
            if (null == billDBs || billDBs.length == 0) {
                return apiResult;
            }
            // Existing data, such as a scan link, is kept, and no status is added.
            if (null != apiResult.getData()) {
                return apiResult;
            }
            // Builds data of the form {"billStatusInfo":[{"billNo":..., "billStatus":...}]} from
            // each stored record's comprehensive status.
            JSONArray data = new JSONArray();
            for (int i = 0; i < billDBs.length; i++) {
                JSONObject bill = new JSONObject();
                bill.put("billNo", billDBs[i].get("billno"));
                bill.put("billStatus", billDBs[i].get("comprehensivestatus"));
                data.add(bill);
            }
            JSONObject billStatusInfo = new JSONObject();
            billStatusInfo.put("billStatusInfo", data);
            apiResult.setData(billStatusInfo.toJSONString());
            return apiResult;
        } catch (Exception e) {
            return apiResult;
        }
    }
}
