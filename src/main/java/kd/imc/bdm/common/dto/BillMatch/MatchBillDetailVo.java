/*
 * Holds one item row of a bill sent for matching, with amounts, quantity and tax rate kept as
 * strings, and offers getPropertyValue to read any bean property by name. EXTRAFIELD names the
 * properties extraField to extraField5 in order, so a caller can loop over that array and fetch
 * each value through getPropertyValue instead of calling five getters.
 */
package kd.imc.bdm.common.dto.BillMatch;

import com.alibaba.fastjson.JSONObject;

public class MatchBillDetailVo {

    /**
     * amount, num, taxRate and tax are strings; nothing here parses or checks them, so a caller
     * must convert them before doing any arithmetic.
     */
    private String amount;
    private String detailId;
    /**
     * extJson and itemExtJson are distinct objects, each null until set.
     */
    private JSONObject extJson;
    private String goodsCode;
    private String goodsName;
    private String num;
    private String revenueCode;
    private String taxRate;
    private String unit;
    private JSONObject itemExtJson;
    private String tax;
    // 税收分类编码
    private String spbm;
    private String specification;
    /**
     * The first of the five extra fields has no digit in its name, so EXTRAFIELD[0] is
     * "extraField", not "extraField1".
     */
    private String extraField;
    private String extraField2;
    private String extraField3;
    private String extraField4;
    private String extraField5;

    /** 明细的扩展字段，匹配时写入明细扩展信息 */
    public static final String[] EXTRAFIELD = {"extraField", "extraField2", "extraField3", "extraField4", "extraField5"};

    /**
     * 读取 bean 的属性值；没有该属性时返回 null。
     */
    public static Object getPropertyValue(Object bean, String propertyName) {
        // Any exception from the lookup turns into null: an unknown name, a null bean and a getter
        // that throws all look alike, and so does a property whose value is simply null.
        try {
            // PropertyUtils finds the getter by JavaBeans naming, so "extraField2" calls
            // getExtraField2(); the value comes back as is, with no type conversion, and a dotted
            // name is read as a nested path.
            return org.apache.commons.beanutils.PropertyUtils.getProperty(bean, propertyName);
        } catch (Exception e) {
            return null;
        }
    }


    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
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

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    public void setItemExtJson(JSONObject itemExtJson) {
        this.itemExtJson = itemExtJson;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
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
}
