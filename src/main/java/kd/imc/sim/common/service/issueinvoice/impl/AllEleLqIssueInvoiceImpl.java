/*
 * Holds a fixed lookup from preferential tax policy names to two-digit type codes, built once when
 * the class loads.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 乐企渠道全电开票
 */
public class AllEleLqIssueInvoiceImpl {

    /**
     * 商品信息的优惠政策（增值税特殊管理）名称 -> 乐企优惠政策类型代码
     */
    public static final Map<String, Object> PRIVILEGE_TYPE_MAP;

    static {
        Map<String, Object> map = new HashMap<>(16);
        map.put("简易征收", "01");
        map.put("稀土产品", "02");
        map.put("免税", "03");
        map.put("不征税", "04");
        map.put("先征后退", "05");
        map.put("100%先征后退", "06");
        map.put("50%先征后退", "07");
        map.put("按3%简易征收", "08");
        map.put("按5%简易征收", "09");
        map.put("按5%简易征收减按1.5%计征", "10");
        map.put("即征即退30%", "11");
        map.put("即征即退50%", "12");
        map.put("即征即退70%", "13");
        map.put("即征即退100%", "14");
        map.put("超税负3%即征即退", "15");
        map.put("超税负8%即征即退", "16");
        // The unmodifiable wrapper makes any put on the shared map throw
        // UnsupportedOperationException. Lookups need the exact policy name, and a name that is
        // not listed returns null.
        PRIVILEGE_TYPE_MAP = Collections.unmodifiableMap(map);
    }
}
