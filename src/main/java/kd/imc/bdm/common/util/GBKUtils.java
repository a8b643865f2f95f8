/*
 * Measures and truncates strings by their GBK byte length, and checks whether a string can be
 * GBK-encoded at all.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * 按GBK字节计算长度与截取（税局按GBK字节校验长度）
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    public static int getGBKLength(String str) {
        if (str == null) {
            return 0;
        }
        // getBytes replaces characters that have no GBK mapping, so those characters still add
        // bytes to the length.
        return str.getBytes(GBK).length;
    }

    /**
     * 字符串能否完整用GBK编码
     */
    public static boolean checkValidGbk(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }
        CharsetEncoder encoder = GBK.newEncoder();
        // canEncode is false as soon as any character has no GBK mapping.
        return encoder.canEncode(str);
    }

    /**
     * 按GBK字节截取，不截断半个字符
     */
    public static String cutGBKString(String str, int maxLength) {
        if (str == null || getGBKLength(str) <= maxLength) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int length = 0;
        // Walks by code point, so a surrogate pair is measured and kept whole. For example, "a中文"
        // is 1+2+2 bytes; a limit of 4 stops before 文 and returns "a中".
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int len = getGBKLength(ch);
            if (length + len > maxLength) {
                break;
            }
            sb.append(ch);
            length += len;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
