/*
 * Keeps two caches for dynamic report data sources: a static in-process map of Druid connection
 * pools keyed by dbKey, and Redis entries holding each key's connection info under a prefixed key.
 * Info lookups read Redis and, on a miss, load from the database service. Removing one key or
 * clearing all closes the matching pool and deletes its Redis entry, so the next lookup reloads
 * fresh info.
 */
package org.jeecg.modules.jmreport.dyndb;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.model.DbSourceInfo;
import org.springframework.data.redis.core.RedisTemplate;

public class DbSourceCache {


    /**
     * Lookups of an absent dbKey return null.
     */
    private static Map<String, DruidDataSource> dataSourceCache = new HashMap<>();

    private static RedisTemplate<String, Object> redisTemplate;

    /**
     * Fetched lazily from the Spring context by bean name on first use, so the context must
     * already be running.
     */
    private static RedisTemplate<String, Object> getRedisTemplate() {
        if(redisTemplate == null) {
            redisTemplate = (RedisTemplate<String, Object>) SpringContextUtils.getBean("redisTemplate");
        }
        return redisTemplate;
    }

    // Looks up the data source info in Redis first, then falls back to the database and caches the result
    public static DbSourceInfo getDbSourceInfo(String dbKey) {
        final String cacheKey = "sys:cache:jmconnect:dynamic:"+dbKey;
        if(getRedisTemplate().hasKey(cacheKey)) {
            return (DbSourceInfo) getRedisTemplate().opsForValue().get(cacheKey);
        }
        IJmReportDbSourceService service = SpringContextUtils.getBean(IJmReportDbSourceService.class);
        DbSourceInfo dbSourceInfo = service.getByDbKey(dbKey);
        // A null result is not cached, so an unknown dbKey queries the database on every call.
        if(dbSourceInfo != null) {
            getRedisTemplate().opsForValue().set(cacheKey, dbSourceInfo);
        }
        return dbSourceInfo;
    }


    public static DruidDataSource getDataSource(String dbKey) {
        return dataSourceCache.get(dbKey);
    }

    public static void putDataSource(String dbKey, DruidDataSource dataSource) {
        dataSourceCache.put(dbKey, dataSource);
    }

    public static void clearAll() {
        // Only keys present in the map have their Redis entries deleted; info cached by
        // getDbSourceInfo without a pool stays in Redis.
        Iterator<Map.Entry<String, DruidDataSource>> iterator = dataSourceCache.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, DruidDataSource> amount = iterator.next();
            String key = amount.getKey();
            DruidDataSource dataSource = amount.getValue();
            if(dataSource != null && dataSource.isEnable()) {
                dataSource.close();
            }
            getRedisTemplate().delete("sys:cache:jmconnect:dynamic:"+key);
        }
        dataSourceCache.clear();
    }

    public static void removeDataSource(String dbKey) {
        DruidDataSource dataSource = dataSourceCache.get(dbKey);
        if(dataSource != null && dataSource.isEnable()) {
            dataSource.close();
        }
        // The Redis entry is deleted even when no pool was cached for this key.
        getRedisTemplate().delete("sys:cache:jmconnect:dynamic:"+dbKey);
        dataSourceCache.remove(dbKey);
    }
}
