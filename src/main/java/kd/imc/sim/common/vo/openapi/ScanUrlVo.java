/*
 * Holds the inputs for a scan URL: bill amount, bill number, qrKey and seller taxpayer id, stored
 * as given with no checks.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;

public class ScanUrlVo {

    /**
     * Kept as BigDecimal rather than String, unlike the amounts in the red info bill request, so
     * callers pass an already parsed value.
     */
    private BigDecimal billAmount;
    private String billNo;
    private String qrKey;
    private String sellerTaxpayerId;

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }
}
