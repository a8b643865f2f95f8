/*
 * Carries a bill's header data for invoicing: parties, amounts and tax flags, issue and match
 * settings, red-invoice references, text fields and lists of detail, traveller and estate rows.
 * Many fields carry a BeanFieldAnnotation whose dynamicFiled gives a lower-case key, and list
 * fields add their element class through classType; the Java names often differ from these keys,
 * so look the key up rather than guess it from the name. Apart from setInvoiceTypes(String,
 * String, String), which builds the invoiceTypes map from a comma list, the class only stores what
 * callers set. It is Serializable, and subclasses such as BillNewVo override some of its
 * accessors.
 */
package kd.imc.bdm.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoalQualityVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

public class BillVo implements Serializable {

    /**
     * Changing this value makes earlier serialized BillVo objects fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only annotated fields carry a key; unannotated ones such as applicant and batchNo have none
     * here.
     */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;
    private String applicant;
    // 是否自动开票：1 是
    private int autoInvoice;
    // 合并规则：0 不合并，1、2、3 按不同规则合并
    private int autoMerge;
    private String batchNo;
    /**
     * batchQuantity is a boxed Integer, so unset reads as null, unlike the int fields, which read
     * as 0.
     */
    private Integer batchQuantity;
    private String billDate;
    /**
     * classType gives BillDetailVo, the element type of this list; keep the two in step if either
     * one changes.
     */
    @BeanFieldAnnotation(dynamicFiled = "sim_original_bill_item", classType = BillDetailVo.class)
    private List<BillDetailVo> billDetail;
    /**
     * billDiscountAmount has no annotation key and starts null.
     */
    private BigDecimal billDiscountAmount;
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String billNo;
    // 单据性质：1 正数，-1 负数
    @BeanFieldAnnotation(dynamicFiled = "billproperties")
    private int billProperty;
    // 单据来源
    @BeanFieldAnnotation(dynamicFiled = "billsource")
    private String billSource;
    /**
     * blueinvoiceCode and blueinvoiceNo are spelled with a lower-case i, so their accessors are
     * getBlueinvoiceCode and getBlueinvoiceNo, not getBlueInvoiceCode as on BillMatchVo.
     */
    @BeanFieldAnnotation(dynamicFiled = "blueinvoicecode")
    private String blueinvoiceCode;
    @BeanFieldAnnotation(dynamicFiled = "blueinvoiceno")
    private String blueinvoiceNo;
    private BillBuildInfoVo buildInfo;
    /**
     * The key buyeraddr differs from the Java name buyerAddressAndTel; likewise
     * buyerBankAndAccount uses buyerbank.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyeraddr")
    private String buyerAddressAndTel;
    @BeanFieldAnnotation(dynamicFiled = "buyerbank")
    private String buyerBankAndAccount;
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    // 购方性质：0 企业，1 个人，2 非企业性单位
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private int buyerProperty;
    /**
     * Recipient mail and phone use the keys buyeremail and buyerphone.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerRecipientMail;
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String buyerRecipientPhone;
    /**
     * buyerTaxpayerId uses the key buyertaxno, the same key BillMatchVo puts on its buyerTaxNo.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;
    private String cardType;
    /**
     * buildInfo, coalQuality and estateLeaseInfo are single objects with no annotation key, while
     * the list fields carry keys along with a classType.
     */
    private BillCoalQualityVo coalQuality;
    private String contractDate;
    private String creator;
    /**
     * deduction starts at BigDecimal.ZERO, so a caller that never sets it reads zero, not null;
     * the other BigDecimal fields start null.
     */
    @BeanFieldAnnotation(dynamicFiled = "deduction")
    private BigDecimal deduction = BigDecimal.ZERO;
    // 设备编号
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String deviceNo;
    /**
     * drawer, payee and reviewer use keys equal to their own names in lower case.
     */
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;
    /**
     * estateLeaseInfo is a single object and estateLeaseItems a list of the same type; the two are
     * stored apart.
     */
    private BillEstateLeaseInfoVo estateLeaseInfo;
    @BeanFieldAnnotation(dynamicFiled = "estatesales", classType = BillEstateLeaseInfoVo.class)
    private List<BillEstateLeaseInfoVo> estateLeaseItems;
    /**
     * Dates such as billDate, contractDate, exchangeDate and originalIssueTime are strings;
     * nothing here parses or checks their format.
     */
    private String exchangeDate;
    /**
     * extJson is null until set; nothing here creates an empty object.
     */
    private JSONObject extJson;
    // 匹配到开票项后的取值规则
    private String fillValueRule;
    /**
     * includeTaxAmount carries the key totalamount, while totalAmount below carries invoiceamount;
     * do not pair fields and keys by their names.
     */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount;
    // 含税标志：1 含税，0 不含税
    @BeanFieldAnnotation(dynamicFiled = "hsbz")
    private int includeTaxFlag;
    // 红字信息表/红字确认单编号
    @BeanFieldAnnotation(dynamicFiled = "infocode")
    private String infoCode;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    // 是否数电纸票：1 是
    @BeanFieldAnnotation(dynamicFiled = "iselepaper")
    private String isElePaper;
    // 开票业务管控类型
    private String issueBizType;
    /**
     * nationCode, nation and nationPk are three separate fields; none is filled from another in
     * this class.
     */
    private String nationCode;
    private String orgCode;
    /**
     * orgId is a boxed Long with the key orgid, while orgCode beside it has no key.
     */
    @BeanFieldAnnotation(dynamicFiled = "orgid")
    private Long orgId;
    private String originalIssueTime;
    @BeanFieldAnnotation(dynamicFiled = "payee")
    private String payee;
    // 明细匹配开票项的规则
    private String pushMatchRules;
    @BeanFieldAnnotation(dynamicFiled = "redreason")
    private String redReason;
    /**
     * remark maps to the key invoiceremark.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoiceremark")
    private String remark;
    @BeanFieldAnnotation(dynamicFiled = "reviewer")
    private String reviewer;
    /**
     * sellerName and sellerTaxpayerId use the saler spelling in their keys, salername and
     * salertaxno.
     */
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;
    /**
     * The four show fields have no keys and are set independently of buyerAddressAndTel and the
     * bank fields.
     */
    private String showBuyerAddressTel;
    private String showBuyerBank;
    private String showSalerAddressTel;
    private String showSalerBank;
    // 特定业务类型
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialType;
    /**
     * terminalNo has no key, while deviceNo above maps to jqbh.
     */
    private String terminalNo;
    /**
     * textField1 to textField5 use the keys textfield1 to textfield5, the lower-case forms of
     * their names.
     */
    @BeanFieldAnnotation(dynamicFiled = "textfield1")
    private String textField1;
    @BeanFieldAnnotation(dynamicFiled = "textfield2")
    private String textField2;
    @BeanFieldAnnotation(dynamicFiled = "textfield3")
    private String textField3;
    @BeanFieldAnnotation(dynamicFiled = "textfield4")
    private String textField4;
    @BeanFieldAnnotation(dynamicFiled = "textfield5")
    private String textField5;
    /**
     * totalAmount uses the key invoiceamount; it is stored as given and not computed from
     * billDetail or totalTaxAmount.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount;
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount;
    @BeanFieldAnnotation(dynamicFiled = "travelers", classType = BillTravlerInfoVo.class)
    private List<BillTravlerInfoVo> travelerList;
    /**
     * blueInvoiceType, with an upper-case I, has no annotation key, unlike blueinvoiceCode.
     */
    private String blueInvoiceType;
    @BeanFieldAnnotation(dynamicFiled = "estatesales", classType = BillEstateSaleItemVo.class)
    private List<BillEstateSaleItemVo> estateSaleItems;
    /**
     * fromBillPush and condition are primitive booleans, false until set.
     */
    private boolean fromBillPush;
    /**
     * invoiceTypes is null until one of the two setInvoiceTypes overloads runs; the String
     * overload never leaves it null.
     */
    private Map<String,BigDecimal> invoiceTypes;
    /**
     * originalIncludeTaxAmount is kept apart from includeTaxAmount; nothing here copies one into
     * the other.
     */
    private BigDecimal originalIncludeTaxAmount;
    /**
     * priority is an int, 0 when unset; no ordering is applied to it here.
     */
    private int priority;
    // 红字确认单的录入方
    @BeanFieldAnnotation(dynamicFiled = "salerorbuyer")
    private String salerOrBuyer;
    /**
     * systemSource and wxId map to systemsource and wxid; billSource above maps to billsource.
     */
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;
    // 单据有效状态
    @BeanFieldAnnotation(dynamicFiled = "validstate")
    private int validState;
    @BeanFieldAnnotation(dynamicFiled = "wxid")
    private String wxId;
    /**
     * nation holds a DynamicObject reference as given; nationPk, a primitive long, reads 0 when
     * unset.
     */
    private DynamicObject nation;
    private long nationPk;
    // 推送时的原始购方信息
    private String oriBuyerAddr;
    /**
     * The ori buyer fields are kept apart from buyerName, buyerAddressAndTel and
     * buyerBankAndAccount, so both sets of values can coexist.
     */
    private String oriBuyerBank;
    private String oriBuyerName;
    /**
     * Seller address and bank use the keys saleraddr and salerbank.
     */
    @BeanFieldAnnotation(dynamicFiled = "saleraddr")
    private String sellerAddressAndTel;
    @BeanFieldAnnotation(dynamicFiled = "salerbank")
    private String sellerBankAndAccount;
    /**
     * taxRate is a header-level string and is not parsed here.
     */
    private String taxRate;
    // 征税方式
    private String taxationStyle;
    // 减按征税类型
    private String reductionTaxType;
    // 作废状态：1 已作废
    private int cancalState;

