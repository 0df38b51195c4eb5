/*
 * Keeps values in a concurrent in-process map under string keys, each wrapped in an entry with an
 * absolute expiry time in epoch milliseconds, where 0 means the entry never expires. Expired
 * entries are not swept in the background; get removes one only when it is read after its
 * deadline. increment reads an entry and rewrites it in place, so the entry keeps the expiry it
 * already had.
 */
package org.jeecg.modules.drag.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;

import org.springframework.stereotype.Component;

/**
 * [drag] 基于内存的缓存工具类
 */
@Component("dragLocalCache")
public class DragLocalCache implements Serializable {

    /**
     * 缓存容器
     */
    private Map<String, CacheEntry>  cache = new ConcurrentHashMap<>(5);
    /**
     * 存缓存节点
     * @param key 键
     * @param value 值
     */
    public void put(String key, Object value) {
        // An expiry of 0 marks the entry as permanent, so get skips the time check for it.
        CacheEntry cacheNode = CacheEntry.builder()
            .expireTime(0)
            .value(value)
            .build();
        cache.put(key, cacheNode);
    }

    /**
     * 累加缓存
     */
    public void increment(String key, int delta) {
        CacheEntry oldCacheNode = cache.get(key);
        if (oldCacheNode == null) {
            // A missing key starts at delta itself, with no expiry, because this goes through the
            // two-argument put.
            put(key, delta);
            return;
        }
        // The old value is converted with a default of 0, and delta is added to it. The same entry
        // object is updated, so its expiry stays unchanged.
        int val = ValueUtil.toInt(oldCacheNode.getValue(), 0) + delta;
        oldCacheNode.setValue(val);
        cache.put(key, oldCacheNode);
    }

    /**
     * 存缓存节点
     * @param key 键
     * @param value 值
     * @param expire 过期时长(毫秒)
     */
    public void put(String key, Object value, long expire) {
        // The deadline is absolute: an expire of 5000 at time T gives T+5000. An expire of 0 here
        // still gives a non-zero deadline of T, so the entry counts as expired on any read a
        // millisecond later.
        long expireTime = System.currentTimeMillis() + expire;
        CacheEntry cacheEntry = CacheEntry.builder()
            .expireTime(expireTime)
            .value(value)
            .build();
        cache.put(key, cacheEntry);
    }

    /**
     * 取缓存节点
     * @param key 键
     * @return 值
     */
    public Object get(String key) {
        CacheEntry cacheNode = cache.get(key);
        if (cacheNode == null) {
            return null;
        }
        long expireTime = cacheNode.getExpireTime();
        // The entry stays readable until the clock passes its deadline. A read at exactly the
        // deadline still returns the value.
        if (expireTime != 0 && expireTime < System.currentTimeMillis()) {
            // 已过期
            cache.remove(key);
            return null;
        }
        return cacheNode.value;
    }

    /**
     * 缓存入口
     */
    @Data
    @Builder
    static class CacheEntry {
        /**
         * 过期时间
         */
        private long expireTime;
        /**
         * 存储的值
         */
        private Object value;
    }
}
