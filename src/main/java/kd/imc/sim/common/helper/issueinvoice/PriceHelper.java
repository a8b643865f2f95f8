/*
 * Fits unit prices to digit limits chosen by the isAllEle flag: 8 decimals and 16 total digits
 * when false, 13 and 25 when true. calcPriceOrNum divides and getStrValue parses a string. Both
 * finish in getValue, which rounds the decimals down to whatever the integer part leaves room for.
 * checkPriceLegal rejects an oversized value instead of trimming it. integerLength is shared with
 * UnitPriceHelper.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 单价的位数处理：税控发票单价最多 8 位小数、合计 16 位；全电发票最多 13 位小数、合计 25 位
 */
public class PriceHelper {

    private static final int PAPER_SCALE = 8;
    private static final int PAPER_LENGTH = 16;
    private static final int ALLE_SCALE = 13;
    private static final int ALLE_LENGTH = 25;

    /**
     * 金额 / 数量（或金额 / 单价），按票种允许的位数四舍五入；除数为空或 0 时返回 0
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor, boolean isAllEle) {
        if (amount == null || divisor == null || divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // The division first rounds half-up to the flag's maximum decimals. getValue may then drop
        // more when the integer part is long.
        BigDecimal value = amount.divide(divisor, isAllEle ? ALLE_SCALE : PAPER_SCALE, RoundingMode.HALF_UP);
        return getValue(value, isAllEle);
    }

    /**
     * 按票种允许的位数取值：小数位数取（最大小数位，合计位数-整数位数）中的小者
     */
    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        if (value == null) {
            return null;
        }
        int maxLength = isAllEle ? ALLE_LENGTH : PAPER_LENGTH;
        int maxScale = isAllEle ? ALLE_SCALE : PAPER_SCALE;
        int intLength = integerLength(value);
        // Example on the paper limits: 12345678901.123456789 has 11 integer digits, so scale =
        // min(8, 16 - 11) = 5, giving 12345678901.12346. With 16 or more integer digits the scale
        // is 0.
        int scale = Math.max(0, Math.min(maxScale, maxLength - intLength));
        BigDecimal result = value.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2, which has a negative scale. Resetting the scale
        // to 0 keeps it as 100.
        if (result.scale() < 0) {
            result = result.setScale(0);
        }
        return result;
    }

    /**
     * 校验单价位数，超出时抛出提示
     */
    public static void checkPriceLegal(BigDecimal value, String name, boolean isAllEle) {
        if (value == null) {
            return;
        }
        int maxLength = isAllEle ? ALLE_LENGTH : PAPER_LENGTH;
        int maxScale = isAllEle ? ALLE_SCALE : PAPER_SCALE;
        BigDecimal stripped = value.stripTrailingZeros();
        // Trailing zeros are not counted, so 1.5000000000 passes the 8-decimal limit, and 100
        // counts as 0 decimals.
        int scale = Math.max(stripped.scale(), 0);
        int intLength = integerLength(value);
        // Example on the paper limits: 123456789012.12345 has 12 integer digits and 5 decimals, 17
        // in all. It is rejected even though each part alone fits.
        if (intLength > maxLength || scale > maxScale || intLength + scale > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s[%2$s]超长：整数与小数合计不能超过%3$s位，小数不能超过%4$s位",
                    "PriceHelper_0", "imc-sim-common", new Object[0]), name, value.toPlainString(), maxLength, maxScale));
        }
    }

    /**
     * 字符串单价规范化：为空原样返回，非数字或整数位超长时抛出提示
     */
    public static String getStrValue(String value, String name, Boolean isAllEle) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        BigDecimal decimal;
        try {
            decimal = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s[%2$s]格式有误", "PriceHelper_1",
                    "imc-sim-common", new Object[0]), name, value));
        }
        // A null flag counts as false, so the paper limits apply.
        boolean allEle = Boolean.TRUE.equals(isAllEle);
        // Only an overlong integer part throws here. Extra decimals are rounded away by getValue
        // instead.
        if (integerLength(decimal) > (allEle ? ALLE_LENGTH : PAPER_LENGTH)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s[%2$s]整数部分超长", "PriceHelper_2",
                    "imc-sim-common", new Object[0]), name, value));
        }
        return getValue(decimal, allEle).toPlainString();
    }

    static int integerLength(BigDecimal value) {
        // Sign and fraction are dropped before counting digits. Any magnitude below 1 counts as
        // one digit, so 0.5 gives 1 and -123.9 gives 3.
        BigDecimal abs = value.abs().setScale(0, RoundingMode.DOWN);
        return abs.compareTo(BigDecimal.ZERO) == 0 ? 1 : abs.toPlainString().length();
    }
}
