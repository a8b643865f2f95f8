/*
 * Carries a batch number and a bill number as plain strings set through setters; both start null.
 */
package kd.imc.bdm.common.openapi;

public class FindOrderOpenNewVo {

    private String batchNo;
    private String billNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
