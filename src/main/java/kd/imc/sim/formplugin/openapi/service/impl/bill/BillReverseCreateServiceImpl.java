/*
 * Creates a reverse bill for an issued invoice on request from a business system, either red-flush
 * (type "B") or cancellation (type "C"). After the type check, the inherited checkInvoiceNoExsit
 * yields the invoice and the ids of its source bills. checkCreateReverseBill then validates the
 * invoice against the request and fills defaults into the request item. The first source bill and
 * the invoice feed WorkbenchReverseHelper.createReverseBill, and the request item is overlaid. One
 * transaction then saves the bill, marks the invoice occupied and links every source bill to the
 * new bill with relation type "0".
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.vo.BillReverseCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractBillReverseServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 创建逆向业务单据的请求信息
 *
 */
public class BillReverseCreateServiceImpl extends AbstractBillReverseServiceImpl {
    private static final Log log = LogFactory.getLog(BillReverseCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillReverseCreateRequestVo reverseBillRequest = JSONObject.parseObject(requestVo.getData(), BillReverseCreateRequestVo.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建逆向单据传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // Only "B" and "C" pass; a null or any other type is rejected before any lookup.
        if (!("B".equals(reverseBillRequest.getType()) || "C".equals(reverseBillRequest.getType()))) {
            throw new MsgException(ResManager.loadKDString("逆向单类型错误", "BillReverseCreateServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }
        //1. 校验数据存在
        Pair<DynamicObject, Object[]> invoiceRelationPair = checkInvoiceNoExsit(reverseBillRequest, true);
        DynamicObject invoice = invoiceRelationPair.getKey();
        Object[] billIds = invoiceRelationPair.getValue();
        //2. 校验是否能够红冲或者作废
        checkCreateReverseBill(reverseBillRequest, invoice);
        //3. 创建逆向单
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        DynamicObject reverseBill = WorkbenchReverseHelper.createReverseBill(bills[0],
                invoice,
                "B".equals(reverseBillRequest.getType()) ? "bill_red" : "bill_invalid");

        //4. 逆向单的自定义信息
        BillReverseCreateRequestItemVo reverseBillRequestItemVo = reverseBillRequest.getReverseBill();
        JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(reverseBillRequestItemVo));
        WorkbenchReverseHelper.overrideJson2Dynamic(json, reverseBill, false);

        //5. 设置单据编号
        if (StringUtils.isNotBlank(reverseBillRequest.getReverseBill().getReverseBillNo())) {
            reverseBill.set("billno", reverseBillRequest.getReverseBill().getReverseBillNo());
        }
        // Set after the overlay so the request cannot change the bill source.
        reverseBill.set("billsource", "2");
        //6. 保存
        try (TXHandle tx = TX.required()) {
            try {
                // Saved through the platform's "save" operation on sim_original_bill; a failed
                // result returns its messages and skips the invoice and relation updates.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_original_bill", new DynamicObject[]{reverseBill}, null);
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
                //7. 发票设置占用
                setInvoiceOccupy(reverseBillRequest.getType(), invoice);
                //8. 保存关联关系
                saveBillRelation(reverseBill, billIds);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("billNo", reverseBill.getString("billno"));
                return ResponseVo.success(jsonObject.toJSONString());
            } catch (Exception e) {
                // Any exception marks the transaction for rollback and is answered as a failure
                // with an empty message.
                tx.markRollback();
                return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), "");
            }
        }
    }

    /**
     * Validates the invoice for the requested reverse type and normalises the request item in
     * place. Cancellation needs a paper invoice and blanks red reason, applicant and info code.
     * Red-flush blanks the abolish reason. A normal invoice gets SALES_RETURN as its default red
     * reason. A special invoice needs an applicant and an info code whose red info row in the
     * invoice's org exists with status "3". Other invoice types pass with no further check.
     */
    private void checkCreateReverseBill(BillReverseCreateRequestVo reverseBillRequest, DynamicObject invoice) {
        boolean isCancel = "C".equals(reverseBillRequest.getType());
        String invoiceType = invoice.getString("invoicetype");
        BillReverseCreateRequestItemVo reverseBill = reverseBillRequest.getReverseBill();
        if (null == reverseBill) {
            // Stored back on the request so processer reads the same object afterwards.
            reverseBill = new BillReverseCreateRequestItemVo();
            reverseBillRequest.setReverseBill(reverseBill);
        }
        if (isCancel) {
            if (!InvoiceUtils.isPaperInvoice(invoiceType)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s为%3$s，无法创建作废单据", "BillReverseCreateServiceImpl_10", "imc-sim-webapi", new Object[]{}),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno"), InvoiceType.getDescription(invoiceType)));
            }
            //纸质发票直接设置无需判断
            reverseBill.setRedReason("");
            reverseBill.setApplicant("");
            reverseBill.setInfoCode("");
            return;
        }

        reverseBill.setAbolishReason("");

        // The default red reason applies only to normal invoices; special invoices keep whatever
        // the caller sent.
        if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            //如果为空,默认退货
            if (StringUtils.isBlank(reverseBill.getRedReason())) {
                reverseBill.setRedReason(RedReasonEnum.SALES_RETURN.getTypeCode());
            }
        } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            if (StringUtils.isBlank(reverseBill.getApplicant())) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s申请方不能为空", "BillReverseCreateServiceImpl_11", "imc-sim-webapi", new Object[]{}),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            }
            if (StringUtils.isBlank(reverseBill.getInfoCode())) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s信息表编号不能为空", "BillReverseCreateServiceImpl_12", "imc-sim-webapi", new Object[]{}),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            }
            // Looked up by info code within the invoice's org, so the same code under another org
            // does not count.
            QFilter qFilter = new QFilter("infocode", "=", reverseBill.getInfoCode())
                    .and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));

            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", String.join(",", "status"), qFilter.toArray());
            if (null == redInfo) {
                //1. 红字信息表不存在
                throw new MsgException(String.format(ResManager.loadKDString("信息表编号%s不存在", "BillReverseCreateServiceImpl_7", "imc-sim-webapi", new Object[]{}), reverseBill.getInfoCode()));
                //2. 已开票
            } else if ("4".equals(redInfo.getString("status"))) {
                // Status "4" gets its own message before the general check, so only status "3"
                // ever gets past these branches.
                throw new KDBizException(String.format(ResManager.loadKDString("信息表编号%s已开票，无法重复开票", "BillReverseCreateServiceImpl_8", "imc-sim-webapi", new Object[]{}), reverseBill.getInfoCode()));
                //3. 未审核成功
            } else if (!"3".equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("信息表编号%s未审核成功，无法进行红冲", "BillReverseCreateServiceImpl_9", "imc-sim-webapi", new Object[]{}), reverseBill.getInfoCode()));
            }
        }
    }

    /**
     * Marks the invoice occupied, passes it to WideInvoiceSevice.dealOneWideInvoiceOccupyStatus,
     * and for red-flush ("B") zeroes each item's remaining red amount and tax before saving the
     * invoice. It runs inside processer's transaction, so a later failure rolls these changes
     * back.
     */
    private void setInvoiceOccupy(String type, DynamicObject invoice) {
        // Set before the helper call so the helper sees the occupied value.
        invoice.set("occupystatus", "1");
        //判断占用状态
        WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);
        //2、如果是红冲，则明细的剩余可红冲金额和税额清零
        if ("B".equals(type)) {
            // Cancellation leaves item amounts untouched; only red-flush clears them.
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                item.set("itemremainredamount", BigDecimal.ZERO);
                item.set("itemremainredtax", BigDecimal.ZERO);
            }
        }
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * 保存关系。
     *
     * @param reverseBill 逆向新单据
     * @param billIds     业务单据id
     */
    private void saveBillRelation(DynamicObject reverseBill, Object[] billIds) {
        // One type "0" row per source bill id with the new bill as target, so two source ids give
        // two rows; each id must be a Long for the cast, and the org comes from the reverse bill.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid"));
        List<DynamicObject> billRelationList = new ArrayList<>(billIds.length);
        for (Object billId : billIds) {
            ReverseBillRelationDTO billRelationDTO = new ReverseBillRelationDTO((Long) billId,
                    (Long) reverseBill.getPkValue(),
                    orgId,
                    "0");
            billRelationList.add(createBillRelation(billRelationDTO));
        }
        ImcSaveServiceHelper.save(billRelationList);
    }
}
