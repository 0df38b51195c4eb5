/*
 * Keeps values in memory by string key in a concurrent map, each wrapped in an entry holding an
 * absolute expiry time in epoch milliseconds, where 0 means it never expires. get removes an
 * expired entry lazily, the first time it is read after its deadline.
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
 * @Description 本地缓存类
 */
@Component("jimuLocalCache")
public class LocalCache implements Serializable {
	private Map<String, CacheEntry> entries = new ConcurrentHashMap<>(5);
	
	@Data
	@Builder
	static
	class CacheEntry {
		private long expireTime;
		private Object value;
	}
    
	public void put(String key, Object value) {
		CacheEntry cacheNode = CacheEntry.builder()
				.expireTime(0)
				.value(value)
				.build();
		entries.put(key, cacheNode);
	}
    
	public void increment(String key,int delta) {
		CacheEntry oldCacheNode = entries.get(key);
		if(oldCacheNode==null) {
			put(key, delta);
			return;
		}
		// The existing entry is changed in place, so it keeps its expiry time.
		// OkConvertUtils.getInt is given 0 as the fallback.
		int val =  OkConvertUtils.getInt(oldCacheNode.getValue(),0) + delta;
		oldCacheNode.setValue(val);
		entries.put(key, oldCacheNode);
	}
	
    public void put(String key, Object value, long expire) {
    	// expire is a relative duration in milliseconds. At now = 1000 with expire = 5000 the
    	// deadline is 6000, and get still returns the value at 6000 but not at 6001.
    	long expireTime = System.currentTimeMillis()+(expire);
    	CacheEntry cacheEntry = CacheEntry.builder()
    			.expireTime(expireTime)
    			.value(value)
    			.build();
    	entries.put(key, cacheEntry);
    }

    public Object get(String key) {
    	CacheEntry cacheNode = entries.get(key);
        if(cacheNode==null) {
        	return null;
        }
        long expireTime = cacheNode.getExpireTime();
        if(expireTime!=0&&expireTime<System.currentTimeMillis()) {
        	entries.remove(key);
        	return null;
        }
        return cacheNode.value;
    }
}
