/*
 * Splits a property address into province, city and the remaining text. The four municipalities
 * are handled first by prefix. Other addresses are handled by two anchored regular expressions
 * applied one after another, each cutting its match off the front before the next runs.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 不动产地址拆分为省、市（乐企渠道要求分开传）
 */
public class AllEleLqAddressSplitUtil {

    private static final String[] MUNICIPALITIES = {"北京市", "天津市", "上海市", "重庆市"};

    private static final Pattern PROVINCE = Pattern.compile("^(.+?(省|自治区|特别行政区))");
    /**
     * Both patterns are lazy, so they stop at the first matching suffix. For example, "X省Y市Z区"
     * gives province "X省", city "Y市" and area "Z区".
     */
    private static final Pattern CITY = Pattern.compile("^(.+?(自治州|地区|盟|市))");

    /**
     * 返回 province、city、area（余下部分）。直辖市的省、市相同
     */
    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(4);
        if (StringUtils.isBlank(address)) {
            return result;
        }
        String rest = address.trim();
        for (String municipality : MUNICIPALITIES) {
            // The short two-character form also matches, so "北京某路1号" gives province and city "北京市"
            // and area "某路1号".
            if (rest.startsWith(municipality) || rest.startsWith(municipality.substring(0, 2))) {
                result.put("province", municipality);
                result.put("city", municipality);
                int length = rest.startsWith(municipality) ? municipality.length() : 2;
                result.put("area", rest.substring(length));
                return result;
            }
        }
        Matcher provinceMatcher = PROVINCE.matcher(rest);
        // With no province suffix the province key is left out. The same applies to city below,
        // while area is always put.
        if (provinceMatcher.find()) {
            result.put("province", provinceMatcher.group(1));
            rest = rest.substring(provinceMatcher.group(1).length());
        }
        Matcher cityMatcher = CITY.matcher(rest);
        if (cityMatcher.find()) {
            result.put("city", cityMatcher.group(1));
            rest = rest.substring(cityMatcher.group(1).length());
        }
        result.put("area", rest);
        return result;
    }
}
