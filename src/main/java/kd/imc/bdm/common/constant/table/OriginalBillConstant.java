/*
 * Tells whether a bill source type marks a bill that a reversal generated.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票申请单（sim_original_bill）。
 */
public class OriginalBillConstant {

    /** 冲销生成的单据类型（billsourcetype）：B 红冲单，C 作废冲销单 */
    private static final String[] SPECIAL_SOURCE_TYPES = {"B", "C"};

    public static boolean isSpecialSourcType(String billSourceType) {
        // Checks against the two codes by equality, so null or any other value, including
        // lowercase "b", returns false.
        for (String type : SPECIAL_SOURCE_TYPES) {
            if (type.equals(billSourceType)) {
                return true;
            }
        }
        return false;
    }
}
