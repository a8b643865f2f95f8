/*
 * Carries an application for a red info bill: who applies and why, buyer and seller details, the
 * original invoice it refers to, amounts, organisation and device identifiers, and a list of
 * InvoiceDetailVo lines. Every field is stored exactly as its setter receives it and nothing is
 * computed, so totals and detail lines are only as consistent as the caller makes them. Most
 * values are Strings, the amounts included.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

import kd.imc.bdm.common.openapi.InvoiceDetailVo;

public class RedInfoBillApplyVo {

    // 申请方：0 购方已抵扣，1 购方未抵扣，2 销方
    private String applyExplain;
    private String applyTaxpayerId;
    /**
     * Address and telephone share one String, as do bank and account below, so this class keeps no
     * separate parts to validate.
     */
    private String buyerAddressAndTel;
    private String buyerBankAndAccount;
    private String buyerName;
    private String buyerTaxpayerId;
    private String deviceNo;
    /**
     * An Integer rather than an int, so it stays null when unset. Unboxing it to an int while it
     * is null throws a NullPointerException.
     */
    private Integer includeTaxFlag;
    /**
     * Amounts are Strings, so parsing, scale and rounding are left to whoever reads them; for
     * example "100.00" and "100" are kept as different values.
     */
    private String invoiceAmount;
    private String invoiceType;
    /**
     * orgCode and orgId are independent fields; setting one neither fills nor checks the other.
     */
    private String orgCode;
    private String orgId;
    private String originalInvoiceCode;
    /**
     * The original invoice date is a String with no format enforced here.
     */
    private String originalInvoiceDate;
    private String originalInvoiceNumber;
    /**
     * The list is stored by reference, so lines added to it after the setter call are seen through
     * the getter.
     */
    private List<InvoiceDetailVo> redInfoBillDetail;
    private String sellerAddressAndTel;
    private String sellerBankAndAccount;
    private String sellerName;
    private String sellerTaxpayerId;
    private String serialNo;
    private String systemSource;
    /**
     * totalamount and totaltax are named in lower case, unlike the other fields, so their
     * accessors read getTotalamount and getTotaltax.
     */
    private String totalamount;
    private String totaltax;

    public String getApplyExplain() {
        return applyExplain;
    }

    /**
     * applyExplain is a String, so this setter accepts any text; nothing limits it to the three
     * codes noted at the field.
     */
    public void setApplyExplain(String applyExplain) {
        this.applyExplain = applyExplain;
    }

    public String getApplyTaxpayerId() {
        return applyTaxpayerId;
    }

    public void setApplyTaxpayerId(String applyTaxpayerId) {
        this.applyTaxpayerId = applyTaxpayerId;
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

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public Integer getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(Integer includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public List<InvoiceDetailVo> getRedInfoBillDetail() {
        return redInfoBillDetail;
    }

    public void setRedInfoBillDetail(List<InvoiceDetailVo> redInfoBillDetail) {
        this.redInfoBillDetail = redInfoBillDetail;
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

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(String totalamount) {
        this.totalamount = totalamount;
    }

    public String getTotaltax() {
        return totaltax;
    }

    public void setTotaltax(String totaltax) {
        this.totaltax = totaltax;
    }
}
