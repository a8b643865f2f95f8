/*
 * Builds an identifier from a prefix, the current time to the millisecond, and random decimal
 * digits.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 编号生成：前缀 + 分隔符 + 时间 + 分隔符 + 随机数
 */
public class NumberGenerateUtil {

    public static String generateByPrefixWithRandom(String prefix, String separator, int randomLength) {
        StringBuilder random = new StringBuilder();
        for (int i = 0; i < randomLength; i++) {
            random.append(RandomSingleton.getInstance().nextInt(10));
        }
        // For prefix P, separator "-" and length 3, the result has the shape
        // P-yyyyMMddHHmmssSSS-482. A randomLength of 0 leaves a trailing separator.
        return prefix + separator + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + separator + random;
    }
}
