/*
 * Holds one red confirmation query result as plain fields: the two parties, the status, the red
 * invoice totals, the original invoice details and a list of line items in invoiceDetail. Each
 * getter returns the stored value and each setter overwrites it, with no check, conversion or
 * default, so every field is null until set. Dates and times are kept as text and amounts as
 * BigDecimal, so format and scale come from whoever fills the object. Unlike the vo classes below,
 * this class does not implement Serializable.
 */
package kd.imc.sim.common.result.redconfirm;

import java.math.BigDecimal;
import java.util.List;

/**
 * @Description: 查询红冲确认信息的响应对象
 */
public class AllEleRedConfirmQueryResponseVo {

    /**
     * Kept as a plain String; nothing here checks its format or that it is present.
     */
    private String govRedConfirmBillUuid;

    private String redConfirmBillStatus;

    private String redInfoBillNo;

    /**
     * Dates are strings here, so no parsing or time zone handling happens in this class; compare
     * or convert them where they are read.
     */
    private String redConfirmEnterDate;

    private String redReason;

    private String buyerName;

    private String buyerTaxpayerId;

    private String sellerName;

    private String sellerTaxpayerId;

    /**
     * invoiceNo and invoiceNum are separate fields with no link between them; setting one leaves
     * the other untouched.
     */
    private String invoiceNo;

    private String invoiceNum;

    /**
     * totalAmount and totalTaxAmount are set independently; nothing derives one from the other or
     * from invoiceDetail, so a caller that edits items must update these totals itself.
     */
    private BigDecimal totalAmount;

    private BigDecimal totalTaxAmount;
    private String invoiceDate;

    /**
     * The original* fields are kept apart from invoiceNo and invoiceDate above; no method copies
     * values between the two sets.
     */
    private String originalInvoiceType;

    private String originalInvoiceCode;

    private String originalInvoiceNumber;

    private String enterIdentity;

    private BigDecimal originalInvoiceAmount;


    private BigDecimal originalTotalTaxAmount;

    private String originalIssueTime;

    /**
     * Items are held in the list as given, and the field may be null.
     */
    private List<AllEleRedConfirmItemQueryResponseVo> invoiceDetail;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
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

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    /**
     * May return null when unset, so check before adding it to other BigDecimal values.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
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

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public BigDecimal getOriginalInvoiceAmount() {
        return originalInvoiceAmount;
    }

    public void setOriginalInvoiceAmount(BigDecimal originalInvoiceAmount) {
        this.originalInvoiceAmount = originalInvoiceAmount;
    }

    public BigDecimal getOriginalTotalTaxAmount() {
        return originalTotalTaxAmount;
    }

    public void setOriginalTotalTaxAmount(BigDecimal originalTotalTaxAmount) {
        this.originalTotalTaxAmount = originalTotalTaxAmount;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    /**
     * Returns the stored list itself, or null if never set, so changes through the returned list
     * change this object; unlike StarrySkyBillInvoiceQueryResponseVo there is no empty-list
     * fallback.
     */
    public List<AllEleRedConfirmItemQueryResponseVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Stores the caller's list reference, not a copy, so a later change to that list shows up
     * here.
     */
    public void setInvoiceDetail(List<AllEleRedConfirmItemQueryResponseVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
