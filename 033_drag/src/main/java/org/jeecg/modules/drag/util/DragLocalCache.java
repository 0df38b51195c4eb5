/*
 * Keeps values in a concurrent in-memory map, where each entry carries an absolute expiry time in
 * milliseconds, or 0 for no expiry. put stores entries that never expire, and putWithExpire adds
 * the given duration to the current clock. get removes and hides an entry once its time has
 * passed, and increment adds to a stored number or creates the key.
 */
package org.jeecg.modules.drag.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;
import org.springframework.stereotype.Component;

/**
 * 本地缓存
 *
 */
@Component("dragLocalCache")
public class DragLocalCache implements Serializable {

	/**
	 * Only get removes entries, and only when it reads one that has expired, so expired keys stay
	 * in the map until someone reads them.
	 */
	private Map<String, CacheEntry> cache;

	public DragLocalCache() {
		cache = new ConcurrentHashMap<String, CacheEntry>(5);
	}

	/**
	 * 缓存实体对象
	 */
	@Data
	@Builder
	static class CacheEntry {
		/** 过期时间, 为0表示永久生效 */
		private long expireTime;
		/** 缓存值 */
		private Object value;
	}

	/**
	 * @param key 存储的key
	 * @param value 缓存值
	 */
	public void put(String key, Object value) {
		CacheEntry cacheEntry = CacheEntry.builder().expireTime(0).value(value).build();
		cache.put(key, cacheEntry);
	}

	public void increment(String key, int val) {
		CacheEntry cacheEntry = cache.get(key);
		if (cacheEntry == null) {
			put(key, val);
			return;
		}
		// The stored value is read as an int with 0 as the fallback and then increased, e.g.
		// stored 3 plus val 2 gives 5; expiry is not checked here, and the entry keeps its old
		// expiry time.
		cacheEntry.setValue(EmptyCheckUtil.getInt(cacheEntry.getValue(),0) + val);
		cache.put(key, cacheEntry);
	}

	/**
	 * 
	 * @param key 存储的key
	 * @param value 缓存值
	 * @param millisecond 过期时间
	 */
	public void putWithExpire(String key, Object value, long millisecond) {
		long expireTime = System.currentTimeMillis() + millisecond;
		CacheEntry cacheEntry = CacheEntry.builder().expireTime(expireTime).value(value).build();
		cache.put(key, cacheEntry);
	}


	public Object get(String key) {
		CacheEntry cacheEntry = cache.get(key);
		if (cacheEntry == null)
			return null;
		long expireTime = cacheEntry.getExpireTime();
		// With 0 the entry never expires; otherwise it is gone once its time is earlier than now,
		// e.g. stored at 1000 with 500 ms it is dropped from 1501 on.
		if (expireTime != 0 && expireTime < System.currentTimeMillis()) {
			cache.remove(key);
			return null;
		}
		return cacheEntry.value;
	}
}
