/*
 * Null-tolerant BigDecimal checks and a tax-inclusive conversion.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算工具
 */
public class MathUtils {

    public static boolean isZero(BigDecimal value) {
        // Null counts as zero, so isNotZero(null) is false.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return isZero(value);
    }

    public static boolean isNotZero(BigDecimal value) {
        return !isZero(value);
    }

    /**
     * 是否为负数（null 视为非负）
     */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * 不含税金额按税率换算为含税金额，保留两位
     */
    public static BigDecimal notIncludeTaxConvertToHs(BigDecimal amount, BigDecimal taxRate) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = taxRate == null ? BigDecimal.ZERO : taxRate;
        // Example: 100 at rate 0.13 gives 113.00. A null rate is treated as 0, giving 100.00, and
        // a null amount returns 0.
        return amount.multiply(BigDecimal.ONE.add(rate)).setScale(2, RoundingMode.HALF_UP);
    }
}
