/*
 * Caches key-value data for the drag module in Redis through an optional RedisTemplate, or in an
 * in-process ConcurrentMapCache when no template bean is injected. Every public method first
 * checks whether the template is null and uses one store or the other; the field is set only by
 * injection, so one run keeps to one store and values written to one are never seen in the other.
 * Prefix deletion on Redis collects keys with the private SCAN helper, while locally it filters
 * the backing map directly.
 */
package org.jeecg.modules.drag.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Component;

@Component("dragRedisUtil")
public class RedisCacheUtil {


    /**
     * Not required, so the bean still starts without Redis; a null template sends every method to
     * the local cache.
     */
    @Autowired(required = false)
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Local entries have no expiry and stay until evicted, so time-limited writes become permanent
     * here.
     */
    private final ConcurrentMapCache localCache = new ConcurrentMapCache("dragLocalCache");

    public boolean hasKey(String key) {
        if (redisTemplate == null) {
            // A key stored with a null value still yields a non-null wrapper, so it counts as
            // present.
            return localCache.get(key) != null;
        }
        try {
            // A Redis failure is printed and reported as absent instead of thrown.
            return redisTemplate.hasKey(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ============================删除缓存===============================
    public void delete(String... key) {
        if (redisTemplate == null) {
            // A null varargs array is ignored, and evicting a missing key does nothing.
            if (key != null) {
                for (String k : key) {
                    localCache.evict(k);
                }
            }
            return;
        }
        if (key != null && key.length > 0) {
            // One key uses the single-key delete, several go as one list delete, and an empty
            // array deletes nothing.
            if (key.length == 1) {
                redisTemplate.delete(key[0]);
            } else {
                redisTemplate.delete(Arrays.asList(key));
            }
        }
    }

    // ============================获取缓存===============================
    public Object get2(String key) {
        if (redisTemplate == null) {
            // A missing key and a key stored with null both return null.
            return localCache.get(key) != null ? localCache.get(key).get() : null;
        }
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    // ============================添加普通缓存(永久缓存)===============================
    public boolean set2(String key, Object value) {
        // Neither store sets an expiry here.
        if (redisTemplate == null) {
            localCache.put(key, value);
            return true;
        }
        try {
            redisTemplate.opsForValue().set(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ============================普通缓存放入并设置过期时间===============================
    public boolean setWithExpire(String key, Object value, long time) {
        if (redisTemplate == null) {
            // The time argument is dropped locally, so the entry never expires.
            this.localCache.put(key, value);
            return true;
        }
        try {
            // Time is in seconds, e.g. 300 keeps the key five minutes; zero or negative stores it
            // permanently through set2.
            if (time > 0) {
                redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
            } else {
                set2(key, value);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ============================普通缓存递增===============================
    public long increment2(String key, long delta) {
        // Negative deltas are rejected before either store is touched; zero passes and leaves the
        // value unchanged.
        if (delta < 0) {
            throw new RuntimeException("递增因子必须大于0");
        }
        if (redisTemplate == null) {
            Object value = get2(key);
            long currentValue = 0;
            if (value != null) {
                // Reads the stored value as a long, e.g. a stored 5 with delta 3 saves and returns
                // 8; a non-numeric value throws NumberFormatException.
                currentValue = Long.parseLong(value.toString());
            }
            long newValue = currentValue + delta;
            localCache.put(key, newValue);
            return newValue;
        }
        return redisTemplate.opsForValue().increment(key, delta);
    }


    public void deleteByPrefix(String keyPrefix) {

        if (redisTemplate == null) {
            // Removes each local entry whose key text starts with the prefix.
            this.localCache.getNativeCache().entrySet().removeIf(entry -> entry.getKey().toString().startsWith(keyPrefix));
            return;
        }
        try {
            // scanKeys returns null on failure, which this check turns into a no-op.
            Set<String> keys = scanKeys(keyPrefix);
            if (keys != null && !keys.isEmpty()) {
                redisTemplate.delete(keys);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private Set<String> scanKeys(String keyPrefix) {
        if (redisTemplate == null) {
            return null;
        }
        // Glob pattern, e.g. prefix "drag:" matches "drag:a"; glob characters inside the prefix
        // act as wildcards too.
        String realKey = keyPrefix + "*";
        try {
            Set<String> binaryKeys = redisTemplate.execute(connection -> {
                Set<String> binaryKeysX = new HashSet<>();
                // The count is only a batch-size hint; the cursor still walks every matching key.
                Cursor<byte[]> cursor = connection.scan(ScanOptions.scanOptions().match(realKey).count(Integer.MAX_VALUE).build());
                while (cursor.hasNext()) {
                    // Key bytes become a String with the platform default charset.
                    binaryKeysX.add(new String(cursor.next()));
                }
                return binaryKeysX;
            });
            return binaryKeys;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

}
