// Stand-in for the host platform (kd.bos): the shared cache of one region, a map in this JVM. A removal
// is recorded (kd.bos.stub.Dispatched) so that the launcher shows it.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new HashMap<>();
    /** Expiry time in milliseconds, for keys put with a timeout. */
    private final Map<String, Long> expiries = new HashMap<>();

    public synchronized String get(String key) {
        Object value = live(key);
        return value == null ? null : value.toString();
    }

    /** Puts the value for timeout seconds. */
    public synchronized void put(String key, String value, int timeout) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeout * 1000L);
    }

    public synchronized void remove(String key) {
        kd.bos.stub.Dispatched.record("cache remove " + key);
        values.remove(key);
        expiries.remove(key);
    }

    /** Adds one to the counter under the key and answers the new value (1 the first time). */
    public synchronized long inc(String key) {
        Object value = live(key);
        long next = (value == null ? 0L : Long.parseLong(value.toString())) + 1;
        values.put(key, next);
        return next;
    }

    private Object live(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
        return values.get(key);
    }
}
