/*
 * Carries the traffic between the bill center and front-end business systems; every call to such a
 * system goes through SendMsg2Erp.callBackMsg with a system code and one of four message names.
 * Pulling bills runs createRequestParam and then getExternalSystemData, which turns the reply into
 * BillVo objects and passes them to saveBillCenterData to create or overwrite
 * sim_isomerism_bill_data rows and their item entries. The QR-code and manual-status calls throw
 * KDBizException on a non-OK reply, while dealUpdateOpenInvoiceStatus only records the reply. Both
 * status calls write a row through BillCenterInvoiceLogService.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.SendMsg2Erp;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.model.billcenter.BillErrorVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心与前置业务系统的交互：拉取订单数据、获取小票二维码、回传开票结果与状态
 */
public class ExternalSystemDataHandler {

    private static final Log LOG = LogFactory.getLog(ExternalSystemDataHandler.class);

    /** 拉取订单 */
    private static final String MSG_GET_BILLS = "GET.BILLS";

    /** 获取小票二维码 */
    private static final String MSG_GET_QRCODE = "GET.QRCODE";

    /** 开票结果回传 */
    private static final String MSG_INVOICE_STATUS = "INVOICE.STATUS";

    /** 结果状态（手工）回传 */
    private static final String MSG_CALLBACK_STATUS = "CALLBACK.STATUS";

    /**
     * 扫码端的查询参数转为拉单请求：systemCode 取 sysSource，其余参数原样作为 paramContent
     */
    public static JSONObject createRequestParam(JSONObject param) {
        // The whole incoming object, sysSource included, is nested unchanged as paramContent.
        JSONObject requestParam = new JSONObject();
        requestParam.put("systemCode", param.getString("sysSource"));
        requestParam.put("paramContent", param);
        return requestParam;
    }

