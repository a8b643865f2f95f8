/*
 * Fits quantities to at most 13 decimals and 25 total digits, with no invoice-type flag. calcNum
 * derives a quantity from amount and price, and getNumStrValue normalizes a quantity string. Both
 * end in the private getValue, which counts integer digits with PriceHelper.integerLength.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 数量的位数处理：最多 13 位小数、整数与小数合计 25 位
 */
public class UnitPriceHelper {

    private static final int NUM_SCALE = 13;
    private static final int NUM_LENGTH = 25;

    /**
     * 数量 = 金额 / 单价；单价为空或 0 时返回 0
     */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        // A zero or missing price returns 0 before any division, so no ArithmeticException is
        // thrown.
        if (amount == null || price == null || price.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return getValue(amount.divide(price, NUM_SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 字符串数量规范化：为空原样返回，非数字或整数位超长时抛出提示
     */
    public static String getNumStrValue(String value, String name) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        BigDecimal decimal;
        try {
            decimal = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s[%2$s]格式有误", "UnitPriceHelper_0",
                    "imc-sim-common", new Object[0]), name, value));
        }
        // Only the integer part is limited here. Decimals beyond 13 are rounded half-up rather
        // than rejected.
        if (PriceHelper.integerLength(decimal) > NUM_LENGTH) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s[%2$s]整数部分超长", "UnitPriceHelper_1",
                    "imc-sim-common", new Object[0]), name, value));
        }
        return getValue(decimal).toPlainString();
    }

    private static BigDecimal getValue(BigDecimal value) {
        // Example: 30 divided by 7 gives 4.2857142857143 at 13 decimals. With 1 integer digit,
        // min(13, 24) keeps all 13.
        int scale = Math.max(0, Math.min(NUM_SCALE, NUM_LENGTH - PriceHelper.integerLength(value)));
        BigDecimal result = value.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
        // A negative scale left by stripTrailingZeros, such as 1E+3 for 1000, is reset to 0.
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
