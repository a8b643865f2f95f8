/*
 * Handles an open-API request from an external platform to invoice bill-center records, given as
 * JSON with bill numbers, a source system, contact details and an invoice type. processer
 * validates the payload, loads the matching bill-center records and rejects duplicates or, for
 * Opera-mapped systems, records whose amounts disagree. It then sorts each record by whether BOTP
 * tracking shows a target bill. Records with no target get their invoice data updated and are
 * pushed through "pushandsave" into invoice application bills, which are then issued or sent to an
 * external approval workflow. Records that already have targets are rejected as finished, pushed
 * again for qualifying rows, or have their unissued invoices resubmitted.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * <h2> 描述: 外部平台单据开票申请接口 </h2>
 */
public class BillCreateServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(BillCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {

        // A null request and a blank data string give the same "empty" failure, so the JSON parse
        // below never sees blank input.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager
                .loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // Keys read from this object here and in the helpers are billNos, sysSource,
        // buyerRecipientPhone, buyerRecipientMail, invoiceType, buyerBankAndAccount, userId and
        // rejectId.
        JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
        LOG.info("单据开票请求参数:{}", paramObject);

        JSONArray billNos = paramObject.getJSONArray("billNos");
        if (billNos == null || billNos.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager
                .loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Each element is read with getString, so numeric bill numbers become strings for the "in"
        // filter; duplicate numbers are kept as given.
        List<String> billList = new ArrayList<>(billNos.size());
        for (int i = 0; i < billNos.size(); i++) {
            billList.add(billNos.getString(i));
        }

        String systemCode = paramObject.getString("sysSource");
        LOG.info("系统编码:{}, 订单号列表:{}", systemCode, billList.toArray());

        String buyerRecipientPhone = paramObject.getString("buyerRecipientPhone");
        String buyerRecipientMail = paramObject.getString("buyerRecipientMail");
        LOG.info("buyerRecipientPhone:{}, buyerRecipientMail:{}", buyerRecipientPhone, buyerRecipientMail);
        // At least one delivery channel is required; StringUtils.isEmpty only rejects null or zero
        // length, so a value of spaces passes this check.
        if (StringUtils.isEmpty(buyerRecipientPhone) && StringUtils.isEmpty(buyerRecipientMail)) {
            String errorMsg = ResManager.loadKDString("邮箱和短信必须填写其中一项!", "BillCreateServiceImpl_1", "imc-sim-webapi", new Object[0]);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        // 根据传入的订单列表编号从账单中心去获取对应的数据集合
        QFilter qFilter = new QFilter("billno", "in", billList);
        // When sysSource is empty, or its mapping config is "NULL", no system filter is added and
        // bills with the given numbers from any system can match.
        QFilter qFilter2 = getSystemCodeQFilter(systemCode);
        if (qFilter2 != null) {
            qFilter = qFilter.and(qFilter2);
        }

        DynamicObject[] dynamicObjects = billCenterInvoiceCommonService.getBillCenterData(qFilter);
        if (dynamicObjects.length < 1) {
            String errorMsg = ResManager
                .loadKDString("未匹配到相关的账单中心数据！", "BillCreateServiceImpl_2", "imc-sim-webapi", new Object[0]);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        // 校验传入的账单数据中是否存在相同的 系统编码+订单号的组合
        String errorMsg = dealCheckBillCenterDataMethod(dynamicObjects);
        if (StringUtils.isNotEmpty(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        // 校验传入的数据是否存在异常情况
        errorMsg = dealCheckBillCenterDataIsException(dynamicObjects);
        if (StringUtils.isNotEmpty(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        // 判断从账单中心获取到的数据是否存在未下推的情况
        ArrayList<DynamicObject> unPushBillList = new ArrayList<>();
        // Map.putAll replaces the id set under a key that is already present, so for each target
        // entity only the ids from the last pushed record that reports it are kept.
        Map<String, HashSet<Long>> hasPushTargetBillMap = new HashMap<>();
        // Collects invoice_status only from records that already have targets;
        // dealCheckBillCenterDataAllInvoiced reads it later.
        Set<String> invoicedStatusSet = new HashSet<>();
        for (DynamicObject billCenterObject : dynamicObjects) {
            long billCenterId = billCenterObject.getLong("id");
            String invoiceStatus = billCenterObject.getString("invoice_status");
            // Queried with a single id so that each record is classified on its own tracking
            // links.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
                .findTargetBills("sim_isomerism_bill_data", new Long[] {billCenterId});
            if (targetBills.isEmpty()) {
                unPushBillList.add(billCenterObject);
            } else {
                hasPushTargetBillMap.putAll(targetBills);
                invoicedStatusSet.add(invoiceStatus);
            }
        }

        // The steps run in this order: update items, resolve the actual invoice type, check
        // special-invoice bank data, write the invoice data into the bill center, and push only
        // when no record has a target yet. In a mixed batch these records get their data updated
        // but are not pushed here; the pushed-record branch below decides what is pushed.
        if (!unPushBillList.isEmpty()) {
            LOG.info("BillCreateServiceImpl 账单中心未下推:{}", unPushBillList.size());
            // 普票时更新账单明细的开票信息
            dealUpdateBillItemOpenInvoiceMethod(unPushBillList.toArray(new DynamicObject[0]), paramObject);

            // 解析获取实际需要开具的票种类型
            String actual_invoiceType = warpInvoiceType(paramObject);
            LOG.info("BillCreateServiceImpl, actual_invoiceType:{}", actual_invoiceType);

            // 校验是否选择专票的情况下，校验收票方的银行账号和开户行是否存在
            boolean flag = dealCheckPaperSpecialInvoiceData(actual_invoiceType, paramObject);
            // True means that a paper or electronic special invoice was resolved but the bank name
            // or account is missing or "NULL".
            if (flag) {
                String tipMsg = ResManager.loadKDString("开具纸质或电子专票时，银行账号、地址信息必填！", "BillCreateServiceImpl_3",
                    "imc-sim-webapi", new Object[0]);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), tipMsg);
            }

            // 更新账单中心的账单开票信息
            billCenterInvoiceCommonService.dealUpdateBillInvoiceDataMethod(unPushBillList.toArray(new DynamicObject[0]),
                paramObject, actual_invoiceType);

            // Only when every loaded record lacks a target does the request end here with the push
            // result.
            if (hasPushTargetBillMap.isEmpty()) {
                return dealPushOpenInvoiceMethod(unPushBillList.toArray(new DynamicObject[0]), paramObject,
                    actual_invoiceType);
            }
        }

        // Becomes true only when records with targets exist, they are not rejected as finished,
        // and no record qualifies for a partial push.
        boolean hasPushUnOpened = false;
        // 判断从账单中心获取到的数据是否存在已下推的情况
        if (!hasPushTargetBillMap.isEmpty()) {
            LOG.info("BillCreateServiceImpl 账单中心已下推:{}", hasPushTargetBillMap.size());
            // 校验是否存在已下推的数据的全部开票情况
            boolean allInvoiced = dealCheckBillCenterDataAllInvoiced(invoicedStatusSet);

            // 判断开票申请单的票据是否全部已经开具完毕
            boolean flag = dealCheckApplyBillIsFinishMethod(hasPushTargetBillMap);
            LOG.info("BillCreateServiceImpl, allInvoiced:{}, flag:{}", allInvoiced, flag);
            // Rejects only when no pushed record has invoice_status "2" and at least one linked
            // application bill has validstate "2"; if either condition fails, the request
            // continues.
            if (allInvoiced && flag) {
                String tipMsg = ResManager.loadKDString("当前账单数据关联的开票申请单已经完成开票，请勿重新提交开票！", "BillCreateServiceImpl_9",
                    "imc-sim-webapi", new Object[0]);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), tipMsg);
            }

            // 否则判断全部数据中是否存在部分开票的情况
            List<DynamicObject> partInvoicedList = dealCheckBillCenterDataPartInvoiced(dynamicObjects);
            LOG.info("BillCreateServiceImpl 账单中心部分下推的订单列表集合:{}", partInvoicedList.size());
            if (partInvoicedList != null && partInvoicedList.size() > 0) {
                // 普票时更新账单明细的开票信息
                dealUpdateBillItemOpenInvoiceMethod(partInvoicedList.toArray(new DynamicObject[0]), paramObject);

                // 解析获取实际需要开具的票种类型
                String actual_invoiceType = warpInvoiceType(paramObject);

                // 下推正式开票申请单数据
                return dealPushOpenInvoiceMethod(partInvoicedList.toArray(new DynamicObject[0]), paramObject, actual_invoiceType);

            } else {
                hasPushUnOpened = true;
            }

        }

        LOG.info("BillCreateServiceImpl, hasPushUnOpened:{}", hasPushUnOpened);
        // 已下推但未开具：没有关联发票则开具一份，否则将未开具的发票重新提交开具
        if (hasPushUnOpened) {
            // The ids come from the merged tracking map, keyed by the application bill entity.
            HashSet<Long> hashSet = hasPushTargetBillMap.get("sim_original_bill");
            ArrayList<Long> billDds = new ArrayList<>(hashSet);
            DynamicObject[] originalBillList = BusinessDataServiceHelper
                .load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            List<Object> commonBillIds = new ArrayList<>(originalBillList.length);
            for (DynamicObject dynamicObject : originalBillList) {
                commonBillIds.add(dynamicObject.getPkValue());
            }
            // Relations are matched on the application bill id in sbillid, and tbillid gives the
            // related invoice ids.
            DynamicObjectCollection relations =
                QueryServiceHelper.query("sim_bill_inv_relation", String.join(",", "tbillid", "ttable", "tbillno"),
                    OrgHelper.getIdFilter(commonBillIds, "sbillid").toArray());
            // Without any relation, the application bills are issued from scratch using the same
            // call and arguments as the workflow-off path in dealOpenApprovalWorkFlowMethod.
            if (relations.isEmpty()) {
                IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, true, true, "IMAC");
            } else {
                // 查询发票进行发票开具
                DynamicObject[] invoiceDynamicArray = BusinessDataServiceHelper.load(
                    relations.stream().map(r -> r.get("tbillid")).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                List<DynamicObject> unIssueList = new ArrayList<>();
                for (DynamicObject dynamicObject : invoiceDynamicArray) {
                    // Only invoices without an invoice number are resubmitted; those that already
                    // have a number are left alone, and the list may be empty.
                    if (StringUtils.isEmpty(dynamicObject.getString("invoiceno"))) {
                        unIssueList.add(dynamicObject);
                    }
                }
                IssueInvoiceMqHelper.submitInvoice2MQ(unIssueList.toArray(new DynamicObject[] {}));
            }
        }
        // Success is also returned when no record needed work, for example when every related
        // invoice already has a number.
        return ResponseVo.success(
            ResManager.loadKDString("提交成功", "BillCreateServiceImpl_4", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Resolves the system filter, with the config mapping checked first. For example, config "A,B"
     * gives system_code in [A, B], and config "NULL" gives no filter. With no config, "PW" (any
     * case) gives the five listed system codes, and any other code gives an equality filter.
     */
    private QFilter getSystemCodeQFilter(String sysSource) {

        if (!StringUtils.isEmpty(sysSource)) {
            String config = ImcConfigUtil.getValue("sim_billsysource_mapping", sysSource);
            if ("NULL".equals(config)) {
                return null;
            }

            if (!StringUtils.isEmpty(config)) {
                String[] array = config.split(",");
                return new QFilter("system_code", "in", array);
            } else if ("PW".equalsIgnoreCase(sysSource)) {
                return new QFilter("system_code", "in", new String[] {BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(),
                    BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(), BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode(),
                    BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode(), BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode()});
            } else {
                return new QFilter("system_code", "=", sysSource);
            }
        }
        return null;
    }

    /**
     * Deletes the bill log whose id equals rejectId and whose operate_type is the approval-result
     * type; it does nothing when userId or rejectId is missing. A non-numeric rejectId makes
     * Long.valueOf throw, and dealPushOpenInvoiceMethod catches that after the push has already
     * been saved.
     */
    private void dealClearBillCenterRejectMethod(JSONObject paramObject) {
        String wxOpenId = paramObject.getString("userId");
        String rejectId = paramObject.getString("rejectId");
        LOG.info("dealClearBillCenterRejectMethod, wxOpenId:{}, rejectId:{}", wxOpenId, rejectId);
        if (StringUtils.isEmpty(wxOpenId) || StringUtils.isEmpty(rejectId)) {
            return;
        }
        String opType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(rejectId)).and("operate_type", "=", opType);

        // Only the id column is loaded, because the records are needed just to collect ids for the
        // delete below.
        DynamicObject[] billLogArray =
            BusinessDataServiceHelper.load("sim_bill_log", "id", qFilter.toArray());
        if (billLogArray == null || billLogArray.length == 0) {
            LOG.error("未加载到相关的驳回记录数据。");
            return;
        }
        List<Long> billLogIdList = new ArrayList<>(billLogArray.length);
        for (DynamicObject billLogObject : billLogArray) {
            billLogIdList.add(Long.valueOf(billLogObject.getLong("id")));
        }

        LOG.info("dealClearBillCenterRejectMethod, billLogIdList大小:{}", billLogIdList.size());
        // The filter is on id equality, so this list holds at most the single matched log before
        // the delete.
        QFilter billLogFilter = new QFilter("id", "in", billLogIdList);
        DeleteServiceHelper.delete("sim_bill_log", billLogFilter.toArray());
        LOG.info("dealClearBillCenterRejectMethod, 清理驳回数据成功！");
    }

    /**
     * 校验当前的账单中心数据中的下推状态是否部分下推
     *
     * @param dynamicObjects {@link DynamicObject[]}
     * @return {@link List}< {@link DynamicObject}>
     */
    private List<DynamicObject> dealCheckBillCenterDataPartInvoiced(DynamicObject[] dynamicObjects) {
        // A record is selected when its invoice_status is "2", its pushstatus is "0" or "-1", and
        // at least one item row has invoicable_switch "1" with rowpushstatus "-1". The first such
        // row is enough, and the scan of that record's items stops there. Records that match none
        // of these return nothing, so the result can be empty but is never null.
        List<DynamicObject> partInvoicedList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject billCenterObject : dynamicObjects) {
            boolean isExist = false;
            String billNo = billCenterObject.getString("billno");
            String invoiceStatus = billCenterObject.getString("invoice_status");
            String pushStatus = billCenterObject.getString("pushstatus");
            LOG.info("dealCheckBillCenterDataPartInvoiced, billNo:{}, invoiceStatus:{}, pushStatus:{}", billNo, invoiceStatus,
                pushStatus);
            if ("2".equals(invoiceStatus) && ("0".equals(pushStatus) || "-1".equals(pushStatus))) {
                DynamicObjectCollection itemObjectCollection =
                    billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
                for (DynamicObject itemObject : itemObjectCollection) {
                    String rowpushstatus = itemObject.getString("rowpushstatus");
                    String invoicable_switch = itemObject.getString("invoicable_switch");
                    LOG.info("dealCheckBillCenterDataPartInvoiced, rowpushstatus:{}, invoicable_switch:{}", rowpushstatus,
                        invoicable_switch);
                    if ("1".equals(invoicable_switch) && "-1".equals(rowpushstatus)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                partInvoicedList.add(billCenterObject);
            }
        }
        return partInvoicedList;
    }

    /**
     * 校验账单中心数据是否已经全部开具
     *
     * @param invoicedStatusSet {@link Set< String>}
     * @return boolean
     */
    private boolean dealCheckBillCenterDataAllInvoiced(Set<String> invoicedStatusSet) {

        // An empty set throws instead of returning true. In processer every pushed record adds its
        // status, so the set is not empty when this is called there.
        if (invoicedStatusSet.isEmpty()) {
            String tipMsg = ResManager.loadKDString("当前账单中心的开票状态为空！", "BillCreateServiceImpl_13", "imc-sim-webapi",
                new Object[0]);
            throw new KDBizException(tipMsg);
        }
        // Returns true only when no status equals "2". For example, {"1","3"} gives true and
        // {"1","2"} gives false; a null status counts as not "2".
        for (String invoiceStatus : invoicedStatusSet) {
            if ("2".equals(invoiceStatus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keyed on the raw request code, not the resolved type, so only a request invoiceType of "02"
     * updates the items.
     */
    private void dealUpdateBillItemOpenInvoiceMethod(DynamicObject[] billDataCollection, JSONObject paramObject) {
        String invoiceType = paramObject.getString("invoiceType");
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 仅普票时更新账单明细
        if ("02".equals(invoiceType)) {
            billCenterInvoiceCommonService.dealUpdateBillItemOpenInvoiceMethod(billDataCollection);
        }
    }

    /**
     * 判断已下推数据对应的开票申请单是否存在有效状态为已开具的情况
     */
    private boolean dealCheckApplyBillIsFinishMethod(Map<String, HashSet<Long>> hasPushTargetBillMap) {
        // Returns true at the first application bill with validstate "2". Each bill is loaded
        // again by primary key, and any bill that no longer loads is skipped.
        HashSet<Long> hashSet = hasPushTargetBillMap.get("sim_original_bill");
        ArrayList<Long> billDds = new ArrayList<>(hashSet);
        DynamicObject[] originalBillList = BusinessDataServiceHelper
            .load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject dynamicObject : originalBillList) {
            Object pkId = dynamicObject.getPkValue();
            DynamicObject originalBill =
                BusinessDataServiceHelper.loadSingle(pkId, "sim_original_bill");
            if (originalBill == null) {
                continue;
            }
            String billNo = originalBill.getString("billno");
            String validState = originalBill.getString("validstate");
            LOG.info("dealCheckApplyBillIsFinishMethod, billNo:{}, validState:{}, pkId:{}", billNo, validState, pkId);
            if ("2".equals(validState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only records whose system_code maps to Opera are checked. The item-versus-payment check runs
     * before the folio comparison, and the first failing record's message is returned; null
     * entries are skipped.
     */
    private String dealCheckBillCenterDataIsException(DynamicObject[] dynamicObjects) {

        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();

        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject == null) {
                continue;
            }
            String systemCode = dynamicObject.getString("system_code");
            boolean isOpera = billCenterOrgMappingService.dealCheckSystemCodeIsOpera(systemCode);
            if (isOpera) {
                String billNo = dynamicObject.getString("billno");
                boolean flag = operaCommonLogicService.dealCheckItemPaymentAmountMethod(dynamicObject);
                if (!flag) {
                    String tipMsg = String.format(
                        ResManager.loadKDString("当前订单编号:%1$s，对应的消费项总金额与支付项总金额不相等，不支持自助开票，请联系客服手工开票！",
                            "BillCreateServiceImpl_5", "imc-sim-webapi", new Object[0]),
                        billNo);
                    return tipMsg;
                }
                boolean isEqualFlag = operaCommonLogicService.dealComparedAmountIsEqualMethod(dynamicObject);
                if (!isEqualFlag) {
                    String tipMsg = String.format(
                        ResManager.loadKDString("当前订单编号:%1$s，中FOLIO_NO内明细项总额和支付项总额不等，不支持自助开票，请手工处理开票！",
                            "BillCreateServiceImpl_6", "imc-sim-webapi", new Object[0]),
                        billNo);
                    return tipMsg;
                }
            }
        }
        return null;
    }

    /**
     * Returns true when data is incomplete. Non-special types always return false. For special
     * types: "Bank,123" gives false; "Bank" gives true; "NULL,123" gives true; ",123" splits into
     * ["","123"] and gives true.
     */
    private boolean dealCheckPaperSpecialInvoiceData(String invoiceType, JSONObject paramObject) {

        if (StringUtils.isNotEmpty(invoiceType) && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
            || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType))) {
            String buyerBankAndAccount = paramObject.getString("buyerBankAndAccount");
            LOG.info("dealCheckPaperSpecialInvoiceData, invoiceType:{}, buyerBankAndAccount:{}", invoiceType,
                buyerBankAndAccount);
            if (StringUtils.isEmpty(buyerBankAndAccount)) {
                return true;
            }
            String[] bankAndAccountArray = buyerBankAndAccount.split(",");
            if (bankAndAccountArray == null || bankAndAccountArray.length == 0) {
                return true;
            }
            // String.split drops trailing empty strings, so "Bank," also yields one element and is
            // treated as incomplete.
            if (bankAndAccountArray.length == 1) {
                return true;
            }

            String buyerbank = bankAndAccountArray[0];
            String buyerbankacc = bankAndAccountArray[1];

            if (StringUtils.isEmpty(buyerbank) || "NULL".equals(buyerbank) || StringUtils.isEmpty(buyerbankacc)
                || "NULL".equals(buyerbankacc)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts records per system_code-billno key and reports the first key whose count is over 1,
     * using the text after the first "-" as the bill number. For example, two records both keyed
     * "X-001" give a count of 2 and an error naming 001.
     */
    private String dealCheckBillCenterDataMethod(DynamicObject[] dynamicObjects) {
        Map<String, Integer> billCenterMap = new HashMap<>(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {
            String systemCode = dynamicObject.getString("system_code");
            String billNo = dynamicObject.getString("billno");
            LOG.info("dealCheckBillCenterDataMethod, systemCode:{}, billNo:{}", systemCode, billNo);
            String key = systemCode + "-" + billNo;
            if (billCenterMap.containsKey(key)) {
                Integer num = billCenterMap.get(key);
                billCenterMap.put(key, num + 1);
            } else {
                billCenterMap.put(key, 1);
            }
        }
        LOG.info("dealCheckBillCenterDataMethod, billCenterMap大小:{}", billCenterMap.size());
        for (Map.Entry<String, Integer> entryObject : billCenterMap.entrySet()) {
            String key = entryObject.getKey();
            Integer num = entryObject.getValue();
            if (num != null && num > 1) {
                String billNo = key.split("-", 2)[1];
                String errorMsg = String.format(ResManager.loadKDString("当前订单号:%1$s，在账单中心出现多笔相同的数据，不能够提交开票申请！",
                    "BillCreateServiceImpl_7", "imc-sim-webapi", new Object[0]), billNo);
                return errorMsg;
            }
        }
        return null;
    }

    /**
     * Maps request codes "01" and "02" to a concrete type through the SCII_INVOICE_TYPE config.
     * With config "1" they map to the paper types, with "2" to the electronic types, and otherwise
     * to the ALL_E types. For example, "02" with config "2" becomes the electrical normal code.
     * Any other code is returned unchanged if it has a base code, otherwise an exception is
     * thrown.
     */
    private String warpInvoiceType(JSONObject paramObject) {
        String invoiceType = paramObject.getString("invoiceType");
        String value = ImcConfigUtil.getValue(CacheKeyEnum.SCII_INVOICE_TYPE);
        if ("01".equals(invoiceType)) {
            if ("1".equals(value)) {
                invoiceType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            } else if ("2".equals(value)) {
                invoiceType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            } else {
                // 默认都开具全电专票类型
                invoiceType = InvoiceType.ALL_E_SPECIAL.getTypeCode();
            }
        } else if ("02".equals(invoiceType)) {
            if ("1".equals(value)) {
                invoiceType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            } else if ("2".equals(value)) {
                invoiceType = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            } else {
                invoiceType = InvoiceType.ALL_E_NORMAL.getTypeCode();
            }
        } else if (StringUtils.isNotEmpty(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType))) {
            return invoiceType;
        } else {
            String errorMsg = ResManager.loadKDString("不合法的票种类型！", "BillCreateServiceImpl_10", "imc-sim-webapi", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        return invoiceType;
    }

    /**
     * Any exception inside, including a KDBizException from the workflow step or from clearing the
     * reject record, becomes a failure result wrapping its message. By then the push and save may
     * already have been committed.
     */
    private ApiResult dealPushOpenInvoiceMethod(DynamicObject[] dynamicObjects, JSONObject paramObject, String actual_invoiceType) {

        try {
            String invoiceType = paramObject.getString("invoiceType");
            LOG.info("dealPushOpenInvoiceMethod, 小程序invoiceType:{}, actual_invoiceType:{}", invoiceType, actual_invoiceType);
            OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave",
                "sim_isomerism_bill_data", dynamicObjects, null);
            if (!operationResult.isSuccess()) {

                // Only the first error or validation message is reported. It is split on the
                // full-width colon and element 1 is kept, so "A：B：C" yields "B".
                String message = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
                String errorMsg = null;
                if (StringUtils.isNotEmpty(message) && message.contains("：")) {
                    errorMsg = message.split("：")[1];
                } else {
                    errorMsg = message;
                }
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            // The success ids are cast to Long, so the pushed entity's primary keys must be Long
            // values for the tracking lookup.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Long[] longs = new Long[successPkIds.size()];
            for (int i = 0; i < longs.length; i++) {
                longs[i] = (Long)successPkIds.get(i);
            }
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
                .findTargetBills("sim_isomerism_bill_data", longs);
            HashSet<Long> hashSet = targetBills.get("sim_original_bill");
            ArrayList<Long> billDds = new ArrayList<>(hashSet);
            DynamicObject[] originalBillList = BusinessDataServiceHelper
                .load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // 普票时将实际票种写回开票申请单
            if ("02".equals(invoiceType)) {
                for (DynamicObject dynamicObject : originalBillList) {
                    dynamicObject.set("invoicetype", actual_invoiceType);
                }
                ImcSaveServiceHelper.update(originalBillList);
            }
            // The workflow runs before the reject log is cleared, so a workflow failure leaves
            // that log in place.
            dealOpenApprovalWorkFlowMethod(originalBillList);

            dealClearBillCenterRejectMethod(paramObject);
        } catch (Exception e) {
            LOG.error("dealPushOpenInvoiceMethod error", e);
            String errorMsg = e.getMessage();
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager
                .loadKDString("下推开票申请单失败，错误内容:%1$s", "BillCreateServiceImpl_8", "imc-sim-webapi", new Object[0]), errorMsg));
        }
        return ResponseVo.success(
            ResManager.loadKDString("提交成功", "BillCreateServiceImpl_4", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Any switch value other than "Y", blank included, issues the bills directly. With "Y", the
     * bills are saved with validstate "0" and handed to the configured ExternalApprovalService
     * implementation.
     */
    private void dealOpenApprovalWorkFlowMethod(DynamicObject[] originalBillList) {

        String approval_switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(),
            CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());

        if (StringUtils.isBlank(approval_switch_cfg)) {
            // 不需要开启工作流程
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, true, true, "IMAC");

        } else if ("Y".equals(approval_switch_cfg)) {
            // 需要开启工作流程
            // 修改单据从开票中转为待审批
            List<String> oldStates = new ArrayList<>(originalBillList.length);
            for (DynamicObject originalBillObject : originalBillList) {
                // validstate "0" is saved before the external class is resolved. It stays saved if
                // no class is configured, and is set back if that class cannot be loaded or fails.
                oldStates.add(originalBillObject.getString("validstate"));
                originalBillObject.set("validstate", "0");
            }
            ImcSaveServiceHelper.update(originalBillList);

            // 然后调用外部的实现
            String sub_work_flow_class = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigType(),
                CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigKey());
            if (StringUtils.isBlank(sub_work_flow_class)) {
                String errorMsg = ResManager.loadKDString("开启工作流失败，原因是：未配置相关的实现子类！", "BillCreateServiceImpl_11",
                    "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            try {
                // The cast is unchecked, so a configured class of another type does not fail here;
                // it fails with ClassCastException when the new instance is assigned below.
                Class<ExternalApprovalService> clazz =
                    (Class<ExternalApprovalService>)Class.forName(sub_work_flow_class);
                // The configured class needs a public no-arg constructor. A failure while
                // loading or creating it gives the "no matching class" message; a failure while
                // running it reports its own message.
                ExternalApprovalService externalApprovalService = clazz.newInstance();
                externalApprovalService.dealOpenApprovalWorkFlowMethod(new JSONObject(), originalBillList);
                LOG.info("dealOpenApprovalWorkFlowMethod, 开启流程成功！");
            } catch (Exception e) {
                LOG.error("dealOpenApprovalWorkFlowMethod error", e);
                // Restores the states by index, which relies on oldStates having been filled in
                // the same array order.
                for (int i = 0; i < originalBillList.length; i++) {
                    originalBillList[i].set("validstate", oldStates.get(i));
                }
                ImcSaveServiceHelper.update(originalBillList);
                if (!(e instanceof ReflectiveOperationException) && !(e instanceof ClassCastException)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("开启工作流失败，原因是：%1$s",
                        "BillCreateServiceImpl_17", "imc-sim-webapi", new Object[0]), e.getMessage()));
                }
                String errorMsg = ResManager.loadKDString("开启工作流失败，原因是：未匹配到相关的实现子类！", "BillCreateServiceImpl_12",
                    "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        } else {
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, true, true, "IMAC");
        }
    }

}
