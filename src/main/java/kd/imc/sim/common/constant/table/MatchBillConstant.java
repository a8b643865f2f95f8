/*
 * Holds constants for matching negative bills. MatchStatusEnum maps each matching stage to its
 * stored string code, from "0" for unprocessed to "3" for failed.
 */
package kd.imc.sim.common.constant.table;

/**
 * 负数单据匹配。
 */
public class MatchBillConstant {

    private MatchBillConstant() {
    }

    /**
     * 匹配状态（matchstatus）。
     */
    public enum MatchStatusEnum {

        UN_PROCESS("0"),
        PROCESSING("1"),
        SUCCESS("2"),
        FAIL("3");

        /**
         * The value written to and compared with matchstatus.
         */
        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
