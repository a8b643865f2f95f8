/*
 * Serializable detail line of a bill, holding goods, quantity, price, amounts, tax, discount role
 * and extension fields. Fields tagged with BeanFieldAnnotation name the entity property they pair
 * with, and untagged fields have none. The no-arg constructor leaves every field at its default.
 * The second constructor builds a discount line and derives whichever amount is missing from the
 * tax. Quantities, prices and rates are kept as strings and amounts as BigDecimal.
 */
package kd.imc.bdm.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class BillDetailVo implements Serializable {

    /**
     * A fixed version id keeps serialized lines readable while the field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The tax-exclusive line amount, paired with property amount; the discount constructor derives
     * it as the inclusive amount minus the tax.
     */
    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;
    // 扣除额
    private BigDecimal deduction;
    /**
     * Untagged, so it has no paired entity property.
     */
    private String detailId;
    /**
     * A fastjson object for extra values; it is untagged and not validated here.
     */
    private JSONObject extJson;
    /**
     * The five extension fields map to extrafield and then extrafield2 through extrafield5, so the
     * first property name has no digit.
     */
    @BeanFieldAnnotation(dynamicFiled = "extrafield")
    private String extraField;
    @BeanFieldAnnotation(dynamicFiled = "extrafield2")
    private String extraField2;
    @BeanFieldAnnotation(dynamicFiled = "extrafield3")
    private String extraField3;
    @BeanFieldAnnotation(dynamicFiled = "extrafield4")
    private String extraField4;
    @BeanFieldAnnotation(dynamicFiled = "extrafield5")
    private String extraField5;
    /**
     * Untagged; the entity's goodscode property pairs with revenueCode instead, so the names cross
     * over.
     */
    private String goodsCode;
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsName;
    /**
     * Paired with property taxamount, which here holds the tax-inclusive amount, while property
     * tax pairs with taxAmount.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxamount")
    private BigDecimal includeTaxAmount;
    /**
     * Kept as text and paired with taxunitprice, while price pairs with unitprice.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice")
    private String includeTaxPrice;
    // 行性质：0 正常行，1 折扣行，2 被折扣行
    @BeanFieldAnnotation(dynamicFiled = "rowtype")
    private int lineProperty;
    private String materialType;
    /**
     * originalSeq and originaldetailRowNo are boxed Integers, so unset means null, unlike
     * detailRowNo, which reads 0.
     */
    private Integer originalSeq;
    private Integer originaldetailRowNo;
    /**
     * Text, so its scale and format are whatever the source supplied.
     */
    @BeanFieldAnnotation(dynamicFiled = "unitprice")
    private String price;
    // 优惠政策内容（增值税特殊管理）
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String privilegeContent;
    // 是否享受优惠政策：1 是
    @BeanFieldAnnotation(dynamicFiled = "taxpremark")
    private Integer privilegeFlag;
    /**
     * The quantity is text paired with num and is never parsed in this class.
     */
    @BeanFieldAnnotation(dynamicFiled = "num")
    private String quantity;
    // 税收分类编码
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String revenueCode;
    /**
     * Untagged, unlike revenueCode, so only the code has a paired property.
     */
    private String revenueName;
    /**
     * Paired with property specification, under the same name.
     */
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;
    /**
     * The tax on the line, paired with property tax; the discount constructor uses it to derive
     * the other amount.
     */
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal taxAmount;
    /**
     * A rate string paired with taxrate; its format (such as "0.13" or "13%") is not fixed here.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;
    /**
     * Paired with property unit, which is singular while the field is plural.
     */
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String units;
    /**
     * A primitive int that defaults to 0 when unset.
     */
    private int detailRowNo;
    /**
     * Untagged; the discount constructor seeds it from the amount basis chosen by includeTaxFlag.
     */
    private BigDecimal remainAmount;
    /**
     * Paired with billsourceid and links the line back to its source bill.
     */
    @BeanFieldAnnotation(dynamicFiled = "billsourceid")
    private String billSourceId;
    // 原始商品名称、数量、单位、单价（映射开票项前）
    private String oriGoodsName;
    /**
     * The original quantity, unit and unit price are untagged text, so they have no paired entity
     * property.
     */
    private String oriNum;
    private String oriUnit;
    private String oriUnitPrice;
    // 煤炭种类代码
    private String coalTypeCode;

    /**
     * Leaves lineProperty at 0 (a normal line) and every object field null.
     */
    public BillDetailVo() {
    }

    /**
     * 折扣行：amount 在含税时为含税金额，否则为不含税金额，taxAmount 为折扣税额。
     */
    public BillDetailVo(String goodsName, BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode,
            String revenueName, Integer privilegeFlag, String privilegeContent, int includeTaxFlag) {
        // Name, rate, tax and policy fields are copied directly from the arguments; only the pair
        // of amounts is derived.
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        // The line is always marked as a discount line (1), whatever the inputs.
        this.lineProperty = 1;
        // With flag 1, amount is taken as tax-inclusive: 100 with tax 13 gives includeTaxAmount
        // 100 and amount 87. Any other flag treats it as exclusive: 100 with tax 13 gives
        // includeTaxAmount 113.
        if (includeTaxFlag == 1) {
            this.includeTaxAmount = amount;
            // A null amount or taxAmount throws NullPointerException on either branch.
            this.amount = amount.subtract(taxAmount);
        } else {
            this.amount = amount;
            this.includeTaxAmount = amount.add(taxAmount);
        }
        // Uses the same basis the caller passed, so flag 1 gives 100 in the example above and any
        // other flag gives 100 as well, taken there as the exclusive figure.
        this.remainAmount = includeTaxFlag == 1 ? this.includeTaxAmount : this.amount;
    }


    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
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

    /**
     * The setters do not keep amount, taxAmount and includeTaxAmount consistent; each one is
     * stored on its own.
     */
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

    /**
     * No range check is made, so any int is stored as given.
     */
    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public Integer getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(Integer originalSeq) {
        this.originalSeq = originalSeq;
    }

    public Integer getOriginaldetailRowNo() {
        return originaldetailRowNo;
    }

    public void setOriginaldetailRowNo(Integer originaldetailRowNo) {
        this.originaldetailRowNo = originaldetailRowNo;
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

    public Integer getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(Integer privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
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

    /**
     * Changes only revenueCode; goodsCode and revenueName are left as they were.
     */
    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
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

    public BigDecimal getRemainAmount() {
        return remainAmount;
    }

    /**
     * Overwrites the value the discount constructor derived, and nothing recomputes it from the
     * amounts.
     */
    public void setRemainAmount(BigDecimal remainAmount) {
        this.remainAmount = remainAmount;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public String getOriUnitPrice() {
        return oriUnitPrice;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    public String getCoalTypeCode() {
        return coalTypeCode;
    }

    /**
     * Stored as given with no check against known codes.
     */
    public void setCoalTypeCode(String coalTypeCode) {
        this.coalTypeCode = coalTypeCode;
    }
}
