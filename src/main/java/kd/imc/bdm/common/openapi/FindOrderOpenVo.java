/*
 * Carries a seller taxpayer id and a serial number as plain strings with matching getters and
 * setters; both start null until set.
 */
package kd.imc.bdm.common.openapi;

public class FindOrderOpenVo {

    private String sellerTaxpayerId;
    private String serialNo;

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
