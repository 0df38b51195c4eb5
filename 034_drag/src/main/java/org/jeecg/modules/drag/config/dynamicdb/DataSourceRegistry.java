package org.jeecg.modules.drag.config.dynamicdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * 数据源注册管理器
 * 管理动态加载的 DataSource 缓存，支持按 DB_ID 注册和移除。
 * 缓存基于 ConcurrentHashMap。
 */
@Slf4j
public class DataSourceRegistry {

    /**
     * 已注册的数据源缓存
     * key: DB_ID, value: DataSource
     */
    private static Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

    /**
     * 根据 DB_ID 获取数据源
     *
     * @param dbId 数据源配置的 DB_ID
     * @return 对应的 DataSource，不存在返回 null
     */
    public static DataSource getDataSource(String dbId) {
        // ConcurrentHashMap rejects a null key, so a null dbId throws NullPointerException.
        return dataSources.get(dbId);
    }

    /**
     * 注册数据源到缓存
     * 如果DB_ID重复，则执行替换操作并关闭旧DataSource
     *
     * @param dbId 数据源配置的 DB_ID
     * @param db   DataSource 实例
     */
    public static void registerDataSource(String dbId, DataSource db) {
        // 替换后关闭旧的连接池
        DataSource oldDb = dataSources.put(dbId, db);
        // Re-registering the same instance must not close it, because it stays in the cache.
        if (oldDb != null && oldDb != db) {
            closeDataSource(oldDb);
        }
    }

    /**
     * 从缓存中移除数据源并关闭其连接池
     *
     * @param dbId 数据源配置的 DB_ID
     */
    public static void removeDataSource(String dbId) {
        // An unknown id removes null, and closeDataSource ignores null.
        closeDataSource(dataSources.remove(dbId));
    }

    /**
     * 尝试关闭 DataSource 对应的连接池
     */
    private static void closeDataSource(DataSource db) {
        // Only AutoCloseable data sources are closed; any other kind is dropped without closing.
        if (db instanceof AutoCloseable) {
            try {
                ((AutoCloseable) db).close();
            } catch (Exception e) {
                // The failure is logged, not rethrown, so the replacement or removal still
                // completes.
                log.warn("关闭数据源连接池失败: {}", e.getMessage());
            }
        }
    }
}
