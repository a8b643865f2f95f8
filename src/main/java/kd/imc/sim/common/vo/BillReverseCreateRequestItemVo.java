/*
 * Holds one item of a reverse-create request as six independent string fields with plain getters
 * and setters.
 */
package kd.imc.sim.common.vo;

/**
 * Unlike BillCancelVo and BillQuickRedVo this class is not Serializable, so it cannot pass through
 * Java serialization as is.
 */
public class BillReverseCreateRequestItemVo {

    private String reverseBillNo;

    /**
     * abolishReason and redReason are both kept; nothing here requires one or forbids both, so the
     * caller decides which one a flow reads.
     */
    private String abolishReason;

    private String applicant;

    private String infoCode;

    private String redReason;

    private String invoiceRemark;

    public String getReverseBillNo() {
        return reverseBillNo;
    }

    public void setReverseBillNo(String reverseBillNo) {
        this.reverseBillNo = reverseBillNo;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getInvoiceRemark() {
        return invoiceRemark;
    }

    public void setInvoiceRemark(String invoiceRemark) {
        this.invoiceRemark = invoiceRemark;
    }

}
