/*
 * Holds risk-control record constants as nested types. The class itself cannot be instantiated.
 */
package kd.imc.sim.common.constant;

/**
 * 风控记录。
 */
public class RiskControlRecordConstant {

    private RiskControlRecordConstant() {
    }

    /**
     * 触发风控的动作。
     */
    public enum ExecuteActionEnum {

        /** 开票 */
        EXECUTE_ACTION_ISSUE
    }
}
