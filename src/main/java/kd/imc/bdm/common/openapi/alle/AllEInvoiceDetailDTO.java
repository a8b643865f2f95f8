/*
 * Holds one invoice line for AllEInvoiceRequestDTO, whose invoiceDetail list names this class as
 * its classType. Most fields carry a key through BeanFieldAnnotation, while coalTypeCode,
 * discountAmount, extJson and goodsCode carry none. The amounts are BigDecimal, but price,
 * quantity and taxRate are strings, so callers must parse them before doing arithmetic.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class AllEInvoiceDetailDTO {

    /**
     * Bound to the key amount and null until set.
     */
    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;
    // 煤炭种类代码
    private String coalTypeCode;
    /**
     * Declares no key and stays null until set.
     */
    private BigDecimal discountAmount;
    /**
     * A fastjson JSONObject kept by reference. The getter hands back the same object, so a
     * caller's edits land in this line.
     */
    private JSONObject extJson;
    /**
     * Carries no annotation. The key goodscode belongs to revenueCode below, so keep the two apart
     * when renaming.
     */
    private String goodsCode;
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;
    /**
     * Bound to taxamount, while the tax itself is in taxAmount under the key tax. The similar
     * names pair with different keys.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxamount")
    private BigDecimal includeTaxAmount;
    /**
     * A primitive int under rowtype that reads 0 until set.
     */
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;
    /**
     * Kept as a String under unitprice, while taxUnitPrice under taxunitprice is a BigDecimal, so
     * the two need different handling.
     */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;
    // 增值税特殊管理
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeType;
    /**
     * A string under num. For example, "2" and "2.0" differ as text even though both parse to
     * equal BigDecimal values under compareTo.
     */
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;
    /**
     * Bound to the key tax and null until set.
     */
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal taxAmount;
    /**
     * A string, so it must be parsed before it is used in any calculation.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;
    /**
     * A primitive int under seq that reads 0 until numbered. Nothing here keeps line numbers
     * unique or in order.
     */
    @BeanFieldAnnotation(dynamicFiled = "seq")
    private int seq;
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;
    /**
     * A BigDecimal, unlike price, under taxunitprice.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice")
    private BigDecimal taxUnitPrice;
    /**
     * Bound to the key unit, which differs from the field name.
     */
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCoalTypeCode() {
        return coalTypeCode;
    }

    public void setCoalTypeCode(String coalTypeCode) {
        this.coalTypeCode = coalTypeCode;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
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

    public String getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(String privilegeType) {
        this.privilegeType = privilegeType;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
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

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public void setTaxUnitPrice(BigDecimal taxUnitPrice) {
        this.taxUnitPrice = taxUnitPrice;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
