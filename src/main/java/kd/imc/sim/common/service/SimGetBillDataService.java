/*
 * Turns scanned QR text into a JSON string of its query parameters. Everything up to the first '?'
 * and from the first '#' onward is discarded. Each remaining '&'-separated pair is URL-decoded as
 * UTF-8 and stored in insertion order.
 */
package kd.imc.sim.common.service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 账单中心：解析扫码枪扫出的二维码地址
 */
public class SimGetBillDataService {

    private static final Log LOGGER = LogFactory.getLog(SimGetBillDataService.class);

    /**
     * 把二维码地址的查询参数（如 sysSource、ddh、date）转为 JSON 文本；没有参数时返回空串
     */
    public String dealSplitScanInfoMethod(String scanContent) {
        if (StringUtils.isBlank(scanContent)) {
            return "";
        }
        int index = scanContent.indexOf('?');
        // Text with no '?', or with '?' as its last character, has no query part.
        if (index < 0 || index == scanContent.length() - 1) {
            return "";
        }
        String query = scanContent.substring(index + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        JSONObject json = new JSONObject(true);
        for (String pair : query.split("&")) {
            if (StringUtils.isEmpty(pair)) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // A pair without '=' becomes a key with an empty value, so "x?ddh=A1&flag" gives
            // {"ddh":"A1","flag":""}. A repeated key keeps its last value.
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                json.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                LOGGER.error("扫码内容解析失败:" + pair, e);
                // If decoding fails, for example on a bad % escape, the raw undecoded key and
                // value are stored instead of dropping the pair.
                json.put(key, value);
            }
        }
        // Input made only of separators, such as "x?&&", yields no keys and returns an empty
        // string.
        return json.isEmpty() ? "" : json.toJSONString();
    }
}
