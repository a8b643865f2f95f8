/*
 * Holds the string fields of a quick red request for one bill as unchecked get/set pairs that
 * start as null.
 */
package kd.imc.sim.common.vo;

import java.io.Serializable;

public class BillQuickRedVo implements Serializable {
    /**
     * Kept at 1L so serialized instances stay readable after field changes; removed fields are
     * dropped and new ones read as null.
     */
    private static final long serialVersionUID = 1L;

    private String sellerTaxpayerId;

    private String billNo;
    /**
     * 红冲原因
     */
    private String redReason;
    /**
     * 开票人
     */
    private String drawer;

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

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
