/*
 * Holds buyer details for an invoice request as plain fields with getters and setters. Most fields
 * carry a BeanFieldAnnotation whose dynamicFiled value gives the field a second, lower-case name.
 * bankAccount, invoicePhone, org and qrKey carry no annotation. Nothing is validated or derived,
 * and every setter stores its argument as given.
 */
package kd.imc.sim.common.vo.openapi;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class BuyerVo {

    @BeanFieldAnnotation(dynamicFiled = "buyeraddr")
    private String address;
    @BeanFieldAnnotation(dynamicFiled = "buyerbank")
    private String bank;
    /**
     * Has no annotation, unlike bank beside it, so it has no second name of its own.
     */
    private String bankAccount;
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String billNo;
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    /**
     * As an int this reads 0 when never set, so an unset value cannot be told apart from an
     * explicit 0.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private int buyerProperty;
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;
    /**
     * Unlike its neighbours, this field's annotated name, remark, does not echo the field name, so
     * keep the two names apart when renaming either.
     */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String customMsg;
    /**
     * invoicePhone has no annotation, while mobileNumber below maps to buyerphone. They are
     * separate fields, and neither setter fills the other.
     */
    private String invoicePhone;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String mail;
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String mobileNumber;
    private String org;
    private String qrKey;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getCustomMsg() {
        return customMsg;
    }

    public void setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
    }

    public String getInvoicePhone() {
        return invoicePhone;
    }

    public void setInvoicePhone(String invoicePhone) {
        this.invoicePhone = invoicePhone;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }
}
