/*
 * Keeps values in a concurrent map, each wrapped with an absolute expiry time where 0 means never.
 * put and increment store non-expiring entries, putWithExpiry sets a deadline, and get drops a
 * stale entry only when it is read, so unread expired entries stay in memory.
 */
package org.jeecg.modules.jmreport.dyndb.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.springframework.stereotype.Component;

/**
 * 自实现本地缓存工具
 * 1. 支持添加过期key方法
 * 2. 支持自增key
 */
@Component("jimuLocalCache")
public class LocalCache implements Serializable {

    private Map<String, CacheEntry> cacheMap = new ConcurrentHashMap<String, CacheEntry>(5);

    @Builder
    @Data
    static class CacheEntry {
        /**
         * Epoch milliseconds past which the entry is stale, or 0 for none.
         */
        private long expireTime;
        private Object value;
    }

    public void put(String key, Object value) {
        CacheEntry cacheEntry = CacheEntry.builder().expireTime(0).value(value).build();
        cacheMap.put(key, cacheEntry);
    }

    /**
     * A missing key starts a counter at value; otherwise the entry is changed in place and keeps
     * its expire time.
     */
    public void increment(String key,int value) {
        CacheEntry cacheEntry = cacheMap.get(key);
        if (cacheEntry == null) {
            put(key, value);
            return;
        }
        // The stored value is read as an int with 0 as fallback, so adding 3 to a stored 4 leaves
        // 7 in the same entry.
        cacheEntry.setValue(OkConvertUtils.getInt(cacheEntry.getValue(),0) + value);
        cacheMap.put(key, cacheEntry);
    }

    public void putWithExpiry(String key, Object value, long timeInMillis) {
        // Example: called at 1000 ms with 500, the deadline is 1500, so a get at 1501 returns
        // null.
        long expire = System.currentTimeMillis() + timeInMillis;
        CacheEntry cacheEntry = CacheEntry.builder().expireTime(expire).value(value).build();
        cacheMap.put(key, cacheEntry);
    }

    public Object get(String key) {
        CacheEntry cacheEntry = cacheMap.get(key);
        if (cacheEntry == null) {
            return null;
        }

        // 0 表示永不过期
        long expire = cacheEntry.getExpireTime();
        // An expire time equal to the current millisecond still counts as live.
        if (expire != 0 && expire < System.currentTimeMillis()) {
            cacheMap.remove(key);
            return null;
        }

        return cacheEntry.value;
    }
}
