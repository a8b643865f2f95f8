/*
 * Reads and writes string values in the imc region of the platform's distributed sessionless
 * cache. Each call fetches the region from CacheFactory.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存读写（区域 imc）
 */
public class CacheHelper {

    private static final String REGION = "imc";

    /** 默认有效期：秒 */
    private static final int DEFAULT_TIMEOUT = 3600;

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        return cache().get(key);
    }

    public static void put(String key, String value) {
        // Stores with DEFAULT_TIMEOUT, that is 3600 seconds.
        put(key, value, DEFAULT_TIMEOUT);
    }

    public static void put(String key, String value, int timeout) {
        // timeout is in seconds, as for DEFAULT_TIMEOUT.
        cache().put(key, value, timeout);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
