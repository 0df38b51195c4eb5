/*
 * Keeps a process-local map from string keys to entries that hold a value and an absolute expiry
 * time in epoch milliseconds, where 0 means the entry never expires. Expiry is lazy: nothing
 * removes stale entries until get reads one past its time and deletes it. Because the map is a
 * ConcurrentHashMap, separate get and put calls are thread-safe, but increment's read-then-write
 * is not one atomic step.
 */
package org.jeecg.modules.drag.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;

import org.springframework.stereotype.Component;

/**
 *  带过期时间的本地缓存
 */
@Component("dragLocalCache")
public class DragLocalCache implements Serializable {

    /**
     * 本地缓存，初始容量5
     */
    private Map<String, CacheEntry> cache = new ConcurrentHashMap<>(5);

    /**
     * 本地缓存节点
     */
    @Data
    @Builder
    static class CacheEntry {
        /**
         * 过期时间，0 表示不过期
         */
        private long expireTime;
        /**
         * 对象
         */
        private Object value;
    }

    /**
     * 存储
     */
    public void put(String key, Object value) {
        CacheEntry cacheNode = CacheEntry.builder().expireTime(0).value(value).build();
        cache.put(key, cacheNode);
    }

    /**
     * 增加
     */
    public void increment(String key, int delta) {
        CacheEntry oldCacheNode  = cache.get(key);
        if (oldCacheNode == null) {
            // A missing key starts at delta itself with no expiry. An existing entry keeps its
            // expireTime and is not checked for expiry here.
            put(key, delta);
            return;
        }
        // The stored value goes through CommonUtil.getInt with 0 as the default before delta is
        // added. For example, a stored 5 plus 3 writes 8 back.
        int val =  CommonUtil.getInt(oldCacheNode.getValue(),0) + delta;
        oldCacheNode.setValue(val);
        cache.put(key, oldCacheNode);
    }


    /**
     * 带有过期时间
     */
    public void putWithExpire(String key, Object value, long expire) {
        // Converts a relative duration to an absolute deadline. Called at time T with 86400000,
        // the entry expires at T + 86400000.
        long expireTime = System.currentTimeMillis() + expire;
        CacheEntry cacheEntry = CacheEntry.builder().expireTime(expireTime).value(value).build();
        cache.put(key,cacheEntry);
    }

    /**
     * 获取值，如果已过期则返回null并删除
     */
    public Object get(String key) {
        CacheEntry cacheNode = cache.get(key);
        if (cacheNode == null) {
            return null;
        }
        long expireTime = cacheNode.getExpireTime();
        // An entry whose deadline equals the current millisecond is still returned; only a
        // strictly earlier deadline counts as expired.
        if ((expireTime != 0) && (expireTime < System.currentTimeMillis())) {
            cache.remove(key);
            return null;
        }
        return cacheNode.value;
    }

}