    /**
     * 按 systemCode 和 paramContent 从前置系统拉取订单，并存入账单中心数据（sim_isomerism_bill_data）；
     * 失败时返回一个带错误信息的 BillErrorVo
     */
    public static List<BillVo> getExternalSystemData(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        JSONObject paramContent = paramObject.getJSONObject("paramContent");
        // A missing paramContent is sent as an empty JSON object rather than as null.
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_GET_BILLS,
                paramContent == null ? new JSONObject() : paramContent);
        List<BillVo> bills = new ArrayList<>(8);
        // On failure the returned list holds one BillErrorVo with failNum 1 and nothing is saved;
        // that BillErrorVo can be added because it is a BillVo subtype.
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
            BillErrorVo errorVo = new BillErrorVo();
            errorVo.setFailNum(1);
            errorVo.setErrorMsg(String.format(ResManager.loadKDString("前置系统%1$s拉取订单失败：%2$s",
                    "ExternalSystemDataHandler_0", "imc-sim-webapi", new Object[0]), systemCode, response.getMessage()));
            bills.add(errorVo);
            return bills;
        }
        // An OK reply with empty data returns an empty list and saves nothing; otherwise the data
        // must be a JSON array of bill objects.
        if (StringUtils.isNotEmpty(response.getData())) {
            JSONArray array = JSON.parseArray(response.getData());
            for (int i = 0; i < array.size(); i++) {
                BillVo billVo = array.getJSONObject(i).toJavaObject(BillVo.class);
                // The system source is always set to the requesting system code, whatever the
                // reply itself contains.
                billVo.setSystemSource(systemCode);
                bills.add(billVo);
            }
            // Rows are written before the method returns, so the caller receives the list only
            // after the save.
            saveBillCenterData(systemCode, bills);
        }
        LOG.info(String.format("getExternalSystemData, systemCode:%s, size:%s", systemCode, bills.size()));
        return bills;
    }

    /**
     * 每张订单一条账单中心数据，明细存入 sim_isomerism_item_data；按系统编码和账单编号匹配已有数据，
     * 已有数据只在还能删除时（未开票、未下推）用新拉取的内容覆盖；组织取账单中心的组织映射
     */
    public static void saveBillCenterData(String systemCode, List<BillVo> bills) {
        BillCenterInvoiceCommonService billCenterService = new BillCenterInvoiceCommonService();
        List<DynamicObject> saveList = new ArrayList<>(bills.size());
        for (BillVo billVo : bills) {
            // Existing data is matched on system_code plus billno, so the same bill number coming
            // from two systems gives two rows.
            DynamicObject[] existing = billCenterService.getBillCenterData(
                    new QFilter("system_code", "=", systemCode).and(new QFilter("billno", "=", billVo.getBillNo())));
            // If several rows match, only the first is considered; an unmatched bill starts a new
            // object.
            DynamicObject bill = existing.length == 0 ? BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data") : existing[0];
            // 已下推（有下游开票申请单，与BillCreateServiceImpl的判断一致）的数据同样不更新
            if (StringUtils.equalsAny(bill.getString("invoice_status"), "1", "2", "7")
                    || StringUtils.equalsAny(bill.getString("pushstatus"), "0", "1", "2")
                    || existing.length > 0 && !BFTrackerServiceHelper.findTargetBills("sim_isomerism_bill_data",
                            new Long[]{bill.getLong("id")}).isEmpty()) {
                LOG.info(String.format("saveBillCenterData, billNo:%s 已开票或已下推，不更新", billVo.getBillNo()));
                // Skipped bills are left out of saveList, so none of the pulled data reaches them.
                continue;
            }
            bill.set("billno", billVo.getBillNo());
            bill.set("system_code", systemCode);
            bill.set("org_code", billVo.getOrgCode());
            // With an org code, the mapping must match both system and number; without one, the
            // first mapping of the system is taken, whatever its org.
            QFilter mappingFilter = new QFilter("system_code", "=", systemCode);
            if (StringUtils.isNotEmpty(billVo.getOrgCode())) {
                mappingFilter = mappingFilter.and(new QFilter("number", "=", billVo.getOrgCode()));
            }
            DynamicObject mapping = new BillCenterOrgMappingService().loadSingleTargetOrgMapping(mappingFilter);
            // If no mapping or no bdm_org row is found, org is cleared and org_code keeps the code
            // the front-end sent; a found org replaces org_code with its own number.
            DynamicObject org = mapping == null ? null
                    : BusinessDataServiceHelper.loadSingle(mapping.getLong("target_org_id"), "bdm_org");
            bill.set("org", org == null ? null : org.getLong("id"));
            if (org != null) {
                bill.set("org_code", org.getString("number"));
            }
            bill.set("invoicetype", billVo.getInvoiceType());
            bill.set("buyername", billVo.getBuyerName());
            bill.set("buyertaxno", billVo.getBuyerTaxpayerId());
            bill.set("buyeraddr", billVo.getBuyerAddressAndTel());
            bill.set("buyerbank", billVo.getBuyerBankAndAccount());
            bill.set("buyerphone", billVo.getBuyerRecipientPhone());
            bill.set("buyeremail", billVo.getBuyerRecipientMail());
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
            // Entries are cleared first, so an overwritten row keeps only the newly pulled items.
            items.clear();
            BigDecimal itemsAmount = BigDecimal.ZERO;
            for (BillDetailVo detail : billVo.getBillDetail() == null ? new ArrayList<BillDetailVo>(0) : billVo.getBillDetail()) {
                // For example, amount 100, tax 13, flag 0 and no tax-inclusive amount give 113; if
                // the row carries an includeTaxAmount of 113, that value is used as it is.
                BigDecimal amount = detail.getIncludeTaxAmount() != null ? detail.getIncludeTaxAmount() : detail.getAmount();
                // 不含税的订单金额加上税额，账单中心金额均为含税金额
                if (detail.getIncludeTaxAmount() == null && billVo.getIncludeTaxFlag() == 0 && amount != null
                        && detail.getTaxAmount() != null) {
                    amount = amount.add(detail.getTaxAmount());
                }
                DynamicObject item = items.addNew();
                item.set("product_code", detail.getGoodsCode());
                item.set("product_name", detail.getGoodsName());
                item.set("specification", detail.getSpecification());
                item.set("product_unit", detail.getUnits());
                item.set("total_amount", amount);
                // Every new row starts with invoicable_switch 1 and rowpushstatus -1.
                item.set("invoicable_switch", "1");
                item.set("rowpushstatus", "-1");
                // A null row amount counts as zero in the sum but is stored as null on the row.
                itemsAmount = itemsAmount.add(amount == null ? BigDecimal.ZERO : amount);
            }
            // The bill's own tax-inclusive total wins, otherwise the row sum is used: rows of 113
            // and 50 give 163. This total also seeds the invoicable and remain amounts.
            BigDecimal totalAmount = billVo.getIncludeTaxAmount() != null ? billVo.getIncludeTaxAmount() : itemsAmount;
            bill.set("total_amount", totalAmount);
            bill.set("invoicable_amount", totalAmount);
            bill.set("remain_amount", totalAmount);
            // Invoiced and pushed amounts restart at zero, and the statuses are reset to 0 and -1,
            // for every row that passed the check above.
            bill.set("invoice_amount", BigDecimal.ZERO);
            bill.set("pushamount", BigDecimal.ZERO);
            bill.set("invoice_status", "0");
            bill.set("pushstatus", "-1");
            saveList.add(bill);
        }
        // One save call covers all collected rows; if every bill was skipped, it is called with an
        // empty array.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * 向前置系统获取订单的小票二维码内容，失败抛出 KDBizException
     */
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        // The whole paramObject is sent as the request body, systemCode and billNo included.
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_GET_QRCODE, paramObject);
        // Both a non-OK code and an OK reply with empty data count as failure.
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode()) || StringUtils.isEmpty(response.getData())) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取订单%1$s的小票码失败：%2$s",
                    "ExternalSystemDataHandler_1", "imc-sim-webapi", new Object[0]),
                    paramObject.getString("billNo"), response.getMessage()));
        }
        // The data must be a JSON object; a missing qrCode key returns null instead of throwing.
        return JSON.parseObject(response.getData()).getString("qrCode");
    }

    /**
     * 手工把日志中的请求参数再次回传给前置系统，失败抛出 KDBizException
     */
    public static void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        // innerParam must be JSON object text; it is parsed and sent as the body.
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_CALLBACK_STATUS,
                JSON.parseObject(paramObject.getString("innerParam")));
        // The log row is written before the result check, so failed pushes are recorded too, with
        // the serialized response as the outer parameter.
        new BillCenterInvoiceLogService().dealSaveInterfaceLogDataByType(systemCode, paramObject.getString("opType"),
                paramObject.getString("billNo"), paramObject.getString("innerParam"), JSON.toJSONString(response));
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("回传订单%1$s的状态失败：%2$s",
                    "ExternalSystemDataHandler_2", "imc-sim-webapi", new Object[0]),
                    paramObject.getString("billNo"), response.getMessage()));
        }
    }

    /**
     * 把发票的开具（回填）结果回传给发票来源的前置系统，并记一条结果回传日志
     */
    public void dealUpdateOpenInvoiceStatus(DynamicObject invoice, InvoiceVo invoiceVo) {
        String systemCode = invoice.getString("systemsource");
        // The request is serialized before sending, so the log holds exactly the object passed on.
        String innerParam = JSON.toJSONString(invoiceVo);
        // A non-OK reply raises no exception here; the outcome shows only in the log row and the
        // info line.
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_INVOICE_STATUS, invoiceVo);
        // The operation type stored is the getBillStatus value of
        // BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.
        new BillCenterInvoiceLogService().dealSaveInterfaceLogDataByType(systemCode,
                BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus(), invoiceVo.getBillNo(), innerParam,
                JSON.toJSONString(response));
        LOG.info(String.format("dealUpdateOpenInvoiceStatus, systemCode:%s, billNo:%s, code:%s", systemCode,
                invoiceVo.getBillNo(), response.getCode()));
    }
}
