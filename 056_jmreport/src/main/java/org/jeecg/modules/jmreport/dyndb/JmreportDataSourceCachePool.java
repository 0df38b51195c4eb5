/*
 * Keeps two process-wide concurrent caches keyed by data source key: built DataSource objects and
 * the configuration models loaded from the database. A model lookup checks its cache first and
 * only falls back to the service bean from the Spring context on a miss, caching non-null results.
 * Storing a different DataSource under a key closes the one it replaces if that one is
 * AutoCloseable. Removing a key closes its DataSource and also drops the cached model, so the next
 * lookup reloads it.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmreportDataSourceCachePool {
    private static final Logger logger = LoggerFactory.getLogger(JmreportDataSourceCachePool.class);
    /**
     * 存储动态数据源的容器
     */
    private static Map<String, DataSource> dataSources = new ConcurrentHashMap<>(5);

    /**
     * 防止重复访问数据库，这里用动态数据源模型缓存一下
     */
    private static Map<String, JmreportDynamicDataSourceVo> dynamicDataSourceModels = new ConcurrentHashMap<>(5);

    /**
     * 从缓存中取动态数据源模型
     * @param dbKey 动态数据源的key
     * @return 动态数据源模型
     */
    public static JmreportDynamicDataSourceVo getCacheDynamicDataSourceModel(String dbKey)
    {
        JmreportDynamicDataSourceVo dynamicDataSourceVo =  dynamicDataSourceModels.get(dbKey);

        // A cached entry is returned only if isNotEmpty accepts it; otherwise the database is
        // queried again.
        if(OkConvertUtils.isNotEmpty(dynamicDataSourceVo))
        {
            return dynamicDataSourceVo;
        }
        // 从 spring 容器中获取
        IJmReportDbSourceService jmReportDbSourceService = JimuSpringContextUtils.getBean(IJmReportDbSourceService.class);
        // 根据动态数据源键从库表中加载动态数据源模型
        JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);

        // 缓存数据源模型
        if(dbSource != null )
        {
            // Null results are never stored, so an unknown key reaches the service again on every
            // call.
            dynamicDataSourceModels.put(dbKey, dbSource);
        }

        logger.debug("获取动态DB数据源: {}", dbSource);
        return dbSource;
    }

    /**
     * 根据动态数据源的key取数据源
     * @param dbKey 动态数据源的key
     * @return 动态数据源
     */
    public static DataSource getDataSource(String dbKey)
    {
        return dataSources.get(dbKey);
    }

    /***
     * 存储动态数据源
     * @param dbKey 动态数据源的key
     * @param db 动态数据源
     */
    public static void putDataSource(String dbKey, DataSource db)
    {
        DataSource oldDb = dataSources.put(dbKey, db);
        // The identity check keeps a repeated put of the same instance from closing the pool that
        // was just stored.
        if (oldDb != null && oldDb != db) {
            closeDataSource(oldDb);
        }
    }

    /**
     * 根据动态数据源的key删除原有数据源
     * @param dbKey 动态数据源的key
     */
    public static void removeDataSource(String dbKey)
    {
        DataSource removeDb = dataSources.remove(dbKey);
        // removeDb is null when the key had no entry; the instanceof test in closeDataSource then
        // skips it.
        closeDataSource(removeDb);
        dynamicDataSourceModels.remove(dbKey);
    }

    /**
     * 正确关闭动态数据源，释放资源
     * @param db 数据源
     */
    private static void closeDataSource(DataSource db) {
        // A DataSource that is not AutoCloseable is left open, and a failed close is only logged,
        // so callers carry on without an exception.
        if (db instanceof AutoCloseable) {
            try {
                ((AutoCloseable) db).close();
            } catch (Exception e) {
                logger.warn("关闭数据源连接池失败: {}", e.getMessage());
            }
        }
    }
}
