/*
 * Reads rows of configuration type, key and value from bdm_imc_config and serves them from a
 * static map keyed by configuration type. The first request for a type queries every key under it.
 * Later requests read the map until removeCache drops that type.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 发票云参数配置（bdm_imc_config：配置类型、配置键、配置值）的读取，按配置类型缓存
 */
public class ImcConfigUtil {

    private static final String ENTITY = "bdm_imc_config";

    /**
     * Shared across threads. An entry stays until removeCache is called, so later database changes
     * are not seen before then.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>(16);

    /**
     * 某配置类型下的全部配置，键为配置键
     */
    public static Map<String, String> getValue(String configType) {
        // computeIfAbsent runs load only for a missing type. A type with no rows still caches an
        // empty map.
        return CACHE.computeIfAbsent(configType, ImcConfigUtil::load);
    }

    public static String getValue(String configType, String configKey) {
        // Returns null when the key is absent from that type.
        return getValue(configType).get(configKey);
    }

    public static String getValue(CacheKeyEnum cacheKey) {
        return getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
    }

    public static void removeCache(String configType) {
        CACHE.remove(configType);
    }

    private static Map<String, String> load(String configType) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "configkey,configvalue",
                new QFilter[]{new QFilter("configtype", "=", configType)});
        Map<String, String> values = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If two rows share a configuration key, the row that comes later in the query result
            // overwrites the earlier one.
            values.put(row.getString("configkey"), row.getString("configvalue"));
        }
        return values;
    }
}
