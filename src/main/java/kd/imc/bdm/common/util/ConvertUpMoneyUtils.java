/*
 * Spells an amount string in Chinese capital numerals. toChinese rounds to cents and handles the
 * sign, jiao and fen. integerToChinese splits the yuan part into four-digit groups with section
 * units and sectionToChinese spells each group; both insert 零 across gaps.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转中文大写
 */
public class ConvertUpMoneyUtils {

    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};

    private static final String[] UNITS = {"", "拾", "佰", "仟"};

    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    public static String toChinese(String amount) {
        // Rounds half up to two places, so 1.005 becomes 1.01 before spelling.
        BigDecimal value = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        StringBuilder result = new StringBuilder();
        if (value.signum() < 0) {
            result.append("负");
            value = value.negate();
        }
        long integer = value.longValue();
        // Cents come from the fraction: 1005.30 gives integer 1005 and cents 30, spelled 壹仟零伍元叁角整.
        int cents = value.subtract(new BigDecimal(integer)).movePointRight(2).intValue();
        if (integer == 0 && cents == 0) {
            return "零元整";
        }
        if (integer > 0) {
            result.append(integerToChinese(integer)).append("元");
        }
        int jiao = cents / 10;
        int fen = cents % 10;
        if (cents == 0) {
            result.append("整");
        } else {
            if (jiao > 0) {
                result.append(DIGITS[jiao]).append("角");
            } else if (integer > 0) {
                // A missing jiao after a yuan part is written as 零, so 1.05 reads 壹元零伍分. With no
                // yuan part, 0.05 reads only 伍分.
                result.append("零");
            }
            if (fen > 0) {
                result.append(DIGITS[fen]).append("分");
            } else {
                result.append("整");
            }
        }
        return result.toString();
    }

    private static String integerToChinese(long number) {
        StringBuilder sb = new StringBuilder();
        int section = 0;
        boolean needZero = false;
        while (number > 0) {
            int part = (int) (number % 10000);
            if (part != 0) {
                String str = sectionToChinese(part) + SECTIONS[section];
                if (needZero) {
                    str = str + "零";
                }
                sb.insert(0, str);
                // A group below 1000 makes the next higher group carry a trailing 零, so 10500
                // gives 壹万零伍佰.
                needZero = part < 1000;
            } else if (sb.length() > 0) {
                // An all-zero group above lower digits also forces 零, so 100000005 gives 壹亿零伍.
                needZero = true;
            }
            number /= 10000;
            section++;
        }
        String text = sb.toString();
        return text.endsWith("零") ? text.substring(0, text.length() - 1) : text;
    }

    private static String sectionToChinese(int part) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            int div = (int) Math.pow(10, i);
            int digit = part / div % 10;
            if (digit == 0) {
                // A zero counts only after a non-zero digit in the group, so 1005 gives 壹仟零伍 while
                // the leading zero of 0500 adds nothing.
                zero = sb.length() > 0;
            } else {
                if (zero) {
                    sb.append("零");
                    zero = false;
                }
                sb.append(DIGITS[digit]).append(UNITS[i]);
            }
        }
        return sb.toString();
    }
}
