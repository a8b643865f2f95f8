/*
 * Carries the full face of one fully digital invoice: header identifiers, seller and buyer
 * details, totals, signer names and a list of AllEleFullInvoiceItemDTO lines. Every field is a
 * String except items. Every accessor only reads or writes its field, so no parsing, defaulting or
 * checking happens in this class.
 */
package kd.imc.sim.common.dto.allele;

import java.util.List;

/**
 * 数电发票全票面
 */
public class AllEleFullInvoiceResponseDTO {

    /**
     * Source and risk level are opaque text here, and no allowed values are enforced.
     */
    private String invoiceSource;

    private String invoiceRiskLevel;

    private String invoiceType;

    /**
     * Three separate identifiers are held side by side: invoiceCode, etaxInvoiceNo and invoiceNo.
     * Any of them may be null when the source omits it.
     */
    private String invoiceCode;

    private String etaxInvoiceNo;

    private String invoiceNo;

    /**
     * The date is a String, so its format is whatever the producer used, and any date comparison
     * needs parsing first.
     */
    private String invoiceDate;

    /**
     * The status is text and is not tied to any enum in this document.
     */
    private String invoiceStatus;

    /**
     * The seller's tax number and name are independent fields, and nothing here checks that they
     * belong together.
     */
    private String salerTaxNo;

    private String salerName;

    private String buyerTaxNo;

    private String buyerName;

    /**
     * The amount before tax is text, like totalTaxAmount and totalAmount. Checking that amount
     * plus tax equals the total requires parsing all three first.
     */
    private String invoiceAmount;

    private String totalTaxAmount;

    private String totalAmount;

    /**
     * Held as text, so leading zeros are kept.
     */
    private String checkCode;

    /**
     * Address and phone share one String for the seller, and buyerAddressPhone below does the
     * same, so splitting them is left to the reader of this object.
     */
    private String salerAddressPhone;

    /**
     * The seller account is a single free-text value.
     */
    private String salerAccount;

    private String buyerAddressPhone;

    private String buyerAccount;

    /**
     * Stored and returned as plain text, exactly like the other face fields.
     */
    private String password;

    private String remark;

    /**
     * The machine number is copied as text and may be null.
     */
    private String machineNo;

    /**
     * Drawer, payee and reviewer are three separate person-name fields, each possibly null.
     */
    private String drawer;

    private String payee;

    private String reviewer;

    /**
     * The invoice lines. The field is null until setItems is called, so iterating over it needs a
     * null check.
     */
    private List<AllEleFullInvoiceItemDTO> items;

    public String getInvoiceSource() {
        return invoiceSource;
    }

    public void setInvoiceSource(String invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getInvoiceRiskLevel() {
        return invoiceRiskLevel;
    }

    public void setInvoiceRiskLevel(String invoiceRiskLevel) {
        this.invoiceRiskLevel = invoiceRiskLevel;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(String totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMachineNo() {
        return machineNo;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    /**
     * Returns the stored list itself, so changes made to it by a caller are seen by this DTO.
     */
    public List<AllEleFullInvoiceItemDTO> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show up
     * here.
     */
    public void setItems(List<AllEleFullInvoiceItemDTO> items) {
        this.items = items;
    }

}
