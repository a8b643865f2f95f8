/*
 * Treats null, blank text, and the word null in any case (even padded with spaces) as empty.
 */
package kd.imc.bdm.file.util;

/**
 * 空值判断
 */
public class Handle {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty() || "null".equalsIgnoreCase(str.trim());
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
