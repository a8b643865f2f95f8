/*
 * Pairs each code from "01" to "18" with a description, and resolves a code by a linear scan over
 * all eighteen constants.
 */
package kd.imc.sim.common.model.invoice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 增值税特殊管理（zzstsgl）。
 */
public enum ZzstsglEnum {

    ZZSTSGL_01("01", "简易征收"),
    ZZSTSGL_02("02", "稀土产品"),
    ZZSTSGL_03("03", "免税"),
    ZZSTSGL_04("04", "不征税"),
    ZZSTSGL_05("05", "先征后退"),
    ZZSTSGL_06("06", "100%先征后退"),
    ZZSTSGL_07("07", "50%先征后退"),
    ZZSTSGL_08("08", "按3%简易征收"),
    ZZSTSGL_09("09", "按5%简易征收"),
    ZZSTSGL_10("10", "按5%简易征收减按1.5%计征"),
    ZZSTSGL_11("11", "即征即退30%"),
    ZZSTSGL_12("12", "即征即退50%"),
    ZZSTSGL_13("13", "即征即退70%"),
    ZZSTSGL_14("14", "即征即退100%"),
    ZZSTSGL_15("15", "超税负3%即征即退"),
    ZZSTSGL_16("16", "超税负8%即征即退"),
    ZZSTSGL_17("17", "超税负12%即征即退"),
    ZZSTSGL_18("18", "超税负6%即征即退");

    private final String code;
    private final String description;

    ZzstsglEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * 代码对应的说明；不认识的代码返回"增值税特殊管理代码有误"。
     */
    public static String getDescriptionByCode(String code) {
        for (ZzstsglEnum item : values()) {
            // Codes must match exactly as strings, so "1" or " 01" finds nothing. Null also finds
            // nothing, because equals is called on the constant's code.
            if (item.code.equals(code)) {
                return item.description;
            }
        }
        // A miss returns localized error text instead of null, so callers always get a display
        // string.
        return ResManager.loadKDString("增值税特殊管理代码有误", "ZzstsglEnum_0", "imc-sim-common", new Object[0]);
    }
}
