/*
 * Extends BillVo with a second, wider set of bill header data: line details as BillDetailNewVo
 * rows, buyer and seller address, phone and bank parts, organization and system codes, match rule
 * strings and special-business blocks such as agricultural goods and estate sale info. Seven
 * properties, autoMerge, batchNo, billNo, buyerAddressAndTel, invoiceType, showBuyerAddressTel and
 * showSalerAddressTel, are declared again here and their accessors override BillVo's, so reads and
 * writes on a BillNewVo use this class's fields while BillVo's own private fields, some with
 * annotation keys, keep their values. Every other field is plain state that defaults to null or 0.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;

public class BillNewVo extends BillVo {

    private AgriculGoodsInfoVo agriculGoodsInfo;
    private String applyOrgCode;
    private String auditType;
    /**
     * autoIssue is separate from BillVo's autoInvoice; each keeps its own value, 0 by default.
     */
    private int autoIssue;
    /**
     * Hides BillVo's autoMerge; because the setter is overridden too, a value set through a
     * BillVo-typed reference to a BillNewVo still lands in this field.
     */
    private int autoMerge;
    private String batchNo;
    private String billCurrency;
    /**
     * billLineDetail and BillVo's billDetail are different lists of different row types; nothing
     * links them, and totalRows is not computed from either.
     */
    private List<BillDetailNewVo> billLineDetail;
    /**
     * Like autoMerge, billNo and batchNo shadow BillVo's fields; BillVo's billNo carries the
     * billno annotation key, which this field does not.
     */
    private String billNo;
    private String businessSystemCode;
    private String buyerAccountNumber;
    private String buyerAddress;
    /**
     * buyerAddressAndTel shadows BillVo's field as well, and is not built from buyerAddress and
     * buyerTelephone; all three are set independently.
     */
    private String buyerAddressAndTel;
    private String buyerBankAccount;
    /**
     * buyerTaxNo is a new field, distinct from BillVo's buyerTaxpayerId, so the two can hold
     * different values.
     */
    private String buyerTaxNo;
    private String buyerTelephone;
    private String cashier;
    /**
     * estateSaleInfo and estateSaleInfoV2 have different types and are stored apart; setting one
     * does not set the other.
     */
    private BillEstateSaleInfoVo estateSaleInfo;
    private EstateSaleInfo estateSaleInfoV2;
    private String etaxationIssueInvAccount;
    private String goodsDiscriptMatchRules;
    private String invoiceOrgCode;
    /**
     * Shadows BillVo's invoiceType; BillVo's invoiceTypes map is a separate field and is not
     * derived from this string.
     */
    private String invoiceType;
    private String issuer;
    private OriginInvoiceInfoVo originInvoiceInfo;
    /**
     * personFlag is an int, so an unset value reads as 0.
     */
    private int personFlag;
    private String sellerAccountNumber;
    private String sellerAddress;
    private String sellerBankAccount;
    /**
     * sellerTaxNo is distinct from BillVo's sellerTaxpayerId.
     */
    private String sellerTaxNo;
    private String sellerTelephone;
    /**
     * showBuyerAddressTel and showSalerAddressTel shadow BillVo's fields, while
     * showSellerAddressTel is a further field that stands apart from showSalerAddressTel.
     */
    private String showBuyerAddressTel;
    private String showBuyerCard;
    private String showSalerAddressTel;
    private String showSellerAddressTel;
    private String showSellerCard;
    private String specialBussinessFlag;
    private String taxMethod;
    private String taxcodeMatchRules;
    /**
     * totalDeduction starts null, unlike BillVo's deduction, which starts at BigDecimal.ZERO; the
     * two are separate fields.
     */
    private BigDecimal totalDeduction;
    /**
     * totalRows is a stored count, 0 by default, changed only through its setter.
     */
    private int totalRows;

    public AgriculGoodsInfoVo getAgriculGoodsInfo() {
        return agriculGoodsInfo;
    }

    public void setAgriculGoodsInfo(AgriculGoodsInfoVo agriculGoodsInfo) {
        this.agriculGoodsInfo = agriculGoodsInfo;
    }

    public String getApplyOrgCode() {
        return applyOrgCode;
    }

    public void setApplyOrgCode(String applyOrgCode) {
        this.applyOrgCode = applyOrgCode;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public int getAutoIssue() {
        return autoIssue;
    }

    public void setAutoIssue(int autoIssue) {
        this.autoIssue = autoIssue;
    }

    public int getAutoMerge() {
        return autoMerge;
    }

    public void setAutoMerge(int autoMerge) {
        this.autoMerge = autoMerge;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBillCurrency() {
        return billCurrency;
    }

    public void setBillCurrency(String billCurrency) {
        this.billCurrency = billCurrency;
    }

    public List<BillDetailNewVo> getBillLineDetail() {
        return billLineDetail;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setBillLineDetail(List<BillDetailNewVo> billLineDetail) {
        this.billLineDetail = billLineDetail;
    }

    public String getBillNo() {
        return billNo;
    }

    /**
     * Overrides BillVo.setBillNo, so even through a BillVo reference the value goes to this
     * class's billNo.
     */
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getBuyerAccountNumber() {
        return buyerAccountNumber;
    }

    public void setBuyerAccountNumber(String buyerAccountNumber) {
        this.buyerAccountNumber = buyerAccountNumber;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerTelephone() {
        return buyerTelephone;
    }

    public void setBuyerTelephone(String buyerTelephone) {
        this.buyerTelephone = buyerTelephone;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public BillEstateSaleInfoVo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(BillEstateSaleInfoVo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    /**
     * Returns null unless setEstateSaleInfoV2 was called; estateSaleInfo is not used as a
     * fallback.
     */
    public EstateSaleInfo getEstateSaleInfoV2() {
        return estateSaleInfoV2;
    }

    public void setEstateSaleInfoV2(EstateSaleInfo estateSaleInfoV2) {
        this.estateSaleInfoV2 = estateSaleInfoV2;
    }

    public String getEtaxationIssueInvAccount() {
        return etaxationIssueInvAccount;
    }

    public void setEtaxationIssueInvAccount(String etaxationIssueInvAccount) {
        this.etaxationIssueInvAccount = etaxationIssueInvAccount;
    }

    public String getGoodsDiscriptMatchRules() {
        return goodsDiscriptMatchRules;
    }

    public void setGoodsDiscriptMatchRules(String goodsDiscriptMatchRules) {
        this.goodsDiscriptMatchRules = goodsDiscriptMatchRules;
    }

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    public void setInvoiceOrgCode(String invoiceOrgCode) {
        this.invoiceOrgCode = invoiceOrgCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * Overrides BillVo.setInvoiceType in the same way as setBillNo.
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public OriginInvoiceInfoVo getOriginInvoiceInfo() {
        return originInvoiceInfo;
    }

    public void setOriginInvoiceInfo(OriginInvoiceInfoVo originInvoiceInfo) {
        this.originInvoiceInfo = originInvoiceInfo;
    }

    public int getPersonFlag() {
        return personFlag;
    }

    /**
     * Any int is accepted; no range is enforced here.
     */
    public void setPersonFlag(int personFlag) {
        this.personFlag = personFlag;
    }

    public String getSellerAccountNumber() {
        return sellerAccountNumber;
    }

    public void setSellerAccountNumber(String sellerAccountNumber) {
        this.sellerAccountNumber = sellerAccountNumber;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public String getSellerTelephone() {
        return sellerTelephone;
    }

    public void setSellerTelephone(String sellerTelephone) {
        this.sellerTelephone = sellerTelephone;
    }

    public String getShowBuyerAddressTel() {
        return showBuyerAddressTel;
    }

    public void setShowBuyerAddressTel(String showBuyerAddressTel) {
        this.showBuyerAddressTel = showBuyerAddressTel;
    }

    public String getShowBuyerCard() {
        return showBuyerCard;
    }

    public void setShowBuyerCard(String showBuyerCard) {
        this.showBuyerCard = showBuyerCard;
    }

    public String getShowSalerAddressTel() {
        return showSalerAddressTel;
    }

    public void setShowSalerAddressTel(String showSalerAddressTel) {
        this.showSalerAddressTel = showSalerAddressTel;
    }

    public String getShowSellerAddressTel() {
        return showSellerAddressTel;
    }

    /**
     * Sets only showSellerAddressTel; showSalerAddressTel keeps its own value.
     */
    public void setShowSellerAddressTel(String showSellerAddressTel) {
        this.showSellerAddressTel = showSellerAddressTel;
    }

    public String getShowSellerCard() {
        return showSellerCard;
    }

    public void setShowSellerCard(String showSellerCard) {
        this.showSellerCard = showSellerCard;
    }

    public String getSpecialBussinessFlag() {
        return specialBussinessFlag;
    }

    public void setSpecialBussinessFlag(String specialBussinessFlag) {
        this.specialBussinessFlag = specialBussinessFlag;
    }

    public String getTaxMethod() {
        return taxMethod;
    }

    public void setTaxMethod(String taxMethod) {
        this.taxMethod = taxMethod;
    }

    public String getTaxcodeMatchRules() {
        return taxcodeMatchRules;
    }

    public void setTaxcodeMatchRules(String taxcodeMatchRules) {
        this.taxcodeMatchRules = taxcodeMatchRules;
    }

    public BigDecimal getTotalDeduction() {
        return totalDeduction;
    }

    public void setTotalDeduction(BigDecimal totalDeduction) {
        this.totalDeduction = totalDeduction;
    }

    public int getTotalRows() {
        return totalRows;
    }

    /**
     * Any int, negative included, is stored; nothing compares it with the size of billLineDetail.
     */
    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }
}
