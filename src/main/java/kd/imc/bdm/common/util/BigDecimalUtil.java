/*
 * Null-tolerant BigDecimal checks and arithmetic for amounts. transDecimal turns null or
 * non-numeric input into zero, and multiply and compare build on it.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额比较与运算
 */
public class BigDecimalUtil {

    /**
     * 为空或等于0
     */
    public static boolean compareZero(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as zero.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 小于0
     */
    public static boolean lessZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * 两数相乘，空值按0处理
     */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return transDecimal(a).multiply(transDecimal(b));
    }

    /**
     * 两数之差的绝对值大于允许误差时返回true
     */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal diff) {
        // True only when the gap strictly exceeds diff. 10.00 against 10.02 with diff 0.01 gives
        // true; with diff 0.02 it gives false.
        return transDecimal(a).subtract(transDecimal(b)).abs().compareTo(transDecimal(diff)) > 0;
    }

    public static boolean isNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            // Accepts BigDecimal syntax such as 1e3 or +5, but not 1,000.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String str = String.valueOf(value).trim();
        // Text that cannot be parsed falls back to zero: "abc" gives 0, and " 12.5 " gives 12.5.
        return isNumber(str) ? new BigDecimal(str) : BigDecimal.ZERO;
    }
}
