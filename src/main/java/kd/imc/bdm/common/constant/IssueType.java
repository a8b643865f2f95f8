/*
 * Codes for blue invoices ("0") and red reversing invoices ("1"), compared through getTypeCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型：蓝票或红票（发票上的 issuetype）。
 */
public enum IssueType {

    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
