/*
 * Query request that lists bill numbers under one organization number, with a flag to limit
 * results to issued invoices. getIssued returns the primitive, so a request whose flag was never
 * set reads as false.
 */
package kd.imc.sim.common.vo.starrysky;

import java.util.List;

public class StarrySkyBillInvoiceQueryRequestVo {

    private List<String> billNos;
    // 是否只查已开具的发票
    private boolean issued;
    private String orgNumber;

    public List<String> getBillNos() {
        return billNos;
    }

    public void setBillNos(List<String> billNos) {
        this.billNos = billNos;
    }

    public boolean getIssued() {
        return issued;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }
}
