/*
 * Carries the two lookup keys for an equipment query, an organisation code and a seller taxpayer
 * id, as plain strings with no checks.
 */
package kd.imc.sim.common.vo.openapi;

public class FindEquipmentVo {

    private String orgCode;
    private String sellerTaxpayerId;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }
}
