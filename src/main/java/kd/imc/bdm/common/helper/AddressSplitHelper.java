/*
 * Splits a combined text field into a leading part and a trailing number. It matches the whole
 * trimmed value against one of two anchored patterns: a phone number of at least seven characters,
 * or an account of at least two digits. Both public methods share the same split routine and
 * differ only in the pattern.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 拆分“地址 电话”“开户行 账号”组合字段
 */
public class AddressSplitHelper {

    /** 末尾的电话：数字、横线、括号组成，至少7个字符 */
    private static final Pattern TAIL_TEL = Pattern.compile("^(.*?)[\\s,，]*(\\(?\\d[\\d\\-()]{5,}\\d)$");

    /** 末尾的账号：数字、横线组成 */
    private static final Pattern TAIL_ACCOUNT = Pattern.compile("^(.*?)[\\s,，]*(\\d[\\d\\-]*\\d)$");

    /**
     * 左为地址，右为电话；没有电话时右为空串
     */
    public static Pair<String, String> splitAddressAndTel(String addressAndTel) {
        return split(TAIL_TEL, addressAndTel);
    }

    /**
     * 左为开户行，右为账号；没有账号时右为空串
     */
    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        return split(TAIL_ACCOUNT, bankAndAccount);
    }

    /**
     * Blank input gives two empty strings, and a value that does not match comes back whole on the
     * left. Example: "No.8 Main St 010-1234567" splits into "No.8 Main St" and "010-1234567".
     * "Room 1201" has too short a tail for the phone pattern, so it stays entirely on the left.
     */
    private static Pair<String, String> split(Pattern pattern, String value) {
        if (StringUtils.isBlank(value)) {
            return Pair.of("", "");
        }
        String str = value.trim();
        Matcher matcher = pattern.matcher(str);
        if (!matcher.matches()) {
            return Pair.of(str, "");
        }
        return Pair.of(matcher.group(1).trim(), matcher.group(2).trim());
    }
}
