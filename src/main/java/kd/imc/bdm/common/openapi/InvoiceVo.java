/*
 * Holds one invoice header as a serializable bean. Most fields are paired with a key string
 * through BeanFieldAnnotation's dynamicFiled, and the invoiceDetail list carries the line items
 * with InvoiceDetailVo given as its classType. issueBizType, orgCode, originalInvoiceType and
 * billNo carry no annotation, so they name no key. Every member is a plain getter or setter that
 * stores or returns the value as given, with no checks, so no call order is needed. Primitive
 * fields read 0 until set, and the two totals start at zero instead of null.
 */
package kd.imc.bdm.common.openapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * A new instance reads 0 in invoiceProperty and includeTaxFlag. By their field comments, that
 * means a blue invoice that excludes tax, so a red invoice or a tax-inclusive one must be set
 * explicitly.
 */
public class InvoiceVo implements Serializable {

    /**
     * Kept at 1 so instances serialized earlier still match after fields are added. Changing it
     * makes those instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Paired with the key account. Like every string here, the setter takes null or an empty
     * string unchanged.
     */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;
    /**
     * One string holds the buyer's address and telephone under the key buyeraddr. Nothing in this
     * class splits or joins the two parts.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyeraddr")
    private String buyerAddressAndTel;
    @BeanFieldAnnotation(dynamicFiled = "buyerbank")
    private String buyerBankAndAccount;
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    /**
     * A primitive int under buyerproperty, so it can never be null and reads 0 until
     * setBuyerProperty is called.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private int buyerProperty;
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerRecipientMail;
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String buyerRecipientPhone;
    /**
     * Bound to buyertaxno. It is stored as a string, so any leading zeros or letters survive
     * untouched.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;
    /**
     * Unlike totalAmount and totalTaxAmount, this BigDecimal has no initializer, so getDeduction
     * returns null until it is set.
     */
    @BeanFieldAnnotation(dynamicFiled = "deduction")
    private BigDecimal deduction;
    // 设备编号
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String deviceNo;
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;
    // 含税标志：1 含税，0 不含税
    @BeanFieldAnnotation(dynamicFiled = "hsbz")
    private int includeTaxFlag;
    /**
     * invoiceCode and invoiceNum are strings under invoicecode and invoiceno, so leading zeros are
     * kept.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;
    /**
     * classType names InvoiceDetailVo as the element class for the key items. The list itself
     * starts as null, not empty.
     */
    @BeanFieldAnnotation(dynamicFiled = "items", classType = InvoiceDetailVo.class)
    private List<InvoiceDetailVo> invoiceDetail;
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNum;
    // 发票性质：0 蓝票，1 红票
    @BeanFieldAnnotation(dynamicFiled = "issuetype")
    private int invoiceProperty;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    /**
     * No annotation, unlike its neighbours, so this field names no key.
     */
    private String issueBizType;
    /**
     * Paired with the key orgid but held as a primitive long, so it reads 0 when never set.
     * orgCode below is a separate string with no key.
     */
    @BeanFieldAnnotation(dynamicFiled = "orgid")
    private long org;
    private String orgCode;
    /**
     * originalInvoiceCode, originalInvoiceNumber and originalIssueTime each name a key, but
     * originalInvoiceType between them does not.
     */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoicecode")
    private String originalInvoiceCode;
    @BeanFieldAnnotation(dynamicFiled = "originalinvoiceno")
    private String originalInvoiceNumber;
    private String originalInvoiceType;
    /**
     * Held as a mutable java.util.Date. The getter returns the stored instance itself, so changing
     * that object changes this bean.
     */
    @BeanFieldAnnotation(dynamicFiled = "originalissuetime")
    private Date originalIssueTime;
    @BeanFieldAnnotation(dynamicFiled = "payee")
    private String payee;
    // 红字信息表编号
    @BeanFieldAnnotation(dynamicFiled = "infocode")
    private String redInfoBillNo;
    @BeanFieldAnnotation(dynamicFiled = "redreason")
    private String redReason;
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;
    @BeanFieldAnnotation(dynamicFiled = "reviewer")
    private String reviewer;
    /**
     * The seller fields use keys starting with saler. For example, sellerTaxpayerId binds to
     * salertaxno.
     */
    @BeanFieldAnnotation(dynamicFiled = "saleraddr")
    private String sellerAddressAndTel;
    @BeanFieldAnnotation(dynamicFiled = "salerbank")
    private String sellerBankAndAccount;
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;
    /**
     * serialNo, not billNo, is the field paired with the key billno. billNo further down carries
     * no annotation.
     */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialType;
    /**
     * Starts at BigDecimal.ZERO, so arithmetic on a fresh instance needs no null check until
     * someone passes null to the setter. Its key is invoiceamount, which OrderDetailVo marks as
     * the amount without tax. The tax-inclusive total sits in includeTaxAmount under totalamount.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount = BigDecimal.ZERO;
    /**
     * Also starts at zero. With 100.00 under invoiceamount and 13.00 here, a tax-inclusive total
     * would be 113.00, but nothing in this class computes or checks that sum.
     */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount = BigDecimal.ZERO;
    /**
     * Bound to batchbelong, a key that differs from the field name.
     */
    @BeanFieldAnnotation(dynamicFiled = "batchbelong")
    private String batch;
    @BeanFieldAnnotation(dynamicFiled = "billdate")
    private Date billDate;
    /**
     * Has no annotation and no link to serialNo, so it must be set directly.
     */
    private String billNo;
    @BeanFieldAnnotation(dynamicFiled = "inventorymark")
    private String inventoryMark;
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;
    // 征税方式
    @BeanFieldAnnotation(dynamicFiled = "taxedtype")
    private int taxedType;
    /**
     * Bound to totalamount. It has no initializer, so it stays null until set, unlike the two
     * zero-initialized totals.
     */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount;
    /**
     * Bound to issuetime as a Date. AllEInvoiceRequestDTO binds the same key to a String.
     */
    @BeanFieldAnnotation(dynamicFiled = "issuetime")
    private Date invoiceDate;
    /**
     * Bound to orderno, a key that AllEInvoiceRequestDTO leaves unannotated on its orderNo.
     */
    @BeanFieldAnnotation(dynamicFiled = "orderno")
    private String orderNo;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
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

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * Returns 0 for a new instance, which the field comment reads as tax-exclusive.
     */
    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * Returns the stored list itself, possibly null. Items a caller adds to it become part of this
     * invoice.
     */
    public List<InvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Keeps the caller's list without copying, so later changes the caller makes to it show here
     * too.
     */
    public void setInvoiceDetail(List<InvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    /**
     * Returns 0 for a new instance, which the field comment reads as a blue invoice. A red invoice
     * needs setInvoiceProperty(1).
     */
    public int getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(int invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    /**
     * Returns 0, not null, when the organisation was never set, so 0 can't be told apart from an
     * explicit zero.
     */
    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public Date getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(Date originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getSellerAddressAndTel() {
        return sellerAddressAndTel;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.sellerAddressAndTel = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return sellerBankAndAccount;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.sellerBankAndAccount = sellerBankAndAccount;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * Returns BigDecimal.ZERO when never set, but null after setTotalAmount(null).
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Accepts null, which replaces the zero default.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getInventoryMark() {
        return inventoryMark;
    }

    public void setInventoryMark(String inventoryMark) {
        this.inventoryMark = inventoryMark;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public int getTaxedType() {
        return taxedType;
    }

    public void setTaxedType(int taxedType) {
        this.taxedType = taxedType;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    /**
     * Returns the stored Date instance, not a copy.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
