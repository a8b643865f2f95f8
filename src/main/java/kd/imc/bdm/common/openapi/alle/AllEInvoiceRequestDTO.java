/*
 * Collects one invoice request: header fields, the invoiceDetail lines, and optional nested parts
 * for a building, property lease and sale, co-buyers, coal quality, extra info items and free-form
 * JSON. Fewer than half of its fields are paired with keys through BeanFieldAnnotation. The agent
 * data, display strings, red-invoice references and nation name none. Every member is a plain
 * getter or setter, so nothing is derived or validated, no call order applies, and nested objects
 * and lists are stored and returned by reference.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoalQualityVo;

/**
 * Unlike InvoiceVo, this class is not Serializable and its totals start as null, not zero, so
 * BigDecimal arithmetic on an unset instance needs a null check.
 */
public class AllEInvoiceRequestDTO {

    /**
     * Bound to the key account, as in InvoiceVo.
     */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;
    /**
     * The agent strings form one group with no keys. Nothing here requires them to be filled
     * together.
     */
    private String agentCardNo;
    private String agentCardType;
    private String agentCountry;
    private String agentTaxNo;
    private String agentUser;
    /**
     * A nested object that is null unless set. Setting fields on the returned instance changes
     * this request.
     */
    private AllEInvoiceBuildInfo buildInfo;
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;
    /**
     * Independent of agentCardType and of the card type on each co-buyer entry. This class links
     * none of them.
     */
    private String cardType;
    /**
     * A string flag beside coBuyerItems. Nothing here checks that the flag and the list agree, so
     * a set flag with a null list is accepted.
     */
    private String coBuyerFlag;
    private List<AllEInvoiceCoBuyerInfo> coBuyerItems;
    /**
     * A nested object held by reference and null unless set.
     */
    private BillCoalQualityVo coalQuality;
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;
    private AllEInvoiceEstateLeaseInfo estateLeaseInfo;
    /**
     * Its elements are AllEInvoiceEstateSaleInfo, the same class as estateSaleItems, while the
     * single estateLeaseInfo uses AllEInvoiceEstateLeaseInfo.
     */
    private List<AllEInvoiceEstateSaleInfo> estateLeaseItems;
    private AllEInvoiceEstateSaleInfo estateSaleInfo;
    private List<AllEInvoiceEstateSaleInfo> estateSaleItems;
    /**
     * A free-form fastjson object stored by reference.
     */
    private JSONObject extJson;
    /**
     * A list held by reference that starts as null, not empty.
     */
    private List<ExtraInfoItemVo> extraInfoItems;
    /**
     * classType names AllEInvoiceDetailDTO for the key items, matching the list's element type.
     */
    @BeanFieldAnnotation(dynamicFiled = "items", classType = AllEInvoiceDetailDTO.class)
    private List<AllEInvoiceDetailDTO> invoiceDetail;
    // 发票性质：0 蓝票，1 红票
    @BeanFieldAnnotation(dynamicFiled = "issuetype")
    private int invoiceProperty;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    /**
     * Carries no key, as in InvoiceVo.
     */
    private String issueBizType;
    /**
     * A platform DynamicObject held beside the plain nationCode string. Setting one does not
     * update the other.
     */
    private DynamicObject nation;
    private String nationCode;
    // 自然人标志：Y 是
    private String naturalPersonFlag;
    /**
     * Unannotated here, though InvoiceVo binds its orderNo to the key orderno.
     */
    private String orderNo;
    private String orgCode;
    // 减按征税类型
    private String reductionTaxType;
    /**
     * Has no key and is not tied to showSalerBank further down.
     */
    private String sellerBankAccount;
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;
    /**
     * serialNo carries the key billno, the same pairing as in InvoiceVo.
     */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;
    /**
     * The four show strings carry no keys and are stored as given.
     */
    private String showBuyerAddressTel;
    private String showBuyerBank;
    private String showSalerAddressTel;
    private String showSalerBank;
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialType;
    /**
     * Bound to invoiceamount with no initializer, so it is null until set, unlike the zero default
     * in InvoiceVo.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount;
    /**
     * Also null until set.
     */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount;
    @BeanFieldAnnotation(dynamicFiled = "billdate")
    private Date billDate;
    /**
     * Unannotated, as are originalInvoiceNumber, redInfoBillNo and redReason below, even though
     * InvoiceVo pairs those three with keys.
     */
    private String govRedConfirmBillUuid;
    /**
     * The tax-inclusive total under totalamount, held apart from totalAmount under invoiceamount.
     */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount;
    private String originalInvoiceNumber;
    private String redInfoBillNo;
    private String redReason;
    /**
     * Bound to batchbelong, as in InvoiceVo.
     */
    @BeanFieldAnnotation(dynamicFiled = "batchbelong")
    private String batch;
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;
    /**
     * Bound to buyerphone, the key InvoiceVo uses for buyerRecipientPhone.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String buyerPhone;
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNum;
    /**
     * A String under issuetime, while InvoiceVo and OrderDetailVo hold the same key as a Date.
     * Moving values between them needs explicit parsing or formatting.
     */
    @BeanFieldAnnotation(dynamicFiled = "issuetime")
    private String invoiceDate;
    /**
     * Bound to invoicestatus, the key OrderDetailVo also uses.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoicestatus")
    private String invoiceStatus;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAgentCardNo() {
        return agentCardNo;
    }

    public void setAgentCardNo(String agentCardNo) {
        this.agentCardNo = agentCardNo;
    }

    public String getAgentCardType() {
        return agentCardType;
    }

    public void setAgentCardType(String agentCardType) {
        this.agentCardType = agentCardType;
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

    public String getAgentUser() {
        return agentUser;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public AllEInvoiceBuildInfo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(AllEInvoiceBuildInfo buildInfo) {
        this.buildInfo = buildInfo;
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

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCoBuyerFlag() {
        return coBuyerFlag;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public List<AllEInvoiceCoBuyerInfo> getCoBuyerItems() {
        return coBuyerItems;
    }

    public void setCoBuyerItems(List<AllEInvoiceCoBuyerInfo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }

    public BillCoalQualityVo getCoalQuality() {
        return coalQuality;
    }

    public void setCoalQuality(BillCoalQualityVo coalQuality) {
        this.coalQuality = coalQuality;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public AllEInvoiceEstateLeaseInfo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(AllEInvoiceEstateLeaseInfo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    /**
     * Returns a list of AllEInvoiceEstateSaleInfo, not of the lease-info class, possibly null.
     */
    public List<AllEInvoiceEstateSaleInfo> getEstateLeaseItems() {
        return estateLeaseItems;
    }

