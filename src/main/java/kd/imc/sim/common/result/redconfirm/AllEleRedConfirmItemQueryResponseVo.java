/*
 * Holds one item of an all-electronic red confirmation query response. Indexes, code, name,
 * specification and units are text, while quantity, price, amount, tax rate and tax amount are
 * BigDecimal. The accessors store values exactly as given, with no rounding or validation.
 */
package kd.imc.sim.common.result.redconfirm;

import java.math.BigDecimal;

public class AllEleRedConfirmItemQueryResponseVo {

    // 对应蓝票明细序号
    private String blueInvoiceItemIndex;
    /**
     * index and blueInvoiceItemIndex are both text. Matching either against the Integer keys of
     * the map from RedConfirmOriginalSeqHelper needs a parse first.
     */
    private String index;
    private String revenueCode;
    private String goodsName;
    private String specification;
    private String units;
    private BigDecimal quantity;
    private BigDecimal price;
    private BigDecimal amount;
    /**
     * taxRate is a BigDecimal here, while InvoiceCheckService reads an item's taxrate as a string.
     */
    private BigDecimal taxRate;
    private BigDecimal taxAmount;

    public String getBlueInvoiceItemIndex() {
        return blueInvoiceItemIndex;
    }

    public void setBlueInvoiceItemIndex(String blueInvoiceItemIndex) {
        this.blueInvoiceItemIndex = blueInvoiceItemIndex;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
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

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
