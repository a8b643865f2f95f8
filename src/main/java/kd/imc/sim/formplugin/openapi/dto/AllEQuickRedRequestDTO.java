/*
 * A mutable data holder for a quick red-flush request. Each value has a private field and a public
 * getter and setter, covering the seller and buyer, the current and original amounts, agent
 * details, nested estate and build info, and lists of items, deductions and freights. Many fields
 * carry a BeanFieldAnnotation key; others carry none. No setter validates, derives or recomputes
 * anything, and calls may come in any order. Lists and nested objects are kept by reference, and
 * only the buyer taxpayer id getter changes a null on the way out.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.model.BaseInvoiceItem;

public class AllEQuickRedRequestDTO {

	/**
	 * Tagged with the key billno rather than a key matching the field name. Several keys here
	 * differ from their field names, so renaming a field leaves its key unchanged, and changing a
	 * key is a separate edit.
	 */
	@BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;
    /**
     * Has no annotation and sits beside invoiceNo, which has one. They are separate fields with
     * separate accessors, so setting one never fills the other.
     */
    private String invoiceNum;
    private String govRedConfirmBillUuid; //红字确认单凭证号

    private String redInfoBillNo; //原蓝票信息表凭证号
    private String redReason; //全电红冲原因：1收到退货2商品质量发生销售折让3开票错误4其他

    // 组织code
    private String orgCode;
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;
    private String enterIdentity; //企业身份：2监狱单位

    // 销售方纳税人识别号
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;
    // 销售方名称
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;
    // 销售方地址
    private String sellerAddress;
    // 销售方电话
    private String sellerTel;
    // 销售方开户银行
    private String sellerBank;
    // 销售方银行账号
    private String sellerBankAccount;
    // 购买方纳税人识别号
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;
    // 购买方名称
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    // 购买方地址
    private String buyerAddress;
    // 购买方电话
    private String buyerTel;
    // 购买方开户银行
    private String buyerBank;
    // 购买方银行开户账号
    private String buyerBankAccount;
    // 发票种类
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    /**
     * Untagged, unlike invoiceType above it, and kept apart from it. It has no default and reads
     * back as null until set.
     */
    private String blueInvoiceType;
    // 专票类型
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialType;


    // 价税合计
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount = new BigDecimal("0");

    // 发票金额
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount = new BigDecimal("0");

    // 总税额
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount = new BigDecimal("0");


    // 原发票时间
    private String originalIssueTime;
    // 原不含税金额
    @BeanFieldAnnotation(dynamicFiled = "originalinvoiceamount")
    private BigDecimal originalInvoiceAmount;
    // 原税额
    @BeanFieldAnnotation(dynamicFiled = "originaltotaltax")
    private BigDecimal originalTotalTaxAmount;

    /**
     * From here to remark, each key is simply the field name in lowercase. That is unlike several
     * seller, buyer and amount fields above, whose keys differ from the field names.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private String buyerProperty;

    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;
    @BeanFieldAnnotation(dynamicFiled = "payee")
    private String payee;
    @BeanFieldAnnotation(dynamicFiled = "reviewer")
    private String reviewer;
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;
    /**
     * The recipient phone and mail fields, and the agent fields below, carry no annotation key and
     * no initializer, so they read back as null until set.
     */
    private String buyerRecipientPhone;
    private String buyerRecipientMail;
    /**
     * Tags the key items with class type BaseInvoiceItem, while the list itself is declared to
     * hold AllEQuickRedRequestItemsDTO elements. A type change touches both the annotation and the
     * accessors.
     */
    @BeanFieldAnnotation(dynamicFiled = "items", classType = BaseInvoiceItem.class)
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;
    private String agentUser;
    private String agentCardType;
    private String agentCardNo;
    private String agentCountry;
    private String agentTaxNo;
    private String naturalPersonFlag;//自然人标志位
    /**
     * Tagged with the key account. Its accessors come first in the accessor list even though the
     * field is declared near the end.
     */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;

    // 房地产销售信息
    private BillEstateSaleInfoVo estateSaleInfo;
    // 房地产租赁信息
    private BillEstateLeaseInfoVo estateLeaseInfo;
    // 建筑服务信息
    private BillBuildInfoVo buildInfo;
    // 抵扣清单
    @BeanFieldAnnotation(dynamicFiled = "deductions", classType = BillDeductionItemVo.class)
    private List<BillDeductionItemVo> deductionItems;
    // 货物运输清单
    @BeanFieldAnnotation(dynamicFiled = "freights", classType = BillFreightItemVo.class)
    private List<BillFreightItemVo> freightItems;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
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

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTel() {
        return sellerTel;
    }

    public void setSellerTel(String sellerTel) {
        this.sellerTel = sellerTel;
    }

    public String getSellerBank() {
        return sellerBank;
    }

    public void setSellerBank(String sellerBank) {
        this.sellerBank = sellerBank;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    /**
     * The only getter here that rewrites a null: an unset or null buyer taxpayer id reads back as
     * an empty string. Every other getter returns its field exactly as stored.
     */
    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId == null ? "" : buyerTaxpayerId;
    }

    /**
     * Stores null as given. The empty-string substitution happens only on read, so the field
     * itself can still hold null.
     */
    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public void setBuyerTel(String buyerTel) {
        this.buyerTel = buyerTel;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public void setBuyerBank(String buyerBank) {
        this.buyerBank = buyerBank;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Starts as BigDecimal zero through its field initializer, so a fresh instance returns 0 here
     * rather than null. This field is tagged totalamount, while the field named totalAmount is
     * tagged invoiceamount.
     */
    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    /**
     * Accepts null with no check, and that replaces the zero default. For example, after
     * setIncludeTaxAmount(null) this getter returns null from then on.
     */
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    /**
     * Also starts at zero. Despite its name, it is the field tagged invoiceamount, not the one
     * tagged totalamount, so keep the two apart when mapping keys.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Starts at zero and is tagged totaltax. The three current totals are set independently, and
     * no setter recomputes another from them.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * Returns the stored list reference itself, so changes a caller makes to the returned list
     * show up in this object. It is null until set.
     */
    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later edits to that list by the
     * caller also change this request.
     */
    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public String getAgentUser() {
        return agentUser;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public String getAgentCardType() {
        return agentCardType;
    }

    public void setAgentCardType(String agentCardType) {
        this.agentCardType = agentCardType;
    }

    public String getAgentCardNo() {
        return agentCardNo;
    }

    public void setAgentCardNo(String agentCardNo) {
        this.agentCardNo = agentCardNo;
    }

    public String getAgentCountry() {
        return agentCountry;
    }

    public void setAgentCountry(String agentCountry) {
        this.agentCountry = agentCountry;
    }

    public String getAgentTaxNo() {
        return agentTaxNo;
    }

    public void setAgentTaxNo(String agentTaxNo) {
        this.agentTaxNo = agentTaxNo;
    }

    public String getNaturalPersonFlag() {
        return naturalPersonFlag;
    }

    public void setNaturalPersonFlag(String naturalPersonFlag) {
        this.naturalPersonFlag = naturalPersonFlag;
    }

    /**
     * The estate sale, estate lease and build info objects carry no annotation and are held by
     * reference, the same way as the lists.
     */
    public BillEstateSaleInfoVo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(BillEstateSaleInfoVo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    /**
     * Handled by reference like the item list. Its annotation uses the key deductions with class
     * type BillDeductionItemVo, which matches the element type.
     */
    public List<BillDeductionItemVo> getDeductionItems() {
        return deductionItems;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductionItems = deductionItems;
    }

    /**
     * Handled by reference as well. The key is freights and the class type BillFreightItemVo
     * matches the element type.
     */
    public List<BillFreightItemVo> getFreightItems() {
        return freightItems;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freightItems = freightItems;
    }

    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    /**
     * Unlike the three current totals, the original amounts have no initializer, so this returns
     * null until set. Code reading it must handle null where getTotalAmount would give zero.
     */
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    /**
     * Reads invoiceNum, not invoiceNo. The two numbers are never synchronized.
     */
    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }
}
