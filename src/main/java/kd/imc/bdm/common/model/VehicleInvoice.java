/*
 * Query result for a vehicle invoice from sim_vatinvoice_vehicles. Fields with a
 * BeanFieldAnnotation pair with an entity property, and the pairing renames billno to serialNo.
 * The first six fields (two dates, a status and three amounts) have no annotation, so no entity
 * property is named for them here. All values, amounts and dates included, are Strings.
 */
package kd.imc.bdm.common.model;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 机动车发票（sim_vatinvoice_vehicles）的查询结果。
 */
public class VehicleInvoice {

    /**
     * Dates are held as text, so callers format or parse them themselves.
     */
    private String invalidDate;
    private String invoiceDate;
    private String invoiceStatus;
    /**
     * The amount fields are text, so comparing them as strings does not compare their numeric
     * size; for example, "9" sorts after "10".
     */
    private String totalAmount;
    private String invoiceAmount;
    private String totalTaxAmount;
    /**
     * The entity's billno is exposed under the name serialNo, so search for billno, not serialno,
     * in the entity.
     */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String salerName;
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String salerTaxNo;
    /**
     * issueStatus comes from issuestatus and is separate from invoiceStatus above, which has no
     * entity pairing.
     */
    @BeanFieldAnnotation(dynamicFiled = "issuestatus")
    private String issueStatus;

    public String getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(String invalidDate) {
        this.invalidDate = invalidDate;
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

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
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

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }
}
