/*
 * Mutable holder for a single reissue bill number, with a plain getter and setter.
 */
package kd.imc.sim.common.vo;

public class BillReIssueCreateRequestItemVo {

    private String reIssueBillNo;

    public String getReIssueBillNo() {
        return reIssueBillNo;
    }

    public void setReIssueBillNo(String reIssueBillNo) {
        this.reIssueBillNo = reIssueBillNo;
    }
}
