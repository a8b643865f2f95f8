/*
 * Keeps one summary row per invoice in sim_vatinvoice_wide, linked through invoiceid.
 * addInvoiceToWide inserts the row or overwrites it with the invoice's current COPY_FIELDS values
 * and orgid. dealOneWideInvoiceOccupyStatus refreshes only occupystatus, falling back to a full
 * insert when no row exists. Both methods look up the row through loadWide and save immediately.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票宽表（sim_vatinvoice_wide）：每张发票一行的汇总副本，供报表按状态、占用、剩余可红冲金额查询
 */
public class WideInvoiceSevice {

    private static final Log LOGGER = LogFactory.getLog(WideInvoiceSevice.class);
    private static final String WIDE = "sim_vatinvoice_wide";
    /**
     * Fields copied one-to-one from invoice to wide row. loadWide selects these same names, so
     * adding a field here also adds it to the query.
     */
    private static final String[] COPY_FIELDS = {"invoicecode", "invoiceno", "invoicetype", "invoicestatus",
            "issuestatus", "occupystatus", "invoiceamount", "totaltax", "remainredamount", "issuetime", "salertaxno",
            "buyername", "billno", "orderno"};

    /**
     * 新增或刷新发票的宽表行
     */
    public static void addInvoiceToWide(DynamicObject invoice) {
        // An invoice without a primary key has no link value for invoiceid, so nothing is written.
        if (invoice == null || invoice.getPkValue() == null) {
            return;
        }
        DynamicObject wide = loadWide(invoice);
        if (wide == null) {
            wide = BusinessDataServiceHelper.newDynamicObject(WIDE);
            // invoiceid is set only on a new row; an existing row keeps its link.
            wide.set("invoiceid", invoice.getPkValue());
        }
        for (String field : COPY_FIELDS) {
            wide.set(field, invoice.get(field));
        }
        wide.set("orgid", invoice.get("orgid"));
        SaveServiceHelper.save(new DynamicObject[]{wide});
    }

    /**
     * 同步单张发票的占用状态到宽表；宽表尚无该发票时整行新增
     */
    public static void dealOneWideInvoiceOccupyStatus(DynamicObject invoice) {
        if (invoice == null || invoice.getPkValue() == null) {
            return;
        }
        DynamicObject wide = loadWide(invoice);
        if (wide == null) {
            // A full insert already copies occupystatus, so no separate update is needed on this
            // path.
            addInvoiceToWide(invoice);
            return;
        }
        wide.set("occupystatus", invoice.getString("occupystatus"));
        SaveServiceHelper.save(new DynamicObject[]{wide});
        LOGGER.info(String.format("发票宽表占用状态更新，发票号码:%s，占用状态:%s", invoice.getString("invoiceno"),
                invoice.getString("occupystatus")));
    }

    private static DynamicObject loadWide(DynamicObject invoice) {
        return BusinessDataServiceHelper.loadSingle(WIDE, "id," + String.join(",", COPY_FIELDS) + ",orgid,invoiceid",
                new QFilter("invoiceid", "=", invoice.getPkValue()).toArray());
    }
}
