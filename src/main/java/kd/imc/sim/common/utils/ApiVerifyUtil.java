/*
 * Checks open-API inputs. Tax rates are validated against fixed allowed lists. Text length is
 * measured in GBK bytes or in characters. An organization is resolved from an organization code or
 * a seller tax number, with errors reported in a checkMsg map entry instead of thrown. Callers
 * must check for checkMsg before reading orgId.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 开放接口参数校验工具
 */
public class ApiVerifyUtil {

    private static final Log LOGGER = LogFactory.getLog(ApiVerifyUtil.class);

    private static final String[] PERCENT_TAX_RATE = {"0%", "1%", "1.5%", "3%", "5%", "6%", "9%", "10%", "11%", "13%",
            "16%", "17%"};
    private static final String[] FLOAT_TAX_RATE = {"0.0", "0.00", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09",
            "0.1", "0.10", "0.11", "0.13", "0.16", "0.17"};
    private static final String[] INT_TAX_RATE = {"0", "1", "3", "5", "6", "9", "10", "11", "13", "16", "17"};

    public static String[] getPercentTaxRate() {
        // Each getter returns a copy, so callers cannot change the shared allowed-rate arrays.
        return PERCENT_TAX_RATE.clone();
    }

    public static String[] getFloatTaxRate() {
        return FLOAT_TAX_RATE.clone();
    }

    public static String[] getIntTaxRate() {
        return INT_TAX_RATE.clone();
    }

    /**
     * 税率（小数）转为标准写法，不在允许范围内返回 null。如 0.130 -> "0.13"，0.00 -> "0"
     */
    public static String getStandardTaxRate(BigDecimal taxRate) {
        if (taxRate == null) {
            return null;
        }
        for (String rate : FLOAT_TAX_RATE) {
            // Only the decimal list is used here. compareTo ignores scale, so 0.130 matches
            // "0.13", and 0.10 matches and returns "0.1". A rate such as 0.2 is not listed and
            // returns null.
            if (new BigDecimal(rate).compareTo(taxRate) == 0) {
                BigDecimal standard = taxRate.stripTrailingZeros();
                // The zero case is returned explicitly as "0" rather than relying on how
                // stripTrailingZeros renders a zero value.
                return standard.compareTo(BigDecimal.ZERO) == 0 ? "0" : standard.toPlainString();
            }
        }
        return null;
    }

    /**
     * 超过 100 个 GBK 字节返回 true
     */
    public static boolean checkLength100(String value) {
        // Null or empty text returns false. Length is counted in GBK bytes, so Chinese characters
        // weigh more than ASCII ones.
        return StringUtils.isNotEmpty(value) && GBKUtils.getGBKLength(value) > 100;
    }

    /**
     * 超过给定字符数返回 true
     */
    public static boolean checkLength(String value, int maxLength) {
        // Length counts UTF-16 code units, so a supplementary character counts as two.
        return value != null && value.length() > maxLength;
    }

    /**
     * 按组织编码或销方税号找到业务组织。返回 orgId、orgCode，有误时 checkMsg 非空
     */
    public static Map<String, String> checkAndFillOrgCode(String taxNo, String orgCode, String deviceNo) {
        Map<String, String> result = new HashMap<>(4);
        DynamicObject org;
        // A non-blank organization code takes precedence. The tax number is then only
        // cross-checked, ignoring case, and a blank tax number skips that check.
        if (StringUtils.isNotBlank(orgCode)) {
            org = TaxUtils.getOrgDynamicObjectByOrgNumber(orgCode);
            if (org == null) {
                result.put("checkMsg", String.format(ResManager.loadKDString("组织编码[%s]不存在", "ApiVerifyUtil_0",
                        "imc-sim-common", new Object[0]), orgCode));
                // Each error path returns a map holding only checkMsg, without orgId or orgCode.
                return result;
            }
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(org);
            if (StringUtils.isNotBlank(taxNo) && (saleInfo == null || !taxNo.equalsIgnoreCase(saleInfo.getSaleTaxNo()))) {
                result.put("checkMsg", String.format(ResManager.loadKDString("组织编码[%1$s]与销方税号[%2$s]不匹配",
                        "ApiVerifyUtil_1", "imc-sim-common", new Object[0]), orgCode, taxNo));
                return result;
            }
        } else {
            if (StringUtils.isBlank(taxNo)) {
                result.put("checkMsg", ResManager.loadKDString("销方税号和组织编码不能同时为空", "ApiVerifyUtil_2",
                        "imc-sim-common", new Object[0]));
                return result;
            }
            org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            if (org == null) {
                result.put("checkMsg", String.format(ResManager.loadKDString("销方税号[%s]未找到对应的组织", "ApiVerifyUtil_3",
                        "imc-sim-common", new Object[0]), taxNo));
                return result;
            }
        }
        // deviceNo is used only in this log line and plays no part in the lookup.
        LOGGER.info(String.format("checkAndFillOrgCode taxNo:%s orgCode:%s deviceNo:%s orgId:%s", taxNo, orgCode,
                deviceNo, org.getPkValue()));
        // On success the map holds orgId as the primary key's string form and orgCode as the
        // organization's number, and has no checkMsg key.
        result.put("orgId", String.valueOf(org.getPkValue()));
        result.put("orgCode", org.getString("number"));
        return result;
    }
}
