/*
 * Invoice line model whose fields are paired through BeanFieldAnnotation with entry properties of
 * an invoice or a red confirmation form. Many Java names differ from the property names: goodscode
 * becomes revenueCode, num becomes quantity, rowtype becomes lineProperty and zzstsgl becomes
 * privilegeType. When tracing a value, follow the annotation, not the field name. Quantity, price
 * and tax rate are strings, while amount and tax are BigDecimal.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 发票明细行，字段与发票/红字确认单分录的属性配对。
 */
public class BaseInvoiceItem {

    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;
    // 税收分类编码
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;
    /**
     * Quantity and price are kept as text, so callers convert them before any arithmetic; amount
     * and taxAmount below are already exact decimals.
     */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;
    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal taxAmount;
    // 行性质：0 正常行，1 折扣行，2 被折扣行
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;
    // 增值税特殊管理
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeType;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Returns 0, the normal-row value, when never set, because the field is a primitive int.
     */
    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(String privilegeType) {
        this.privilegeType = privilegeType;
    }
}
