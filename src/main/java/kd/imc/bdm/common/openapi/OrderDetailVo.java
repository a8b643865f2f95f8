/*
 * Holds one invoice linked to a business document as a bean in which every field is paired with a
 * key through BeanFieldAnnotation. The amounts are split three ways: invoiceAmount without tax,
 * totalTax, and totalAmount as the tax-inclusive total. For example, 100.00 plus 13.00 of tax
 * gives a totalAmount of 113.00, but nothing here checks that. Unlike InvoiceVo, the class is not
 * Serializable and its amounts start as null.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 单据关联的发票。
 */
public class OrderDetailVo {

    /**
     * Uses the key billno, the same key InvoiceVo binds to its serialNo.
     */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    /**
     * A mutable Date under issuetime. The getter returns this instance itself.
     */
    @BeanFieldAnnotation(dynamicFiled = "issuetime")
    private Date invoiceDate;
    /**
     * issueStatus and invoiceStatus are separate strings under separate keys. This class does not
     * relate one to the other.
     */
    @BeanFieldAnnotation(dynamicFiled = "issuestatus")
    private String issueStatus;
    @BeanFieldAnnotation(dynamicFiled = "invoicestatus")
    private String invoiceStatus;
    // 不含税金额
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal invoiceAmount;
    /**
     * Null until set. No field here has a default value.
     */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTax;
    // 价税合计
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal totalAmount;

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

    /**
     * Returns the stored Date, so changing it changes this bean.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
