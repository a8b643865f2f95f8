/*
 * Serves an open-API request that withdraws original billing-request bills, found by serial number
 * under one organisation, and deletes them along with the records that hang off them. processer
 * resolves the organisation with getOrgId and validates the payload with check. It then asks
 * filterOkBillNo to judge every serial number. filterOkBillNo calls checkRelationInvoices, which
 * stores the red confirmations, red infos and pending-invoice ids it finds on each
 * ExceptionBillNo. Only when every bill is withdrawable does processer run the delete phase:
 * deleteWaitAndRelation, deleteReverseBill and then the bill itself. Each bill gets its own
 * transaction, and the delete phase consumes exactly what the check phase stored on that
 * ExceptionBillNo.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.vo.openapi.BillWithdrawRequestVo;
import kd.imc.sim.common.vo.openapi.ExceptionBillNo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRollbackOp;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description :  单据回退
 */
public class BillWithdrawImpl implements OpenApiService {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(BillWithdrawImpl.class);
    /**
     * 需要校验蓝冲关联的单据来源类型
     */
    public static final ImmutableSet<String> reverseBill = ImmutableSet.of("C", "B");
    /**
     * 可回退标志
     */
    private static final Integer OK_MARK = 1;

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A missing request and a data payload that parses to no object both fail with the same
        // illegal-parameter code, before any lookup is done.
        if (null == requestVo) {
            return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getCode());
        }
        BillWithdrawRequestVo withdrawRequestVo = JSON.parseObject(requestVo.getData(), BillWithdrawRequestVo.class);
        if (null == withdrawRequestVo) {
            return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getCode());
        }
        //获取组织ID
        Object orgId = getOrgId(requestVo,withdrawRequestVo);
        // 获取组织失败时直接返回错误结果
        if (orgId instanceof ApiResult) {
            // getOrgId returns either the organisation's primary key or a ready failure result, so
            // the type test decides which one came back. It runs before check because it may fill
            // in the seller taxpayer id from the organisation, and check then validates that
            // filled value.
            return (ApiResult) orgId;
        }
        // 1 校验输入参数
        Map<String, String> rMap = check(withdrawRequestVo);
        // check always puts a "code" entry, and that entry equals the OK code only when every rule
        // passed.
        if (!ApiErrCodeEnum.OK.getCode().equals(rMap.get("code"))) {
            return ApiResult.fail(rMap.get("msg"), rMap.get("code"));
        }
        // 2 过滤能回退的单据
        List<ExceptionBillNo> exceptionBillNoList = filterOkBillNo(withdrawRequestVo.getSerialNos(), orgId);
        for (ExceptionBillNo exceptionBillNo : exceptionBillNoList) {
            // Every entry from filterOkBillNo has its mark set to 0 or 1. The first bill that
            // cannot be withdrawn therefore fails the whole request before anything is deleted.
            // For example, with serial numbers [A, B] where B is not found, the response carries
            // B's message and A stays untouched.
            if (exceptionBillNo.getMark()!=1) {
                return ApiResult.fail(String.format(ResManager.loadKDString("单据编号%1$s%2$s","BillWithdrawImpl_1","imc-sim-webapi",new Object[0]),exceptionBillNo.getBillNo(),
                        exceptionBillNo.getMessage()), exceptionBillNo.getErrorCode());
            }
        }
        //此变量用于异常信息返回
        List<ExceptionBillNo> allBIllNos = exceptionBillNoList;
        //过滤一下  mark为1的
        exceptionBillNoList = exceptionBillNoList.stream().filter(f -> OK_MARK.equals(f.getMark())).collect(Collectors.toList());
        // 3 循环该请求中所有的单据编号, 逐个回退
        for (ExceptionBillNo checkOverBill : exceptionBillNoList) {
            // Each bill runs in a new transaction of its own. A failure rolls back only that
            // bill's deletes, while bills handled earlier in the loop stay committed.
            TXHandle tx = TX.requiresNew();
            try {
                // Dependent data (red confirmations, invoice relations, red infos, pending
                // invoices, reverse-bill records and bill relations) is removed before the
                // original bill row itself.
                deleteWaitAndRelation(checkOverBill);
                deleteReverseBill(checkOverBill);
                // 4 删除原始单据
                DeleteServiceHelper.delete("sim_original_bill", new QFilter("id", "=", checkOverBill.getBillId()).toArray());
                // Reached only when every delete succeeded. On an exception the bill answers the
                // exception's message with the irrevocable code.
                checkOverBill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_OK.getMsg());
                checkOverBill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_OK.getCode());
            } catch (Exception e) {
                LOGGER.error(String.format("回退开票申请单报错，开票申请单单据编号[%s]", checkOverBill.getBillNo()), e);
                // The exception's own message is reported when it has text; otherwise the generic
                // irrevocable message is used.
                checkOverBill.setMessage(StringUtils.defaultIfBlank(e.getMessage(), ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getMsg()));
                checkOverBill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getCode());
                // Marking rollback before close in the finally block means this bill's partial
                // deletes are discarded when the transaction is closed.
                tx.markRollback();
            } finally {
                tx.close();
            }
        }
        // allBIllNos holds the same ExceptionBillNo objects as the filtered list, so the messages
        // set in the loop appear in the response.
        return ResponseVo.success(JSON.toJSONString(allBIllNos));
    }

    /**
     * Undoes what checkRelationInvoices collected for one bill. When filterOkBillNo took the
     * unconfirmed-bill shortcut, the red confirmation, red info and invoice-id collections were
     * never filled, so only the invoice-relation rows are deleted here.
     */
    private void deleteWaitAndRelation(ExceptionBillNo checkOverBill) {
        // 红字确认单数据直接撤销
        Set<DynamicObject> redConfirms = checkOverBill.getRedConfirms();
        if (CollectionUtils.isNotEmpty(redConfirms)) {
            RedConfirmBillRollbackOp redconfirmOp = new RedConfirmBillRollbackOp();
            DynamicObject[] redConfirmArray = redConfirms.toArray(new DynamicObject[0]);
            // Red confirmations reach this point only after checkRelationInvoices judged them
            // withdrawable; they are rolled back as one array.
            redconfirmOp.rollBackRedConfirms(redConfirmArray);
            redConfirms.clear();
        }
        // 删除待开发票和原始单据的关联
        DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("sbillid", "=", checkOverBill.getBillId()).toArray());
        Set<DynamicObject> redInfos = checkOverBill.getRedInfos();
        if (CollectionUtils.isNotEmpty(redInfos)) {
            //将红字信息的来源标识重置为1
            for (DynamicObject redInfo : redInfos) {
                // Only red infos whose linked invoice was found during the check are in this set,
                // so only those get their source flag reset before the update.
                redInfo.set("infosource", "1");
            }
            SaveServiceHelper.update(redInfos.toArray(new DynamicObject[0]));
        }
        // These ids are set only on the success paths of checkRelationInvoices that found
        // invoices: either all were unissued, or the failed ones proved to have no issued invoice.
        List<Long> backInvoiceIds = checkOverBill.getFailInvoiceIds();
        if (CollectionUtils.isEmpty(backInvoiceIds)) {
            return;
        }
        LOGGER.info(String.format("回退的待开发票编号为：%s", SerializationUtils.toJsonString(backInvoiceIds)));
        // Deletes the pending invoices by primary key through the entity type of sim_vatinvoice.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), backInvoiceIds.toArray());
    }

    /**
     * Removes records produced from special source types; whether a type counts as special is
     * decided by OriginalBillConstant. For type "C" the bill's invoice code and number are passed
     * to both helper deletes, with no red bills. For type "B" no code pair is passed and the bill
     * itself is the red bill. Other special types skip the helpers and only lose their bill
     * relations.
     */
    private void deleteReverseBill(ExceptionBillNo checkOverBill) {

        String billSourceType = checkOverBill.getBillSourceType();
        if (!OriginalBillConstant.isSpecialSourcType(billSourceType)) {
            // 非特殊来源类型的单据不用删除
            return;
        }
        // Reloads the full bill by id, because the helpers read its invoice code and number or
        // take the whole object.
        DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(checkOverBill.getBillId(), "sim_original_bill");
        if ("C".equals(billSourceType) || "B".equals(billSourceType)) {
            List<Pair<String,String>> invalidInvoiceCodeNo = new ArrayList<>(4);
            List<DynamicObject> redBills = new ArrayList<>(4);
            if ("C".equals(billSourceType)) {
                invalidInvoiceCodeNo.add(Pair.of(originalBill.getString("invoicecode"), originalBill.getString("invoiceno")));
            }else {// B 蓝冲单
                redBills.add(originalBill);
            }
            // 删除蓝冲单关联的作废单和蓝冲负数单据
            OriginalBillHelper.invalidBillDelete(invalidInvoiceCodeNo);
            OriginalBillHelper.redBillDelete(redBills, invalidInvoiceCodeNo);
        }
        //删除单据和原始单据的关联
        DeleteServiceHelper.delete("sim_bill_relation",
                new QFilter("tbillid", "in",  Stream.of(originalBill).map(DataEntityBase::getPkValue).toArray()).toArray());
    }

    /**
     * 根据 组织编号, 或  纳税人识别号,  来获取组织id
     * @param requestVo  请求数据
     * @return  组织 id
     */
    private Object getOrgId(RequestVo requestVo,BillWithdrawRequestVo withdrawRequestVo) {
    		// An organisation code takes priority over the taxpayer id. It is first mapped from
    		// the third-party number when the calling system is KINGDEECLOUD, then resolved to an
    		// organisation.
    		if (StringUtils.isNotBlank(withdrawRequestVo.getOrgCode())) {
        		//如果来源是管家
            if("KINGDEECLOUD".equals(requestVo.getBusinessSystemCode())){
            		//管家编码转发票编码
            		withdrawRequestVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(withdrawRequestVo.getOrgCode()));
            }
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(withdrawRequestVo.getOrgCode());
            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            if (StringUtils.isBlank(withdrawRequestVo.getSellerTaxpayerId())) {
            	// A blank taxpayer id is filled from the organisation's sales info. This mutates
            	// the request object that check later validates.
            	withdrawRequestVo.setSellerTaxpayerId(saleInfoByOrg.getSaleTaxNo());
            } else {
            	// When both the code and the taxpayer id are given they must agree; a mismatch
            	// returns a failure instead of an id.
            	if (!saleInfoByOrg.getSaleTaxNo().equals(withdrawRequestVo.getSellerTaxpayerId())) {
                return ApiResult.fail(ResManager.loadKDString("组织编号与传入的销方税号不匹配", "BillWithdrawImpl_0", "imc-sim-webapi", new Object[0]));
            	}
            }
            return orgDynamicObject.getPkValue();
        } else {
            // Without an organisation code, the seller taxpayer id is used as the number of an
            // enterprise base-info record.
            DynamicObject epInfoObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", withdrawRequestVo.getSellerTaxpayerId()).toArray());
            if (null == epInfoObj) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }
            // 获取企业主体对应的组织
            QFilter qFilter = new QFilter("epinfo", "=", epInfoObj.getPkValue());
            // Of the organisations under that enterprise, only the one flagged as its main
            // organisation ("1") is used.
            qFilter.and("enterprisemainorg", "=", "1");
            DynamicObject org1 = BusinessDataServiceHelper.loadSingle("bdm_org", "", qFilter.toArray());
            if (null == org1) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }
            return org1.getPkValue();
        }
    }

    /**
     * 简单校验参数合法性
     *
     * @param rVo 参数
     * @return 校验结果, 含 code 与 msg
     */
    private Map<String, String> check(BillWithdrawRequestVo rVo) {
        // The map starts as OK and is overwritten by the first rule that fails, so the caller
        // reads one code and one message.
        Map<String, String> rMap = new HashMap<>(2);
        rMap.put("code", ApiErrCodeEnum.OK.getCode());
        rMap.put("msg", ApiErrCodeEnum.OK.getMsg());
        // 1 校验请求参数中 sellerTaxpayerId 纳税人识别号格式
        String sellerTaxpayerId = StringUtils.isBlank(rVo.getSellerTaxpayerId()) ? "" : rVo.getSellerTaxpayerId();
        if (!RegexUtil.isNsrsbh(sellerTaxpayerId) ) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getMsg());
            return rMap;
        }
        // 2 校验是否数据为空
        if (null == rVo.getSerialNos() || rVo.getSerialNos().isEmpty()) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getMsg());
            return rMap;
        }
        // 3 校验最大单据量, 条数不能超过50
        if (50 < rVo.getSerialNos().size()) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getMsg());
        }
        return rMap;
    }

    /**
     * 判断每个单据是否能回退
     * <p>
     * -- 能回退成功的 MARK  -- 1
     *
     * @param billNoList
     * @param orgId
     * @return
     */
    private List<ExceptionBillNo> filterOkBillNo(List<String> billNoList, Object orgId) {
        // Produces one ExceptionBillNo per requested serial number, in request order; repeated
        // serial numbers are loaded and judged separately. The checks run in this order: the bill
        // exists under the organisation, its source is "2" or "5", its valid state is not "2", a
        // type C or B bill has no remaining reverse bill, and the workbench is not processing it.
        // After that the bill either takes the configured unconfirmed shortcut or goes through
        // checkRelationInvoices.
        List<ExceptionBillNo> filterBillList = new ArrayList<>(billNoList.size());
        for (String billNo : billNoList) {
            // 1 根据单据编号和组织ID查询原始单据, 若查到, 则继续其它判断; 查不到, 直接标记不能回退
            QFilter billFilter = new QFilter("billno", "=", billNo).and("orgid", "=", orgId);
            // Loads every property of the bill, since later steps read source, state, type,
            // organisation and confirmation fields.
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", false), billFilter.toArray());
            ExceptionBillNo bill = new ExceptionBillNo();
            bill.setBillNo(billNo);
            if (null == billObj) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            else {
                // The bill id is set only for bills that exist; processer and the delete helpers
                // rely on it for every mark-1 bill.
                bill.setBillId(billObj.getLong("id"));
            }
            bill.setBillSourceType(billObj.getString("billsourcetype"));
            // 单据来源必须为2或5才能回退
            String billSource = billObj.getString("billsource");
            if (!"2".equals(billSource) && !"5".equals(billSource)) {
                // 其它来源的单据直接返回报错
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            // 有效状态为2的单据不能回退
            if ("2".equals(billObj.getString("validstate"))) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_VALID_STATES_ERROR.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_VALID_STATES_ERROR.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            if (reverseBill.contains(billObj.getString("billsourcetype"))) {
                // For source types C and B, a relation with this bill as source means a reverse
                // bill generated from it still exists, which blocks the withdrawal.
                DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation", String.join(",","sbillid","tbillid"), new QFilter("sbillid", "in", billObj.getPkValue()).toArray());
                if (billRelations.length > 0) {
                    //存在蓝冲类型的单据，生成的蓝冲单据数据未删除，无法回退单据。
                    bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_EXIST_REPLAY_NULL.getMsg());
                    bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_EXIST_REPLAY_NULL.getCode());
                    bill.setMark(0);
                    filterBillList.add(bill);
                    continue;
                }
            }
            // 工作台正在拆分合并的单据,不能撤销
            String issueCacheKey = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(billObj.get("orgid")) + "!!!" + billObj.getString("billno"));
            String processCacheKey = CacheHelper.get(billObj.getPkValue() + "workbench");
            if (StringUtils.isNotBlank(issueCacheKey) || StringUtils.isNotBlank(processCacheKey)) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            // 确认状态为0且配置允许时直接回退
            if ("0".equals(billObj.getString("confirmstate"))
                    && "1".equals(ImcConfigUtil.getValue("sim_original_bill", OpenApiInterfaceCodeEnum.BILL_WITHDRAW.getCode().replace(".", "_").toLowerCase()))) {
                bill.setMark(1);
                filterBillList.add(bill);
                continue;
            }
            // 综合判断
            checkRelationInvoices(bill, billObj);
            // Every return path of checkRelationInvoices sets the error code to either the success
            // or the fail code, and every fail path also sets the message list.
            String errCode = bill.getErrorCode();
            if (!StringUtils.equals(errCode, ErrorType.SUCCESS.getCode())) {
                StringBuilder tipMsg = new StringBuilder();
                // Failure messages are joined with a trailing separator; for example, ["m1", "m2"]
                // becomes "m1;m2;".
                for (String failMsg : bill.getFailMessageList()) {
                    tipMsg.append(failMsg).append(';');
                }
                bill.setMessage(tipMsg.toString());
                // The internal fail code is replaced by the API's irrevocable code. On success the
                // error code stays the internal success code until processer overwrites it after
                // the deletes.
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getCode());
                bill.setMark(0);
            } else {
                bill.setMark(1);
            }
            filterBillList.add(bill);
        }
        return filterBillList;
    }

    /**
     * Decides whether a bill can be withdrawn, judged by what it is linked to. No invoice
     * relations: it passes unless it is confirmed and linked to a match bill. With relations it
     * must be confirmed. Then each related red confirmation, red info or invoice is resolved to
     * pending-invoice ids, and those invoices must be unissued, or have failed without an issued
     * invoice on record. Collected red confirmations, red infos and invoice ids are left on
     * exceptionResult for deleteWaitAndRelation.
     */
    private void checkRelationInvoices(ExceptionBillNo exceptionResult, DynamicObject originalBill) {
        LOGGER.info(String.format("checkRelationInvoices：%s", originalBill.getString("billno")));
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation", String.join(",", "tbillid", "ttable", "tbillno"), new QFilter("sbillid", "=", originalBill.getPkValue()).toArray());
        if (billRelations == null || billRelations.length == 0) {
            // 单据和待开发票没有关联记录时, 仅校验是否已关联匹配单
            if ("0".equals(originalBill.getString("confirmstate"))
                    || !QueryServiceHelper.exists("sim_matchbill_relation", new QFilter("sbillid", "=", originalBill.getPkValue()).toArray())) {
                // An unconfirmed bill ("0") passes here even if a match-bill relation exists; a
                // confirmed bill passes only when none exists.
                exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
                return;
            }
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(Collections.singletonList(String.format(
                    ResManager.loadKDString("单据已关联匹配单，无法回退，单据编号[%s]", "BillWithdrawImpl_6", "imc-sim-webapi", new Object[0]), originalBill.getString("billno"))));
            return;
        }
        if ("0".equals(originalBill.getString("confirmstate"))) {
            // Reaching this point with confirm state "0" means the configuration shortcut in
            // filterOkBillNo was not enabled, so an unconfirmed bill with invoice relations is
            // refused.
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(Collections.singletonList(String.format(
                    ResManager.loadKDString("单据已关联发票，无法回退，单据编号[%s]", "BillWithdrawImpl_5", "imc-sim-webapi", new Object[0]), originalBill.getString("billno"))));
            return;
        }
        // 源单编号, 待开发票ID, 红字信息ID，关联的待开发票以及红字信息是否允许能回退
        Set<Object> invoieIdSet = new HashSet<>(billRelations.length);
        Map<Object, Object> red2InvoiceIdMap = new HashMap<>(billRelations.length);
        // 提示信息
        List<String> tipMessageList = new ArrayList<>(billRelations.length);
        for (DynamicObject billRelation : billRelations) {
            Object tBillId = billRelation.get("tbillid");
            // Relation rows pointing at a red confirmation or red info already resolved to an
            // invoice are skipped. A target whose invoice was not found is processed again on its
            // next row.
            if (red2InvoiceIdMap.containsKey(tBillId)) {
                continue;
            }
            String tTable = billRelation.getString("ttable");
            if ("sim_red_confirm_bill".equals(tTable)) {
                DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                        String.join(",", "orderno", "uploadstatus", "confirmstatus", "number",
                                "govuuid", "salertaxno", "source", "uploaddate", "originalinvoicecode", "originalinvoiceno", "occupystatus","applicant","uploadbatchno"),
                        new QFilter("id", "=", tBillId).toArray());
                if (redConfirms.length == 0) {
                    continue;
                }
                for (DynamicObject redConfirm : redConfirms) {
                    // The red confirmation can be withdrawn when it is not uploaded ("0") or its
                    // confirm status is in voidedConfirmStatus. Upload status "2" replaces this
                    // with the helper's answer.
                    boolean isBack = "0".equals(redConfirm.getString("uploadstatus")) || RedConfirmStatusEnum.voidedConfirmStatus.contains(redConfirm.getString("confirmstatus"));
                    if ("2".equals(redConfirm.getString("uploadstatus"))) {
                        // 确认单提交成功,可能会被查询为已匹配或抵扣
                        isBack = RedConfirmBillHelper.isAllowDelFailRedComfrimBill(redConfirm.getPkValue());
                        if (!isBack) {
                            tipMessageList.add(String.format(ResManager.loadKDString("税局查询红字确认单状态为已录入，" +
                                            "请先更新红字确认单状态", "BillWithdrawImpl_7", "imc-sim-webapi", new Object[0])));
                            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
                            exceptionResult.setFailMessageList(tipMessageList);
                            return;
                        }
                    }
                    if (!isBack) {
                        // The first red confirmation that is not withdrawable ends the check, and
                        // its confirm status goes into the message.
                        tipMessageList.add(String.format(ResManager.loadKDString("红字确认单不满足回退条件,确认状态为%s", "BillWithdrawImpl_2", "imc-sim-webapi", new Object[0]),RedConfirmStatusEnum.getBillCodeByDesc(redConfirm.getString("confirmstatus"))));
                        exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
                        exceptionResult.setFailMessageList(tipMessageList);
                        return;
                    }
                    if (exceptionResult.getRedConfirms() == null) {
                        // The set is created on first use, so it stays null for bills without
                        // withdrawable red confirmations.
                        exceptionResult.setRedConfirms(new HashSet<>(redConfirms.length));
                    }
                    exceptionResult.getRedConfirms().add(redConfirm);
                    // 查找红字确认单关联的发票
                    DynamicObject waitInvoice = RedConfirmBillHelper.getInvoiceFromRedConfirm(redConfirm);
                    if (waitInvoice != null) {
                        red2InvoiceIdMap.put(tBillId, waitInvoice.getPkValue());
                        invoieIdSet.add(waitInvoice.getPkValue());
                    }
                }
            } else if ("sim_red_info".equals(tTable)) {
                DynamicObject[] redInfos =
                        BusinessDataServiceHelper.load("sim_red_info", String.join(",", "infocode", "org", "infosource"),
                                new QFilter("id", "=", tBillId).toArray());
                if (redInfos.length == 0) {
                    continue;
                }
                for (DynamicObject redInfo : redInfos) {
                    // 按组织和红字信息编号查询发票, 排除发票状态为6的
                    QFilter qFilter = new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org"))).
                            and("infocode","=",redInfo.getString("infocode"))
                            .and("invoicestatus","!=", "6");
                    DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", qFilter.toArray());
                    // 红字信息关联的发票存在时, 记录待回退的红字信息和发票
                    if (waitInvoice != null) {
                        if (exceptionResult.getRedInfos() == null) {
                            exceptionResult.setRedInfos(new HashSet<>(redInfos.length));
                        }
                        // A red info is collected only when a matching invoice exists, so red
                        // infos without one are neither reset nor checked.
                        exceptionResult.getRedInfos().add(redInfo);
                        red2InvoiceIdMap.put(tBillId, waitInvoice.getPkValue());
                        invoieIdSet.add(waitInvoice.getPkValue());
                    }
                }
            }
            else {
                // Any other target table is treated as holding a pending-invoice id directly.
                invoieIdSet.add(tBillId);
            }
        }
        // Only invoices of the bill's own organisation are loaded, so ids that belong elsewhere or
        // no longer exist drop out.
        QFilter invoiceFilter = new QFilter("orgid", "=", originalBill.getDynamicObject("orgid").getPkValue());
        invoiceFilter.and("id", "in", invoieIdSet);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                WaitInvoiceControl.checkAllEIssueField, invoiceFilter.toArray());
        if (invoices == null || invoices.length == 0) {
            // 若已被删,无后续删除操作
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            return;
        }
        int noneCount = 0;
        List<DynamicObject> failInvoices = new ArrayList<>(invoices.length);
        // The loop visits every invoice before deciding, so each unsupported invoice contributes
        // its own message. With three invoices, two unissued and one failed, noneCount ends at 2,
        // and the failed one is checked against issued invoices below.
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            if (!IssueStatusEnum.none.getCode().equals(issueStatus) && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                // 非未开票和开票失败提示
                String tipMessage = String.format(ResManager.loadKDString("流水号为%s发票开票状态不支持回撤，仅支持【未开票、开票失败】回撤", "BillWithdrawImpl_3", "imc-sim-webapi", new Object[0]), invoice.getString("orderno"));
                tipMessageList.add(tipMessage);
            }
            if (IssueStatusEnum.none.getCode().equals(issueStatus)) {
                // 未开票+1
                noneCount++;
            } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                // 开票失败, 加入待查询已开发票的列表中
                failInvoices.add(invoice);
            }
        }
        // Any invoice that is neither unissued nor failed fails the bill, even if the others are
        // fine.
        if (!CollectionUtils.isEmpty(tipMessageList)) {
            // 存在不支持回撤的开票状态
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(tipMessageList);
            return;
        }
        if (noneCount == invoices.length) {
            // 状态都是未开票,直接删除
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            // All loaded ids are kept for deletion, since none of them was ever issued.
            exceptionResult.setFailInvoiceIds(Arrays.stream(invoices).map(i -> i.getLong("id")).collect(Collectors.toList()));
            return;
        }
        // Only the failed invoices are checked for an issued invoice on record; each returned
        // entry becomes a blocking message. Only KDBizException is caught here; its message also
        // blocks the bill, and any other exception leaves this method.
        try {
            List<JSONObject> issuedInvoiceList =
                    new WaitInvoiceControl().getIssuedInvoiceList(failInvoices.toArray(new DynamicObject[0]));
            if (CollectionUtils.isEmpty(issuedInvoiceList)) {
                LOGGER.info("待开都没有开具成功");
            } else {
                // 查询到已开具信息，逐条记录
                for (JSONObject invoiceJson : issuedInvoiceList) {
                    String description = invoiceJson.getString("description");
                    if (StringUtils.isNotBlank(description)) {
                        tipMessageList.add(description);
                    } else {
                        tipMessageList.add(String.format(ResManager.loadKDString("发票流水号%1$s存在已开发票，发票代码%2$s，发票号码%3$s；", "BillWithdrawImpl_4", "imc-sim-webapi", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                    }
                }
            }
        } catch (KDBizException e) {
            LOGGER.error("getIssuedInvoiceList异常", e);
            tipMessageList.add(e.getMessage());
        }
        if (CollectionUtils.isEmpty(tipMessageList)) {
            // On success the ids of all loaded invoices, unissued and failed alike, are handed to
            // the delete phase.
            exceptionResult.setFailInvoiceIds(Arrays.stream(invoices).map(i -> i.getLong("id")).collect(Collectors.toList()));
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
        } else {
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(tipMessageList);
        }
    }
}
