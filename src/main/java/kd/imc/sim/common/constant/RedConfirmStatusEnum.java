/*
 * Lists the confirmation statuses of red confirmation bills with their two-digit codes and
 * descriptions. Helpers convert a description into its code and tell whether a code allows direct
 * red invoicing. The voidedConfirmStatus set groups codes 05 to 10 as one read-only collection.
 */
package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 红字确认单的确认状态（confirmstatus，税局的状态代码）。
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01", "无需确认"),
    SELLER_WAIT_BUYER("02", "销方录入待购方确认"),
    BUYER_WAIT_SELLER("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认"),
    SELLER_DENIED("05", "作废（销方录入购方否认）"),
    BUYER_DENIED("06", "作废（购方录入销方否认）"),
    TIMEOUT("07", "作废（超72小时未确认）"),
    REVOKED("08", "作废（发起方已撤销）"),
    CONFIRMED_REVOKED("09", "作废（确认后撤销）"),
    ABNORMAL("10", "作废（异常凭证）");

    /**
     * 已作废的状态：这些确认单不再有效，可以重新提交或回退。
     */
    public static final Set<String> voidedConfirmStatus = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SELLER_DENIED.billCode, BUYER_DENIED.billCode, TIMEOUT.billCode, REVOKED.billCode,
            CONFIRMED_REVOKED.billCode, ABNORMAL.billCode)));

    /**
     * The two-digit status code. The voided set and the lookups compare against this field, not
     * against the constant name.
     */
    private final String billCode;
    private final String description;

    RedConfirmStatusEnum(String billCode, String description) {
        this.billCode = billCode;
        this.description = description;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * 状态名称对应的状态代码；不是状态名称时原样返回。
     */
    public static String getBillCodeByDesc(String desc) {
        // Compares against each description with exact equality, so surrounding spaces or
        // different punctuation prevent a match.
        for (RedConfirmStatusEnum status : values()) {
            if (status.description.equals(desc)) {
                return status.billCode;
            }
        }
        // Unmatched input comes back unchanged, so a value that is already a code, such as "04",
        // passes through. "购销双方已确认" becomes "04", and null stays null.
        return desc;
    }

    /**
     * 可以直接开具红票的状态：无需确认或购销双方已确认。
     */
    public static boolean isQuickRedByNumber(String billCode) {
        // Only "01" and "04" return true. Pending codes "02" and "03", voided codes such as "07",
        // and null all return false.
        return NO_CONFIRM.billCode.equals(billCode) || ALL_CONFIRM.billCode.equals(billCode);
    }
}
