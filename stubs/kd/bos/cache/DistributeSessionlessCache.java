// Stand-in for the platform's distributed cache: values in memory until their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public String get(String key) {
        Long deadline = deadlines.get(key);
        // An expired value is hidden by get but stays in both maps.
        return deadline == null || deadline < System.currentTimeMillis() ? null : values.get(key);
    }
}
