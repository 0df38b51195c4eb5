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
     * Backed by a ConcurrentHashMap, so a null key throws NullPointerException. A null value is
     * allowed because it is stored inside a CacheEntry.
     */
    private Map<String, CacheEntry> cache = new ConcurrentHashMap<>(5);

    @Data
    @Builder
    static class CacheEntry{
        /**
         * Absolute epoch milliseconds. 0 means the entry never expires.
         */
        private long expireTime;
        private Object value;
    }

    /**
     * 存储缓存对象（不过期）
     */
    public void put(String key, Object value){
        CacheEntry cacheObject = CacheEntry.builder()
                .expireTime(0)
                .value(value)
                .build();
        cache.put(key, cacheObject);
    }

    /**
     * 增加数字
     */
    public void increment(String key, int value){
        // A key that does not exist starts at the given value. The stored expiry time is kept,
        // and expiry is not checked here. A value that does not parse as an int counts as 0.
        CacheEntry cacheObject = cache.get(key);
        if(cacheObject == null){
            put(key, value);
            return;
        }
        cacheObject.setValue(DragCommonUtil.toInt(cacheObject.getValue(),0) + value);
        cache.put(key, cacheObject);
    }

    /**
     * 存储缓存对象并设置是否可用的时间（单位为毫秒）
     */
    public void putWithExpiry(String key, Object value, long millisUntilExpiry){
        // A delay of 0 gives the current time, not 0, so the entry is not permanent. It expires
        // one millisecond later. A negative delay makes it already expired.
        long expireTime = System.currentTimeMillis() + millisUntilExpiry;
        CacheEntry cacheObject = CacheEntry.builder()
                .expireTime(expireTime)
                .value(value)
                .build();
        cache.put(key, cacheObject);
    }

    /**
     * 获取缓存对象
     * Returns null if the object is missing or has expired.
     */
    public Object get(String key){
        CacheEntry cacheObject = cache.get(key);
        if(cacheObject == null){
            return null;
        }
        long expireTime = cacheObject.getExpireTime();
        // an expire time of 0 means no expiry
        if( expireTime == 0){
            return cacheObject.value;
        }
        // otherwise check expiry
        if( expireTime < System.currentTimeMillis() ){
            cache.remove(key);
            return null;
        } else {
            return cacheObject.value;
        }
    }
}
