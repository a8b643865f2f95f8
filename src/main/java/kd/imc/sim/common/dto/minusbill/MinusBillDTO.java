/*
 * Holds the input for matching one negative bill: bill number, callback URL, match settings, a set
 * of invoice IDs, organization, buyer and seller, invoice type, red reason, detail lines and a
 * free-form JSON header extension. Only getters and setters are defined; each setter stores its
 * argument directly and nothing validates or defaults the values.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;

public class MinusBillDTO {

    private String billNo;
    private String callbackUrl;
    /**
     * Match settings; see MinusBillMatchConfig for its three string fields.
     */
    private MinusBillMatchConfig config;
    /**
     * A Set, so duplicate IDs collapse into one; null when never set.
     */
    private Set<Long> limitInvoiceIds;
    /**
     * Primitive long, so an organization that was never set reads as 0 rather than null.
     */
    private long orgId;
    private String buyerName;
    private String buyerTaxNo;
    private String invoiceType;
    private String redReason;
    private String salerTaxNo;
    private List<MatchBillDetailVo> items;
    /**
     * Free-form header extension kept as a fastjson JSONObject; its keys are not defined here.
     */
    private JSONObject headExtJson;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }

    public Set<Long> getLimitInvoiceIds() {
        return limitInvoiceIds;
    }

    public void setLimitInvoiceIds(Set<Long> limitInvoiceIds) {
        this.limitInvoiceIds = limitInvoiceIds;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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

    public List<MatchBillDetailVo> getItems() {
        return items;
    }

    public void setItems(List<MatchBillDetailVo> items) {
        this.items = items;
    }

    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
    }
}