    // 按条件（物料）匹配开票项
    private boolean condition;

    /**
     * The boolean getter uses the get prefix, which JavaBeans introspection also accepts for
     * boolean properties, so the property name stays condition.
     */
    public boolean getCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    /**
     * 由单据上的票种、销方税号和设备编号给出可开票种（不限额）。
     */
    public void setInvoiceTypes(String invoiceType, String salerTaxNo, String deviceNo) {
        // A LinkedHashMap keeps the types in the order they first appear in the comma list.
        Map<String, BigDecimal> types = new java.util.LinkedHashMap<>();
        // A null invoiceType yields an empty map rather than null, and so does an empty or blank
        // string, whose single token trims to empty.
        if (invoiceType != null) {
            // Example: "4, 26,,4" splits into "4", " 26", "" and "4"; the blank token is skipped
            // and the second "4" reuses the first key, giving keys 4 and 26 in that order.
            for (String type : invoiceType.split(",")) {
                if (!type.trim().isEmpty()) {
                    // Each trimmed type maps to the same fixed amount, 99999999999, as a fresh
                    // BigDecimal.
                    types.put(type.trim(), new BigDecimal("99999999999"));
                }
            }
        }
        // The new map replaces any earlier one; entries from a previous call are not merged in.
        this.invoiceTypes = types;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    /**
     * An unset value reads 0, which is not the 1 the field comment names.
     */
    public int getAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(int autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public int getAutoMerge() {
        return autoMerge;
    }

    /**
     * Accepts any int; with no call, autoMerge stays 0, which the field comment gives as no
     * merging.
     */
    public void setAutoMerge(int autoMerge) {
        this.autoMerge = autoMerge;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Integer getBatchQuantity() {
        return batchQuantity;
    }

    public void setBatchQuantity(Integer batchQuantity) {
        this.batchQuantity = batchQuantity;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    /**
     * Returns the stored list itself, or null when no details were set.
     */
    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
    }

    public BigDecimal getBillDiscountAmount() {
        return billDiscountAmount;
    }

    public void setBillDiscountAmount(BigDecimal billDiscountAmount) {
        this.billDiscountAmount = billDiscountAmount;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public int getBillProperty() {
        return billProperty;
    }

    /**
     * Any int is stored; an unset value reads 0, which is neither of the two values the field
     * comment lists.
     */
    public void setBillProperty(int billProperty) {
        this.billProperty = billProperty;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getBlueinvoiceCode() {
        return blueinvoiceCode;
    }

    public void setBlueinvoiceCode(String blueinvoiceCode) {
        this.blueinvoiceCode = blueinvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueinvoiceNo;
    }

    public void setBlueinvoiceNo(String blueinvoiceNo) {
        this.blueinvoiceNo = blueinvoiceNo;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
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

    /**
     * Without a call, buyerProperty reads 0, the first value in the field comment's list.
     */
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

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public BillCoalQualityVo getCoalQuality() {
        return coalQuality;
    }

    public void setCoalQuality(BillCoalQualityVo coalQuality) {
        this.coalQuality = coalQuality;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    /**
     * Passing null replaces the ZERO default, after which getDeduction returns null.
     */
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

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public List<BillEstateLeaseInfoVo> getEstateLeaseItems() {
        return estateLeaseItems;
    }

    public void setEstateLeaseItems(List<BillEstateLeaseInfoVo> estateLeaseItems) {
        this.estateLeaseItems = estateLeaseItems;
    }

    public String getExchangeDate() {
        return exchangeDate;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public void setFillValueRule(String fillValueRule) {
        this.fillValueRule = fillValueRule;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    /**
     * Without a call the flag reads 0, one of the two values the field comment lists.
     */
    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * Stores one string as is; it does not touch invoiceTypes, which only the setInvoiceTypes
     * overloads set.
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getIsElePaper() {
        return isElePaper;
    }

    /**
     * isElePaper is a String, so compare it as text, not as a number, against the 1 its field
     * comment names.
     */
    public void setIsElePaper(String isElePaper) {
        this.isElePaper = isElePaper;
    }

    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    public String getNationCode() {
        return nationCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    /**
     * Stored as given; this class does not parse the rule string.
     */
    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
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

    /**
     * specialType maps to specialtype; any string is stored.
     */
    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getTextField1() {
        return textField1;
    }

    public void setTextField1(String textField1) {
        this.textField1 = textField1;
    }

    public String getTextField2() {
        return textField2;
    }

    public void setTextField2(String textField2) {
        this.textField2 = textField2;
    }

    public String getTextField3() {
        return textField3;
    }

    public void setTextField3(String textField3) {
        this.textField3 = textField3;
    }

    public String getTextField4() {
        return textField4;
    }

    public void setTextField4(String textField4) {
        this.textField4 = textField4;
    }

    public String getTextField5() {
        return textField5;
    }

    public void setTextField5(String textField5) {
        this.textField5 = textField5;
    }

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

    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<BillTravlerInfoVo> travelerList) {
        this.travelerList = travelerList;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    public boolean getFromBillPush() {
        return fromBillPush;
    }

    public void setFromBillPush(boolean fromBillPush) {
        this.fromBillPush = fromBillPush;
    }

    /**
     * Returns the map itself, so a caller's changes to it show here.
     */
    public Map<String,BigDecimal> getInvoiceTypes() {
        return invoiceTypes;
    }

    /**
     * Stores the given map reference, null included, replacing whatever the String overload built.
     */
    public void setInvoiceTypes(Map<String,BigDecimal> invoiceTypes) {
        this.invoiceTypes = invoiceTypes;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSalerOrBuyer() {
        return salerOrBuyer;
    }

    /**
     * Any string is stored; the key is salerorbuyer.
     */
    public void setSalerOrBuyer(String salerOrBuyer) {
        this.salerOrBuyer = salerOrBuyer;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public int getValidState() {
        return validState;
    }

    /**
     * validState is an int, 0 until set.
     */
    public void setValidState(int validState) {
        this.validState = validState;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
    }

    public DynamicObject getNation() {
        return nation;
    }

    public void setNation(DynamicObject nation) {
        this.nation = nation;
    }

    public long getNationPk() {
        return nationPk;
    }

    /**
     * Does not look up or change nation or nationCode.
     */
    public void setNationPk(long nationPk) {
        this.nationPk = nationPk;
    }

    public String getOriBuyerAddr() {
        return oriBuyerAddr;
    }

    public void setOriBuyerAddr(String oriBuyerAddr) {
        this.oriBuyerAddr = oriBuyerAddr;
    }

    public String getOriBuyerBank() {
        return oriBuyerBank;
    }

    public void setOriBuyerBank(String oriBuyerBank) {
        this.oriBuyerBank = oriBuyerBank;
    }

    public String getOriBuyerName() {
        return oriBuyerName;
    }

    /**
     * Sets only the ori copy; buyerName keeps its own value.
     */
    public void setOriBuyerName(String oriBuyerName) {
        this.oriBuyerName = oriBuyerName;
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

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxationStyle() {
        return taxationStyle;
    }

    /**
     * taxationStyle and reductionTaxType are free strings with no key and no check here.
     */
    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    public String getReductionTaxType() {
        return reductionTaxType;
    }

    public void setReductionTaxType(String reductionTaxType) {
        this.reductionTaxType = reductionTaxType;
    }

    public int getCancalState() {
        return cancalState;
    }

    /**
     * Without a call cancalState reads 0, not the 1 the field comment gives for a cancelled bill.
     */
    public void setCancalState(int cancalState) {
        this.cancalState = cancalState;
    }
}
