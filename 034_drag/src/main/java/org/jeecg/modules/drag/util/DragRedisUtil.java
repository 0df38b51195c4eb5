/*
 * Key-value cache that uses the RedisTemplate when one is injected and an in-process
 * ConcurrentMapCache otherwise; every public method checks redisTemplate for null first to pick
 * the branch. Values stored without Redis never expire. Prefix deletion finds keys with SCAN, node
 * by node when the connection is a cluster connection, then deletes them in one call. hasKey, both
 * set methods and deleteByPrefix log Redis errors and return false or do nothing, while delete,
 * get and increment let exceptions propagate.
 */
package org.jeecg.modules.drag.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Component;

/**
 * [drag] 统一缓存工具类
 *
 * <p>策略：
 * <ul>
 *   <li>环境存在RedisTemplate时使用Redis，支持单节点和集群模式</li>
 *   <li>不存在RedisTemplate时使用本地缓存</li>
 * </ul>
 * </p>
 */
@Slf4j
@Component("dragRedisUtil")
public class DragRedisUtil {

    /**
     * Optional injection: when no RedisTemplate bean exists this stays null and every method uses
     * localCache instead.
     */
    @Autowired(required = false)
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Map-backed cache owned by this instance and used only when redisTemplate is null. It has no
     * expiry, is lost on restart, and is not shared between processes.
     */
    private final ConcurrentMapCache localCache = new ConcurrentMapCache("dragLocalCache");

