/*
 * Describes a bill sent for matching: header data such as buyer and seller tax numbers, an invoice
 * type and a blue-invoice reference, plus the item rows in items, each a MatchBillDetailVo. Five
 * fields carry a BeanFieldAnnotation key and the rest carry none. TEXTFIELD lists the property
 * names of textField1 to textField5, so code can read those five values by name, for example
 * through MatchBillDetailVo.getPropertyValue, instead of calling each getter. The class holds
 * state only; nothing in it checks or fills any value.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class BillMatchVo {

    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String billNo;
    /**
     * Unlike BillVo's blueinvoiceCode, this field and blueInvoiceNo carry no annotation key.
     */
    private String blueInvoiceCode;
    private String blueInvoiceNo;
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    /**
     * The key buyertaxno is the same key BillVo puts on its field, though there the Java name is
     * buyerTaxpayerId.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;
    private String callbackUrl;
    /**
     * extJson and headExtJson are separate objects; setting one leaves the other as it was.
     */
    private JSONObject extJson;
    private String fillValueRule;
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    /**
     * Each row is a MatchBillDetailVo; the list stays null when no items were set, so check it
     * before iterating.
     */
    private List<MatchBillDetailVo> items;
    private String orgCode;
    private String pushMatchRules;
    private String redReason;
    /**
     * The key is salertaxno, while sellerName below carries no key at all.
     */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String salerTaxNo;
    private String sellerName;
    private JSONObject headExtJson;
    /**
     * textField1 to textField5 are named, in order, by TEXTFIELD; getPropertyValue(vo,
     * TEXTFIELD[0]) resolves to getTextField1(), so renaming a getter makes that lookup quietly
     * return null.
     */
    private String textField1;
    private String textField2;
    private String textField3;
    private String textField4;
    private String textField5;

    /** 单据的文本扩展字段，匹配时写入单据扩展信息 */
    public static final String[] TEXTFIELD = {"textField1", "textField2", "textField3", "textField4", "textField5"};


    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public void setBlueInvoiceCode(String blueInvoiceCode) {
        this.blueInvoiceCode = blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public void setBlueInvoiceNo(String blueInvoiceNo) {
        this.blueInvoiceNo = blueInvoiceNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Returns the held list itself, so changes made through it show in this object.
     */
    public List<MatchBillDetailVo> getItems() {
        return items;
    }

    public void setItems(List<MatchBillDetailVo> items) {
        this.items = items;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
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
}
