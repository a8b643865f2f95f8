/*
 * Serializable invoice line for open interfaces. Fields with a BeanFieldAnnotation pair with an
 * invoice entry property, often under another name: taxamount to includeTaxAmount, taxunitprice to
 * includeTaxPrice, zzstsgl to privilegeContent, taxpremark to privilegeFlag and goodscode to
 * revenueCode. Fields without the annotation include detailId, the discount values, goodsCode,
 * revenueName, detailRowNo, redPrice, remainRedQuantity and zeroTaxRateFlag. The twelve-argument
 * constructor fills a subset in one call, and the no-argument one leaves every field at its
 * default.
 */
package kd.imc.bdm.common.openapi;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class InvoiceDetailVo implements Serializable {

    private static final long serialVersionUID = 1L;

    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;
    private String detailId;
    private BigDecimal discountAmount;
    private String discountRate;
    /**
     * goodsCode has no annotation; the entity's goodscode fills revenueCode instead, so this field
     * stays null unless set directly.
     */
    private String goodsCode;
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;
    /**
     * The entity property taxamount maps to includeTaxAmount, while taxAmount below maps to tax.
     * The names do not line up, so swapping them would mix the tax-inclusive total with the tax
     * itself.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxamount")
    private BigDecimal includeTaxAmount;
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice")
    private String includeTaxPrice;
    // 行性质：0 正常行，1 折扣行，2 被折扣行
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeContent;
    // 是否享受优惠政策：1 是
    @BeanFieldAnnotation(dynamicFiled = "taxpremark")
    private int privilegeFlag;
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;
    // 税收分类编码
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;
    private String revenueName;
    /**
     * seq is a primitive int, so an unset value reads as 0 rather than null.
     */
    @BeanFieldAnnotation(dynamicFiled = "seq")
    private int seq;
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal taxAmount;
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;
    /**
     * detailRowNo, redPrice and remainRedQuantity have no annotation, and neither constructor sets
     * them.
     */
    private int detailRowNo;
    private String redPrice;
    private String remainRedQuantity;
    // 零税率标识
    private String zeroTaxRateFlag;

    /**
     * Leaves every object field null and the int fields lineProperty, privilegeFlag, seq and
     * detailRowNo at 0. A lineProperty of 0 reads as a normal row, and a privilegeFlag of 0 is not
     * the value 1 that marks a preferential policy.
     */
    public InvoiceDetailVo() {
    }

    /**
     * Sets goods, quantity, pricing, tax and preferential fields in one call. lineProperty, seq,
     * ids, discount, tax-inclusive and red-invoice fields are left untouched, so lineProperty
     * stays 0, a normal row.
     */
    public InvoiceDetailVo(String goodsName, String specification, String units, String quantity, String price,
            BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode, int privilegeFlag,
            String privilegeContent, String zeroTaxRateFlag) {
        this.goodsName = goodsName;
        this.specification = specification;
        this.units = units;
        this.quantity = quantity;
        this.price = price;
        this.amount = amount;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        // zeroTaxRateFlag has no annotation, so within this class only this constructor and its
        // setter fill it.
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }


    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    public int getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(int privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the tax classification code read from goodscode; revenueName beside it has no
     * pairing and is filled separately.
     */
    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public int getDetailRowNo() {
        return detailRowNo;
    }

    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    public String getRedPrice() {
        return redPrice;
    }

    public void setRedPrice(String redPrice) {
        this.redPrice = redPrice;
    }

    public String getRemainRedQuantity() {
        return remainRedQuantity;
    }

    public void setRemainRedQuantity(String remainRedQuantity) {
        this.remainRedQuantity = remainRedQuantity;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
