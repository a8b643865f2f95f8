/*
 * Keeps details of an original invoice (code, number, electronic number, type and date) together
 * with a red confirmation number and date, a reason and an applicant. All nine fields are strings,
 * including both dates, so no date format or parsing is enforced here. Nothing is derived or
 * validated, and each getter returns exactly what its setter stored, or null by default.
 */
package kd.imc.bdm.common.dto;

public class OriginInvoiceInfoVo {

    private String applicant;
    private String originalEtaxInvoiceNo;
    private String originalInvoiceCode;
    /**
     * A String, not a Date: any text the caller sets is passed through unchanged, so it must
     * already be in the form its consumer expects.
     */
    private String originalInvoiceDate;
    private String originalInvoiceNo;
    private String originalInvoiceType;
    private String redConfirmDate;
    private String redConfirmNo;
    private String redReason;

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getOriginalEtaxInvoiceNo() {
        return originalEtaxInvoiceNo;
    }

    public void setOriginalEtaxInvoiceNo(String originalEtaxInvoiceNo) {
        this.originalEtaxInvoiceNo = originalEtaxInvoiceNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getRedConfirmDate() {
        return redConfirmDate;
    }

    public void setRedConfirmDate(String redConfirmDate) {
        this.redConfirmDate = redConfirmDate;
    }

    public String getRedConfirmNo() {
        return redConfirmNo;
    }

    public void setRedConfirmNo(String redConfirmNo) {
        this.redConfirmNo = redConfirmNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }
}
