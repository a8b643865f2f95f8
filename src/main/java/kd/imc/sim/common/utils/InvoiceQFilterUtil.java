/*
 * Builds invoice lookup filters from an invoice number and an optional code.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /**
     * 按发票号码（及发票代码，全电发票无代码）查询发票
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // A blank code filters on the number alone, which can match invoices with different codes.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
