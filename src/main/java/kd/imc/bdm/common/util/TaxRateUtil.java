/*
 * Normalizes tax-rate text to a decimal string, and validates a policy type against a tax
 * classification code's allowed list and against the rate. The conversion chain runs
 * convertTaxRate, then okTaxRate, then percent2Point for values with a percent sign. The validator
 * works on the result of that chain.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;

/**
 * 税率格式转换与优惠政策校验
 */
public class TaxRateUtil {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 百分比税率转小数："13%" -> "0.13"
     */
    public static String percent2Point(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return taxRate;
        }
        String value = taxRate.trim().replace("%", "");
        // Dividing by 100 always gives a finite decimal, so divide needs no rounding mode. Text
        // that is still not a number after removing % throws NumberFormatException.
        return new BigDecimal(value).divide(HUNDRED).stripTrailingZeros().toPlainString();
    }

    /**
     * 规范税率为小数格式：百分比、整数（13）、小数（0.13）都转为 "0.13"，免税为 "0"
     */
    public static String okTaxRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return taxRate;
        }
        String value = taxRate.trim();
        if (value.contains("%")) {
            return percent2Point(value);
        }
        BigDecimal rate = new BigDecimal(value);
        // Values of 1 or more are read as percentages: 13 gives 0.13 and 1 gives 0.01, while 0.13
        // stays 0.13.
        if (rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.divide(HUNDRED);
        }
        return rate.stripTrailingZeros().toPlainString();
    }

    /**
     * 转为可参与计算的小数税率，空值返回空串
     */
    public static String convertTaxRate(String taxRate) {
        // Input that BigDecimalUtil.isNumber rejects after % is removed also returns an empty
        // string instead of throwing.
        if (StringUtils.isBlank(taxRate) || !BigDecimalUtil.isNumber(taxRate.trim().replace("%", ""))) {
            return "";
        }
        return okTaxRate(taxRate);
    }

    /**
     * 享受优惠政策时：税收分类编码须存在且允许该政策；免税、不征税须零税率；按x%简易征收须为x%税率。通过返回null
     */
    public static String checkPrivilegeTypeByTaxCode(String taxCode, String privilegeType, String taxRate) {
        DynamicObject code = TaxClassCodeCheckHelper.geTaxCode(taxCode);
        if (code == null) {
            return String.format(ResManager.loadKDString("税收分类编码%s不存在", "TaxRateUtil_0", "imc-bdm-common",
                    new Object[0]), taxCode);
        }
        String allowed = code.getString("zzstsgl");
        // Wrapping both sides in commas matches whole list items only. For example, allowed 免税,不征税
        // with type 免税 searches ",免税,不征税," for ",免税," and passes. A blank list skips this check.
        if (StringUtils.isNotBlank(allowed) && !("," + allowed + ",").contains("," + privilegeType + ",")) {
            return String.format(ResManager.loadKDString("税收分类编码%1$s不支持优惠政策%2$s", "TaxRateUtil_1",
                    "imc-bdm-common", new Object[0]), taxCode, privilegeType);
        }
        // A blank or non-numeric rate is treated as 0, so it passes the zero-rate rule.
        BigDecimal rate = new BigDecimal(StringUtils.defaultIfBlank(convertTaxRate(taxRate), "0"));
        if ((privilegeType.contains("免税") || privilegeType.contains("不征税")) && rate.signum() != 0) {
            return String.format(ResManager.loadKDString("优惠政策%s的税率必须为0", "TaxRateUtil_2", "imc-bdm-common",
                    new Object[0]), privilegeType);
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("按(\\d+(\\.\\d+)?)%简易征收").matcher(privilegeType);
        // For a type containing 按3%简易征收 the group is 3, which gives 0.03. compareTo ignores scale,
        // so 0.030 also matches.
        if (matcher.find() && new BigDecimal(matcher.group(1)).divide(HUNDRED).compareTo(rate) != 0) {
            return String.format(ResManager.loadKDString("优惠政策%1$s的税率必须为%2$s%%", "TaxRateUtil_3",
                    "imc-bdm-common", new Object[0]), privilegeType, matcher.group(1));
        }
        return null;
    }
}
