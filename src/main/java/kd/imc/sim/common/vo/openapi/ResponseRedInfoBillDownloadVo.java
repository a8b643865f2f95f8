/*
 * Returns a downloaded list of red info bills together with a count.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

public class ResponseRedInfoBillDownloadVo {

    private List<ResponseRedInfoBillVo> redInfoBills;
    // 信息表总数
    private int totals;

    public List<ResponseRedInfoBillVo> getRedInfoBills() {
        return redInfoBills;
    }

    public void setRedInfoBills(List<ResponseRedInfoBillVo> redInfoBills) {
        this.redInfoBills = redInfoBills;
    }

    /**
     * totals is set separately from redInfoBills, and nothing here ties it to the size of the
     * list.
     */
    public int getTotals() {
        return totals;
    }

    public void setTotals(int totals) {
        this.totals = totals;
    }
}
