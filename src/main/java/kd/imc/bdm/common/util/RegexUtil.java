/*
 * Validates strings against precompiled patterns for tax numbers, e-mail, signed integers and
 * decimals, and invoice numbers and codes. Every public check goes through matches, so a null
 * value gives false instead of an exception. The greater-than-zero checks parse only after the
 * pattern test has passed, so parsing never sees malformed text.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 常用格式校验
 */
public class RegexUtil {

    /** 纳税人识别号：15、17、18、20位数字或大写字母 */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Za-z]{15}|[0-9A-Za-z]{17}|[0-9A-Za-z]{18}|[0-9A-Za-z]{20})$");

    /**
     * Requires a local part, an @, a domain containing a dot, and a last label of at least two
     * letters; a value such as a@b has no dotted domain and fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /**
     * Allows an optional leading minus followed by digits only. A plus sign or spaces fail, and
     * leading zeros such as 007 pass.
     */
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");

    /**
     * Whole numbers also match. A fractional part needs digits on both sides of the point, so 1.
     * and .5 both fail.
     */
    private static final Pattern FLOAT = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    /** 税控发票号码：8位数字 */
    private static final Pattern INVOICE_NO = Pattern.compile("^\\d{8}$");

    /** 全电发票号码：20位数字 */
    private static final Pattern ALL_ELE_INVOICE_NO = Pattern.compile("^\\d{20}$");

    /** 电子发票代码：12位数字 */
    private static final Pattern ETC_INVOICE_CODE = Pattern.compile("^\\d{12}$");

    /** 纸质发票代码：10位或12位数字 */
    private static final Pattern PAPER_INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");

    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    public static boolean isNsrsbh(String taxNo) {
        return matches(NSRSBH, taxNo);
    }

    /**
     * @param allowPersonal 为true时允许非标准税号（如自然人身份证号等6-20位数字字母）
     */
    public static boolean isNsrsbh(String taxNo, boolean allowPersonal) {
        if (isNsrsbh(taxNo)) {
            return true;
        }
        // This fallback takes any 6 to 20 letters or digits in either case, so it accepts lengths
        // the strict pattern rejects, such as 16 characters.
        return allowPersonal && taxNo != null && taxNo.matches("^[0-9A-Za-z]{6,20}$");
    }

    public static boolean isEmail(String email) {
        // Surrounding whitespace is trimmed before matching, and a null input stays null and
        // fails.
        return matches(EMAIL, StringUtils.trim(email));
    }

    public static boolean isInteger(String value) {
        return matches(INTEGER, value);
    }

    public static boolean isIntegerLargeZero(String value) {
        // BigInteger keeps long digit strings exact. Both 0 and -3 fail, and 007 passes as 7.
        return isInteger(value) && new java.math.BigInteger(value).signum() > 0;
    }

    public static boolean isFloat(String value) {
        return matches(FLOAT, value);
    }

    public static boolean isFloatLargeZero(String value) {
        // 0.00 matches the pattern but has signum 0, so it fails.
        return isFloat(value) && new java.math.BigDecimal(value).signum() > 0;
    }

    public static boolean isInvoiceNo(String invoiceNo) {
        return matches(INVOICE_NO, invoiceNo);
    }

    public static boolean isAllElectricInvoiceNo(String invoiceNo) {
        return matches(ALL_ELE_INVOICE_NO, invoiceNo);
    }

    public static boolean isEtcInvoiceCode(String invoiceCode) {
        return matches(ETC_INVOICE_CODE, invoiceCode);
    }

    public static boolean isPaperInvoiceCode(String invoiceCode) {
        return matches(PAPER_INVOICE_CODE, invoiceCode);
    }
}