    /**
     * 判断是否为集群模式
     * 
     * @return 是否为集群模式
     */
    private boolean isClusterMode() {
        if (redisTemplate == null) {
            return false;
        }
        // Opens a connection only to test whether it is a RedisClusterConnection, then closes it.
        // Any error reports non-cluster, so scanKeys falls back to a single SCAN.
        try {
            RedisConnectionFactory factory = redisTemplate.getConnectionFactory();
            if (factory == null) {
                return false;
            }
            RedisConnection connection = factory.getConnection();
            boolean isCluster = connection instanceof RedisClusterConnection;
            connection.close();
            return isCluster;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断key是否存在
     *
     * @param key 键
     * @return true存在，false不存在
     */
    public boolean hasKey(String key) {
        if (redisTemplate == null) {
            // Without Redis, a key is present when localCache returns a value wrapper for it.
            return localCache.get(key) != null;
        }
        try {
            // Boolean.TRUE.equals turns a null reply into false instead of unboxing it.
            return Boolean.TRUE.equals(redisTemplate.hasKey(key));
        } catch (Exception e) {
            log.error("[DragRedisUtil] 检查key是否存在失败, key: {}", key, e);
            return false;
        }
    }

    /**
     * 删除缓存
     *
     * @param key 可传一个或多个key
     */
    public void delete(String... key) {
        if (redisTemplate == null) {
            // A null varargs array is ignored; otherwise each key is evicted one at a time.
            if (key != null) {
                for (String k : key) {
                    localCache.evict(k);
                }
            }
            return;
        }
        if (key != null && key.length > 0) {
            // A single key uses the single-key delete, while several keys are sent together as one
            // collection; an empty array deletes nothing.
            if (key.length == 1) {
                Boolean result = redisTemplate.delete(key[0]);
                log.debug("[DragRedisUtil] 删除缓存 key: {}, result: {}", key[0], result);
            } else {
                Long count = redisTemplate.delete(Arrays.asList(key));
                log.debug("[DragRedisUtil] 批量删除缓存 count: {}", count);
            }
        }
    }

    /**
     * 普通缓存获取
     *
     * @param key 键
     * @return 值
     */
    public Object get(String key) {
        if (redisTemplate == null) {
            return localCache.get(key) != null ? localCache.get(key).get() : null;
        }
        // A null key returns null without contacting Redis.
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    /**
     * 普通缓存放入
     *
     * @param key 键
     * @param value 值
     * @return true成功，false失败
     */
    public boolean set(String key, Object value) {
        if (redisTemplate == null) {
            localCache.put(key, value);
            return true;
        }
        try {
            redisTemplate.opsForValue().set(key, value);
            return true;
        } catch (Exception e) {
            log.error("[DragRedisUtil] 设置缓存失败, key: {}", key, e);
            return false;
        }
    }

    /**
     * 普通缓存放入并设置时间
     *
     * @param key 键
     * @param value 值
     * @param time 时间(秒) 如果time小于等于0 则设置为无限期
     * @return true成功，false失败
     */
    public boolean set(String key, Object value, long time) {
        // The local cache ignores time, so entries stored on this path never expire.
        if (redisTemplate == null) {
            localCache.put(key, value);
            return true;
        }
        try {
            // A positive time stores the key with an expiry in seconds, so 60 keeps it for one
            // minute. Zero or a negative value delegates to set(key, value), which stores the key
            // with no expiry.
            if (time > 0) {
                redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
            } else {
                set(key, value);
            }
            return true;
        } catch (Exception e) {
            log.error("[DragRedisUtil] 设置缓存失败, key: {}, time: {}", key, time, e);
            return false;
        }
    }

    /**
     * 递增
     *
     * @param key 键
     * @param delta 递增因子
     * @return 递增后的值
     */
    public long increment(String key, long delta) {
        // Only negative deltas are rejected; a delta of 0 is allowed and returns the current
        // value.
        if (delta < 0) {
            throw new RuntimeException("递增因子必须大于0");
        }
        if (redisTemplate == null) {
            // The stored value is read, parsed and written back. A stored 5 with delta 3 becomes
            // 8, and a missing key starts from 0. A stored value that is not a number makes
            // Long.parseLong throw NumberFormatException.
            Object value = localCache.get(key) != null ? localCache.get(key).get() : null;
            long currentValue = 0;
            if (value != null) currentValue = Long.parseLong(value.toString());
            long newValue = currentValue + delta;
            localCache.put(key, newValue);
            return newValue;
        }
        Long result = redisTemplate.opsForValue().increment(key, delta);
        // A null reply from the template is returned as 0.
        return result != null ? result : 0L;
    }

    /**
     * 删除匹配前缀的所有缓存
     *
     * @param keyPrefix key前缀
     */
    public void deleteByPrefix(String keyPrefix) {
        if (redisTemplate == null) {
            // Removes every local entry whose key, as a string, starts with the prefix. For
            // example, "drag:" removes "drag:1" and "drag:a:b" but keeps "x:drag:1".
            localCache.getNativeCache().entrySet().removeIf(entry -> entry.getKey().toString().startsWith(keyPrefix));
            return;
        }

        try {
            // On Redis the prefix becomes part of a glob pattern, so any *, ? or [ inside the
            // prefix acts as a wildcard there, which the local branch does not do.
            Set<String> keys = scanKeys(keyPrefix + "*");

            if (keys != null && !keys.isEmpty()) {
                // Every key found by the scan is deleted in a single call.
                redisTemplate.delete(keys);
                log.info("[DragRedisUtil] 批量删除缓存成功, prefix: {}, count: {}", keyPrefix, keys.size());
            }
        } catch (Throwable e) {
            log.error("[DragRedisUtil] 批量删除缓存失败, prefix: {}", keyPrefix, e);
        }
    }

    /**
     * 扫描匹配模式的所有key
     * 
     * @param pattern key模式，支持通配符*
     * @return key集合
     */
    private Set<String> scanKeys(String pattern) {
        if (redisTemplate == null) {
            return Collections.emptySet();
        }
        Set<String> keys = new HashSet<>();
        try {
            RedisConnectionFactory factory = redisTemplate.getConnectionFactory();
            if (factory == null) {
                return keys;
            }
            // Cluster connections are scanned node by node in scanClusterKeys. Otherwise, one SCAN
            // runs inside redisTemplate.execute, which supplies and releases the connection.
            boolean isCluster = isClusterMode();
            if (isCluster) {
                keys = scanClusterKeys(pattern);
            } else {
                keys = redisTemplate.execute((RedisCallback<Set<String>>) connection -> {
                    Set<String> binaryKeys = new HashSet<>();
                    // SCAN walks the keyspace in batches, with COUNT 1000 as a size hint, matching
                    // the glob pattern and avoiding the single blocking pass that KEYS makes. Raw
                    // key bytes become Strings using the platform default charset.
                    Cursor<byte[]> cursor = connection.scan(ScanOptions.scanOptions().match(pattern).count(1000).build());
                    while (cursor.hasNext()) {
                        binaryKeys.add(new String(cursor.next()));
                    }
                    return binaryKeys;
                });
            }
        } catch (Throwable e) {
            log.error("[DragRedisUtil] 扫描keys失败, pattern: {}", pattern, e);
        }
        // On any error, keys keeps its empty initial set, so deleteByPrefix then deletes nothing.
        return keys != null ? keys : Collections.emptySet();
    }

    /**
     * 集群模式下扫描keys
     * 
     * @param pattern key模式
     * @return key集合
     */
    private Set<String> scanClusterKeys(String pattern) {
        Set<String> keys = new HashSet<>();
        try {
            RedisConnectionFactory factory = redisTemplate.getConnectionFactory();
            if (factory == null) {
                return keys;
            }
            RedisConnection connection = factory.getConnection();
            // Each node reported by clusterGetNodes is scanned in turn, and the shared HashSet
            // collapses a key seen on more than one node into one entry.
            if (connection instanceof RedisClusterConnection) {
                RedisClusterConnection clusterConnection = (RedisClusterConnection) connection;
                // 获取所有集群节点
                clusterConnection.clusterGetNodes().forEach(node -> {
                    try {
                        Cursor<byte[]> cursor = clusterConnection.scan(node,
                            ScanOptions.scanOptions().match(pattern).count(1000).build());
                        while (cursor.hasNext()) {
                            keys.add(new String(cursor.next()));
                        }
                    } catch (Exception e) {
                        // A node that fails is logged and skipped, so its keys may be missing from
                        // the result while the other nodes' keys are still collected.
                        log.warn("[DragRedisUtil] 扫描集群节点失败: {}", node.asString(), e);
                    }
                });
            }
            // The connection is closed only after every node has been scanned.
            connection.close();
        } catch (Exception e) {
            log.error("[DragRedisUtil] 集群模式扫描keys失败, pattern: {}", pattern, e);
        }
        return keys;
    }
}
