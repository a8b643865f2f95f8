/*
 * Base64-encodes and decodes text in a charset named by the caller. An unknown charset name throws
 * UnsupportedEncodingException.
 */
package kd.imc.bdm.common.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64编解码
 */
public class Base64Util {

    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        return Base64.getEncoder().encodeToString(text.getBytes(charset));
    }

    public static String decodeToString(String text, String charset) throws UnsupportedEncodingException {
        // Only outer whitespace is trimmed, so the basic decoder still rejects line breaks inside
        // the text.
        return new String(Base64.getDecoder().decode(text.trim()), charset);
    }
}
