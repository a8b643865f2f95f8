// Stand-in for the host platform (kd.bos): the shared cache of one region, whose entries CacheFactory keeps in the
// data folder. A removal is recorded (kd.bos.stub.Dispatched) so that the launcher shows it.
package kd.bos.cache;

import com.alibaba.fastjson.JSONObject;

public class DistributeSessionlessCache {

    private final CacheFactory factory;
    private final String region;

    DistributeSessionlessCache(CacheFactory factory, String region) {
        this.factory = factory;
        this.region = region;
    }

    public String get(String key) {
        synchronized (factory) {
            JSONObject entry = live(key);
            return entry == null ? null : entry.getString("value");
        }
    }

    /** Puts the value for timeout seconds. */
    public void put(String key, String value, int timeout) {
        synchronized (factory) {
            JSONObject entry = new JSONObject(true);
            entry.put("value", value);
            entry.put("expiry", System.currentTimeMillis() + timeout * 1000L);
            factory.entries(region).put(key, entry);
            factory.write();
        }
    }

    public void remove(String key) {
        kd.bos.stub.Dispatched.record("cache remove " + key);
        synchronized (factory) {
            if (factory.entries(region).remove(key) != null) {
                factory.write();
            }
        }
    }

    /** Adds one to the counter under the key and answers the new value (1 the first time). */
    public long inc(String key) {
        synchronized (factory) {
            JSONObject entry = live(key);
            if (entry == null) {
                entry = new JSONObject(true);
                factory.entries(region).put(key, entry);
            }
            long next = entry.getLongValue("value") + 1;
            entry.put("value", next);
            factory.write();
            return next;
        }
    }

    /** The entry under the key, none once its expiry has passed. */
    private JSONObject live(String key) {
        JSONObject entry = factory.entries(region).getJSONObject(key);
        if (entry != null && entry.containsKey("expiry") && entry.getLongValue("expiry") < System.currentTimeMillis()) {
            factory.entries(region).remove(key);
            factory.write();
            return null;
        }
        return entry;
    }
}
