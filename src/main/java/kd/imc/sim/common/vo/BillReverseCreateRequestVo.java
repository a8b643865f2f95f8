/*
 * Mutable request holder identifying an invoice by code and number, with optional reissue and
 * reverse entries and a type string. There is no validation or defaulting, so every field stays
 * null until it is set.
 */
package kd.imc.sim.common.vo;

public class BillReverseCreateRequestVo {

    private String invoiceCode;
    private String invoiceNo;
    private BillReIssueCreateRequestItemVo reIssueBill;
    private BillReverseCreateRequestItemVo reverseBill;
    /**
     * The type value is stored as given and is not interpreted in this class.
     */
    private String type;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BillReIssueCreateRequestItemVo getReIssueBill() {
        return reIssueBill;
    }

    public void setReIssueBill(BillReIssueCreateRequestItemVo reIssueBill) {
        this.reIssueBill = reIssueBill;
    }

    public BillReverseCreateRequestItemVo getReverseBill() {
        return reverseBill;
    }

    public void setReverseBill(BillReverseCreateRequestItemVo reverseBill) {
        this.reverseBill = reverseBill;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
