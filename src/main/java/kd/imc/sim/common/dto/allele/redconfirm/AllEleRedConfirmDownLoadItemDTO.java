package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;

/**
 * 红字确认单明细
 */
public class AllEleRedConfirmDownLoadItemDTO {

    /**
     * One red confirmation bill line. The position fields are Strings, while quantity, price,
     * amounts and rate are BigDecimal. BigDecimal.equals counts scale, so 1.0 and 1.00 differ
     * under equals but are equal under compareTo. Accessors only read or write their field.
     */
    private String index;

    /**
     * Also a String, so comparisons with index are textual, and "2" does not equal "02".
     */
    private String blueInvoiceItemIndex;

    /**
     * The goods code, name, spec and unit are free text, taken as given.
     */
    private String goodsCode;

    private String goodsName;

    private String specModel;

    private String unit;

    /**
     * Null when not set. A BigDecimal field is not 0 by default, so arithmetic needs a null check.
     */
    private BigDecimal num;

    /**
     * The unit price is stored without rounding. Its scale is whatever value was passed in.
     */
    private BigDecimal unitPrice;

    /**
     * The line amount. Comparing it with num times unitPrice should use compareTo, because the
     * product's scale is the sum of both scales, for example 2.00 times 3.5 gives 7.000.
     */
    private BigDecimal detailAmount;

    /**
     * This class does not fix whether the rate is written as a fraction or a percentage; it stores
     * whatever value it is given.
     */
    private BigDecimal taxRate;

    /**
     * The line tax amount is a BigDecimal, so its scale is kept as given, like detailAmount.
     */
    private BigDecimal taxAmount;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getBlueInvoiceItemIndex() {
        return blueInvoiceItemIndex;
    }

    public void setBlueInvoiceItemIndex(String blueInvoiceItemIndex) {
        this.blueInvoiceItemIndex = blueInvoiceItemIndex;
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

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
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
