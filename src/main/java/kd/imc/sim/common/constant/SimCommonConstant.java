package kd.imc.sim.common.constant;

public class SimCommonConstant {

    /** 提示信息显示的毫秒数 */
    public static final int SHOW_TIME = 3000;

    /**
     * A private constructor keeps this class as a holder of constants.
     */
    private SimCommonConstant() {
    }
}
