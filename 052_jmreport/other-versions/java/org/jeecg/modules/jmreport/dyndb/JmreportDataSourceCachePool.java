/*
 * Keeps two process-wide maps keyed by db key: built DataSource objects, and data source
 * descriptions loaded through the data source service. Descriptions are loaded lazily on the first
 * lookup and then served from the map, while DataSource entries are only filled by callers through
 * putDataSource. removeDataSource clears a key from both maps, which the data source service does
 * after updating connect times, so the next lookup reloads fresh data.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 缓存在内存中的数据源
 */
public class JmreportDataSourceCachePool {

    private static final Logger logger = LoggerFactory.getLogger(JmreportDataSourceCachePool.class);
    /**
     * 多数据源缓存池
     */
    private static Map<String, DataSource> dataSources = Collections.synchronizedMap(new HashMap<>(5));

    /**
     * 动态数据源缓存实体
     */
    private static Map<String, JmreportDynamicDataSourceVo> dynamicDbSourceVos = Collections.synchronizedMap(new HashMap<>(5));


    /**
     * @function 获取缓存动态数据源
     * @param dbKey
     * @return JmreportDynamicDataSourceVo
     */
    public static JmreportDynamicDataSourceVo getCacheDynamicDataSourceModel(String dbKey) {
        JmreportDynamicDataSourceVo dynamicDataSourceVo = dynamicDbSourceVos.get(dbKey);
        // A cached description is returned at once, without touching the service or the database.
        if (OkConvertUtils.isNotEmpty(dynamicDataSourceVo)) return dynamicDataSourceVo;
        // The class is static, so the service bean is fetched from the Spring context instead of
        // being injected.
        IJmReportDbSourceService jmReportDbSourceService = JimuSpringContextUtils.getBean(IJmReportDbSourceService.class);
        JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);
        // Only non-null results are stored, so a lookup that yields null is retried against the
        // service on every call.
        if (dbSource != null) {
            dynamicDbSourceVos.put(dbKey, dbSource);
        }
        logger.debug("获取动态DB数据源: {}", dbSource);
        return dbSource;
    }

    public static DataSource getDataSource(String dbKey) {
        return dataSources.get(dbKey);
    }

    public static void putDataSource(String dbKey, DataSource db) {
        dataSources.put(dbKey, db);
    }

    /**
     * Both maps are cleared together so a stale DataSource is never paired with a freshly loaded
     * description, or the other way round.
     */
    public static void removeDataSource(String dbKey) {
        dataSources.remove(dbKey);
        dynamicDbSourceVos.remove(dbKey);
    }
}
