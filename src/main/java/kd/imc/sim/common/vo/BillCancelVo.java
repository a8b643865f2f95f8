/*
 * Holds the string fields of a bill cancel request as plain get/set pairs with no validation, so
 * each field is null until set.
 */
package kd.imc.sim.common.vo;

import java.io.Serializable;

public class BillCancelVo implements Serializable {

    /**
     * The fixed serialVersionUID lets Java serialization read streams written before fields were
     * added or removed; new fields then come back null instead of the read failing.
     */
    private static final long serialVersionUID = 1L;

    private String sellerTaxpayerId;

    private String billNo;

    private String canceler;

    private String abolishReason;

    private String orgCode;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCanceler() {
        return canceler;
    }

    public void setCanceler(String canceler) {
        this.canceler = canceler;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

}
