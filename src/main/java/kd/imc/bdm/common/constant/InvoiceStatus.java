/*
 * String codes for invoice status, plus a check that treats normal and partly red-reversed
 * invoices as still open.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票状态（发票上的 invoicestatus）。
 */
public class InvoiceStatus {

    public static final String NORMAL = "0";
    public static final String INVALID = "6";
    public static final String PART_RED = "2";
    public static final String ALL_RED = "3";

    /** 正常状态的发票 */
    public static final String[] NormalStatusArray = {NORMAL};

    /**
     * 正常或部分红冲的发票。
     */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        // The constants sit on the left, so a null status gives false instead of throwing; "3"
        // (fully red) and "6" (void) also give false.
        return NORMAL.equals(invoiceStatus) || PART_RED.equals(invoiceStatus);
    }
}
