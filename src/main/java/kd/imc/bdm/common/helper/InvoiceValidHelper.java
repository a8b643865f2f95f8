/*
 * Validates semicolon-separated delivery lists of mobile numbers and emails, allowing at most ten
 * entries. On the first problem it throws MsgException with the phone or email error code. Blank
 * input passes.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * 交付手机号、邮箱校验（多个以英文分号分隔）
 */
public class InvoiceValidHelper {

    /**
     * Eleven digits: a leading 1 and a second digit from 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final String SEPARATOR = ";";

    /** 最多交付个数 */
    private static final int MAX_COUNT = 10;

    /**
     * 每个号码都是11位手机号
     */
    public static boolean isMobile(String mobiles) {
        if (StringUtils.isBlank(mobiles)) {
            return false;
        }
        // Each part is trimmed before matching, and an empty part between two separators fails.
        // String.split drops trailing empty parts, so "13800000000;" passes.
        for (String mobile : mobiles.split(SEPARATOR)) {
            if (!MOBILE.matcher(mobile.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    public static void checkMultiMobile(String mobiles) {
        if (StringUtils.isBlank(mobiles)) {
            return;
        }
        // Example: eleven valid numbers fail on the count before any pattern is checked.
        if (mobiles.split(SEPARATOR).length > MAX_COUNT || !isMobile(mobiles)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
        }
    }

    public static void checkMultiEmail(String emails) {
        if (StringUtils.isBlank(emails)) {
            return;
        }
        // The same split rules apply: a trailing separator is ignored, while an empty middle part
        // is still passed to RegexUtil.isEmail.
        String[] parts = emails.split(SEPARATOR);
        if (parts.length > MAX_COUNT) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
        }
        for (String email : parts) {
            if (!RegexUtil.isEmail(email.trim())) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
        }
    }
}
