/*
 * Keeps values in a process-local concurrent map, each with an optional absolute expiry time in
 * milliseconds, where 0 means the value never expires. Expired entries are not swept: get removes
 * one only when it is read after its time has passed. put and increment store values without
 * expiry, and putWithExpire sets one.
 */
package org.jeecg.modules.drag.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;
import org.springframework.stereotype.Component;

@Component("dragLocalCache")
public class DragLocalCache implements Serializable {

    /**
     * The 5 is only the initial capacity, and the map grows as needed.
     */
    private Map<String, CacheEntry> cache = new ConcurrentHashMap<>(5);

    @Data
    @Builder
    static class CacheEntry {
        private long expireTime;
        private Object value;
    }

    public void put(String key, Object value) {
        CacheEntry cacheNode = CacheEntry.builder()
                .expireTime(0)
                .value(value)
                .build();
        cache.put(key, cacheNode);
    }

    /**
     * An absent key starts at delta. Otherwise the stored value goes through DragCommonUtil.toInt
     * with 0 as the fallback, then delta is added in place, so the entry keeps its old expiry.
     */
    public void increment(String key, int delta) {
        CacheEntry oldCacheNode = cache.get(key);
        if (oldCacheNode == null) {
            put(key, delta);
            return;
        }
        int val = DragCommonUtil.toInt(oldCacheNode.getValue(), 0);
        val += delta;
        oldCacheNode.setValue(val);
        cache.put(key, oldCacheNode);
    }

    public void putWithExpire(String key, Object value, long expire) {
        // expire is relative, in ms. Stored at 1,000 with expire 500, the entry gets expireTime
        // 1,500: get returns the value at 1,500 and drops it at 1,501.
        long expireTime = System.currentTimeMillis() + expire;
        CacheEntry cacheEntry = CacheEntry.builder()
                .expireTime(expireTime)
                .value(value)
                .build();
        cache.put(key, cacheEntry);
    }

    public Object get(String key) {
        CacheEntry cacheNode = cache.get(key);
        if (cacheNode == null) {
            return null;
        }
        long expireTime = cacheNode.getExpireTime();
        // 过期时间为 0 表示永不过期
        if (expireTime == 0 || expireTime >= System.currentTimeMillis()) {
            return cacheNode.value;
        }
        cache.remove(key);
        return null;
    }
}
