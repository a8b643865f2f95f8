/*
 * Extends BillVo with an error message and failure and success counts. Only successNum has no
 * setter.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 单据中心取数失败时返回的单据。
 */
public class BillErrorVo extends BillVo {

    private String errorMsg;
    private int failNum;
    private int successNum;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public int getSuccessNum() {
        return successNum;
    }
}
