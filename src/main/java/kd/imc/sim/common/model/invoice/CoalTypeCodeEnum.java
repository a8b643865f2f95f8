/*
 * Lists six coal type codes and builds two read-only sets: the codes of all constants, and the
 * four goods codes that need one of them.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 煤炭种类代码。
 */
public enum CoalTypeCodeEnum {

    RAW_COAL("0100"),
    WASHED_COAL("0201"),
    OTHER_WASHED_COAL("0202"),
    SCREENED_COAL("0203"),
    BRIQUETTE("0204"),
    COKE("0300");

    /** 全部煤炭种类代码 */
    public static final Set<String> coalTypeCodeSet;

    /** 须填煤炭种类代码的商品税收分类编码（煤炭） */
    public static final Set<String> coalTypeGoodsCode = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "1020101000000000000", "1020102000000000000", "1020103000000000000", "1020104000000000000")));

    static {
        // Filled in a static block, which runs after all six constants exist, so values() returns
        // every one of them.
        Set<String> codes = new HashSet<>();
        for (CoalTypeCodeEnum type : values()) {
            codes.add(type.code);
        }
        // Wrapped as unmodifiable, so callers can test membership but cannot add codes.
        coalTypeCodeSet = Collections.unmodifiableSet(codes);
    }

    private final String code;

    CoalTypeCodeEnum(String code) {
        this.code = code;
    }
}
