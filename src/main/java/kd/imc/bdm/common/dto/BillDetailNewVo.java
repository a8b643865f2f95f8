/*
 * Extends the bill detail line with fields from the newer push format: line id and amount, tax
 * code and tax-free type, goods description, and the original invoice and red confirmation data of
 * a red line. None of these fields carry BeanFieldAnnotation, so none of them names a paired
 * entity property. Every member is a plain getter or setter with no checks.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

public class BillDetailNewVo extends BillDetailVo {

    /**
     * Free-text applicant code; nothing here checks it against the ApplicantEnum codes.
     */
    private String applicant;
    private String goodsDiscript;
    private String goodsDiscriptCode;
    /**
     * lineAmount is a separate field from the parent's amount and includeTaxAmount, and setting
     * one does not update the others.
     */
    private BigDecimal lineAmount;
    /**
     * A primitive int, so an unset line id reads 0 rather than null.
     */
    private int lineid;
    /**
     * The original invoice code, date, number and type are all plain strings; no date format or
     * type code is enforced here.
     */
    private String originalInvoiceCode;
    private String originalInvoiceDate;
    private String originalInvoiceNo;
    private String originalInvoiceType;
    /**
     * The red confirmation date, number and UUID are plain strings, and an unset one stays null.
     */
    private String redConfirmDate;
    private String redConfirmNo;
    private String redConfirmUUID;
    /**
     * Stored as text; RedReasonEnum defines codes "1" to "4", but nothing here restricts the
     * value.
     */
    private String redReason;
    /**
     * A separate field from the parent's revenueCode; the setters do not keep the two in step.
     */
    private String taxCode;
    /**
     * A tax-free type string with no default.
     */
    private String taxFreeType;

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getGoodsDiscript() {
        return goodsDiscript;
    }

    public void setGoodsDiscript(String goodsDiscript) {
        this.goodsDiscript = goodsDiscript;
    }

    public String getGoodsDiscriptCode() {
        return goodsDiscriptCode;
    }

    public void setGoodsDiscriptCode(String goodsDiscriptCode) {
        this.goodsDiscriptCode = goodsDiscriptCode;
    }

    public BigDecimal getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(BigDecimal lineAmount) {
        this.lineAmount = lineAmount;
    }

    public int getLineid() {
        return lineid;
    }

    public void setLineid(int lineid) {
        this.lineid = lineid;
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

    public String getRedConfirmUUID() {
        return redConfirmUUID;
    }

    public void setRedConfirmUUID(String redConfirmUUID) {
        this.redConfirmUUID = redConfirmUUID;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getTaxFreeType() {
        return taxFreeType;
    }

    public void setTaxFreeType(String taxFreeType) {
        this.taxFreeType = taxFreeType;
    }
}
