/*
 * Lets callers pass either kind of invoice code. getInvoiceTypeOldCode scans the entries and
 * returns the linked system type code.
 */
package kd.imc.bdm.common.constant;

/**
 * 新版单据推送接口的票种代码（税局发票种类代码）与系统票种代码的对应。
 */
public enum InvoiceTypeNewEnum {

    ALL_E_SPECIAL("81", InvoiceType.ALL_E_SPECIAL),
    ALL_E_NORMAL("82", InvoiceType.ALL_E_NORMAL),
    PAPER_SPECIAL("01", InvoiceType.PAPER_SPECIAL_INVOICE),
    PAPER_NORMAL("04", InvoiceType.PAPER_NOMAL_INVOICE),
    ELECTRICAL_NORMAL("10", InvoiceType.ELECTRICAL_NORMAL_INVOICE),
    ELECTRICAL_SPECIAL("08", InvoiceType.ELECTRICAL_SPECIAL_INVOICE),
    PAPER_VOLUME("11", InvoiceType.PAPER_VOLUME_INVOICE);

    private final String code;
    private final InvoiceType oldType;

    InvoiceTypeNewEnum(String code, InvoiceType oldType) {
        this.code = code;
        this.oldType = oldType;
    }

    /**
     * 新票种代码对应的系统票种代码；已是系统票种代码的原样返回，未知的返回 null。
     */
    public static String getInvoiceTypeOldCode(String code) {
        for (InvoiceTypeNewEnum type : values()) {
            // Matches on either the new code or the system code, so "81" and "08xdp" both give
            // "08xdp". Kinds with no entry here, such as vehicle invoices, give null.
            if (type.code.equals(code) || type.oldType.getTypeCode().equals(code)) {
                return type.oldType.getTypeCode();
            }
        }
        return null;
    }
}
