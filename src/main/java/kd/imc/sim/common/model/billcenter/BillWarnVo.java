/*
 * Extends BillVo with a warning message and a warning count, both exposed through getters only.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 单据中心取数有警告时返回的单据。
 */
public class BillWarnVo extends BillVo {

    private String warnMsg;
    private int warnNum;

    public String getWarnMsg() {
        return warnMsg;
    }

    public int getWarnNum() {
        return warnNum;
    }
}
