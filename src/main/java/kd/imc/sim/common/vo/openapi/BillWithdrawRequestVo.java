/*
 * Carries a request to withdraw bills: an organisation code, a seller taxpayer id and a list of
 * serial numbers, held as plain fields behind getters and setters with no checks.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

public class BillWithdrawRequestVo {

    private String orgCode;
    private String sellerTaxpayerId;
    private List<String> serialNos;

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

    public List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getSerialNos.
     */
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
