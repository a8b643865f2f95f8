/*
 * Holds one line item of a fully digital invoice face as String fields with plain getters and
 * setters. AllEleFullInvoiceResponseDTO carries a list of these in its items field.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票全票面明细
 */
public class AllEleFullInvoiceItemDTO {

    private String goodsCode;

    private String goodsName;

    private String specModel;

    private String unit;

    /**
     * The quantity is kept as text. Nothing here checks its format, so a null or non-numeric value
     * passes through untouched.
     */
    private String num;

    /**
     * Like the other numeric fields here, the unit price is a String. Arithmetic needs parsing
     * first, unlike the BigDecimal fields of AllEleRedConfirmDownLoadItemDTO.
     */
    private String unitPrice;

    /**
     * The line amount is text with whatever scale the source gave. Comparing it with unitPrice
     * times num is only meaningful after parsing both.
     */
    private String detailAmount;

    /**
     * This class does not fix whether the rate is written as a fraction or a percentage; it stores
     * whatever text it is given.
     */
    private String taxRate;

    /**
     * The line tax amount is text, in the same form as detailAmount.
     */
    private String taxAmount;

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

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(String detailAmount) {
        this.detailAmount = detailAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

}
