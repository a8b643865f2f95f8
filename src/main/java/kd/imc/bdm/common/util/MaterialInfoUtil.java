/*
 * Keeps a separate key-value map for each thread, created on first access, until clear discards
 * the current thread's map.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 单据推送时物料到开票项映射的线程内缓存，推送结束时清除
 */
public class MaterialInfoUtil {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void clear() {
        // remove discards the map itself, so a reused thread starts with a fresh empty map on its
        // next access.
        CACHE.remove();
    }
}
