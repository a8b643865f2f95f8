/*
 * Undoes the effects of reverse bills being rolled back. invalidBillDelete clears the occupied
 * flag of each listed invoice and passes it to WideInvoiceSevice. For each red bill, redBillDelete
 * deletes the negative bills linked through type 1 relations along with those relation rows. It
 * then clears the blue invoice's occupied flag, recomputes its remaining red amount, saves it and
 * passes it to WideInvoiceSevice.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 逆向单据（作废单 C、蓝冲单 B）回退时的清理：释放被占用的发票，删除蓝冲单生成的负数单据
 */
public class OriginalBillHelper {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillHelper.class);

    /**
     * 作废单回退：释放作废单占用的发票（占用状态置 0）
     */
    public static void invalidBillDelete(List<Pair<String, String>> invoiceCodeNos) {
        if (invoiceCodeNos == null) {
            return;
        }
        for (Pair<String, String> codeNo : invoiceCodeNos) {
            DynamicObject invoice = loadInvoice(codeNo.getLeft(), codeNo.getRight());
            if (invoice == null) {
                continue;
            }
            invoice.set("occupystatus", "0");
            // The save comes before the WideInvoiceSevice call; a code and number pair that
            // matches no invoice is skipped.
            ImcSaveServiceHelper.save(new DynamicObject[]{invoice});
            WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);
        }
    }

    /**
     * 蓝冲单回退：删除蓝冲单通过单据关系（类型 1）生成的未开票负数单据，释放原蓝票并恢复其剩余可红冲金额
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invoiceCodeNos) {
        if (redBills == null) {
            return;
        }
        for (DynamicObject redBill : redBills) {
            DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_relation", "sbillid,tbillid,relationtype",
                    new QFilter("sbillid", "=", redBill.getPkValue()).and("relationtype", "=", "1").toArray());
            // Target ids are collected so that all targets are deleted in one call.
            List<Object> negativeIds = new ArrayList<>(relations.length);
            for (DynamicObject relation : relations) {
                negativeIds.add(relation.getLong("tbillid"));
            }
            if (!negativeIds.isEmpty()) {
                // Only targets whose billproperties is -1 are deleted. A relation pointing to any
                // other bill still loses its relation row, while that bill stays.
                DeleteServiceHelper.delete("sim_original_bill", new QFilter("id", "in", negativeIds)
                        .and("billproperties", "=", "-1").toArray());
                DeleteServiceHelper.delete("sim_bill_relation", new QFilter("sbillid", "=", redBill.getPkValue())
                        .and("relationtype", "=", "1").toArray());
                LOGGER.info(String.format("蓝冲单%s回退，删除负数单据%s", redBill.getString("billno"), negativeIds));
            }
            String blueCode = redBill.getString("blueinvoicecode");
            String blueNo = redBill.getString("blueinvoiceno");
            // When blueinvoiceno is blank, the red bill's own invoicecode and invoiceno are used
            // instead.
            if (StringUtils.isBlank(blueNo)) {
                blueCode = redBill.getString("invoicecode");
                blueNo = redBill.getString("invoiceno");
            }
            // && binds tighter than ||, so the bill is skipped when no number is known. It is also
            // skipped when invoiceCodeNos is non-null and holds an equal code and number Pair.
            if (StringUtils.isBlank(blueNo) || invoiceCodeNos != null && invoiceCodeNos.contains(Pair.of(blueCode, blueNo))) {
                continue;
            }
            DynamicObject invoice = loadInvoice(blueCode, blueNo);
            if (invoice == null) {
                continue;
            }
            invoice.set("occupystatus", "0");
            // The remaining red amount is recomputed after occupystatus is cleared and before the
            // save, so one save persists both.
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
            ImcSaveServiceHelper.save(new DynamicObject[]{invoice});
            WideInvoiceSevice.addInvoiceToWide(invoice);
        }
    }

    private static DynamicObject loadInvoice(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceNo)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
    }
}
