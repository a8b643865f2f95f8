/*
 * Carries only a batch number string, null until setBatchNo is called.
 */
package kd.imc.bdm.common.dto.BillMatch;

public class BillMatchResultVo {

    private String batchNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