    public void setEstateLeaseItems(List<AllEInvoiceEstateSaleInfo> estateLeaseItems) {
        this.estateLeaseItems = estateLeaseItems;
    }

    public AllEInvoiceEstateSaleInfo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(AllEInvoiceEstateSaleInfo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public List<AllEInvoiceEstateSaleInfo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<AllEInvoiceEstateSaleInfo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    public List<ExtraInfoItemVo> getExtraInfoItems() {
        return extraInfoItems;
    }

    public void setExtraInfoItems(List<ExtraInfoItemVo> extraInfoItems) {
        this.extraInfoItems = extraInfoItems;
    }

    /**
     * Returns the stored list itself. Adding to it changes this request's lines.
     */
    public List<AllEInvoiceDetailDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEInvoiceDetailDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    /**
     * Returns 0 for a new request, which the field comment reads as a blue invoice.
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
     * Returns the stored DynamicObject reference, possibly null.
     */
    public DynamicObject getNation() {
        return nation;
    }

    public void setNation(DynamicObject nation) {
        this.nation = nation;
    }

    public String getNationCode() {
        return nationCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public String getNaturalPersonFlag() {
        return naturalPersonFlag;
    }

    public void setNaturalPersonFlag(String naturalPersonFlag) {
        this.naturalPersonFlag = naturalPersonFlag;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getReductionTaxType() {
        return reductionTaxType;
    }

    public void setReductionTaxType(String reductionTaxType) {
        this.reductionTaxType = reductionTaxType;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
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

    public String getShowBuyerAddressTel() {
        return showBuyerAddressTel;
    }

    public void setShowBuyerAddressTel(String showBuyerAddressTel) {
        this.showBuyerAddressTel = showBuyerAddressTel;
    }

    public String getShowBuyerBank() {
        return showBuyerBank;
    }

    public void setShowBuyerBank(String showBuyerBank) {
        this.showBuyerBank = showBuyerBank;
    }

    public String getShowSalerAddressTel() {
        return showSalerAddressTel;
    }

    public void setShowSalerAddressTel(String showSalerAddressTel) {
        this.showSalerAddressTel = showSalerAddressTel;
    }

    public String getShowSalerBank() {
        return showSalerBank;
    }

    public void setShowSalerBank(String showSalerBank) {
        this.showSalerBank = showSalerBank;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * Returns null until set, so a caller summing totals must guard against it.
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

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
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

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public void setBuyerPhone(String buyerPhone) {
        this.buyerPhone = buyerPhone;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    /**
     * Returns the text exactly as set, with no date parsing.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * Accepts any string, including null.
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }
}
