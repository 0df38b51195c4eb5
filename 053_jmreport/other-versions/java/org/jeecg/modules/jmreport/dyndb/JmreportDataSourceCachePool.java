/*
 * Caches report data sources and their connection settings by key in two static synchronized maps
 * shared by every caller. Settings lookups read the cache first and, on a miss, ask the report db
 * source service bean from the Spring context, caching only non-null results. DataSource objects
 * are stored and fetched here but never built. Removing a key clears it from both maps, so the
 * next settings lookup reloads it from the service.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;

/**
 * 动态数据源缓存池子
 */
@Slf4j
public class JmreportDataSourceCachePool {

    private static Map<String, DataSource> dataSourceMap = Collections.synchronizedMap(new HashMap<>(5));
    private static Map<String, JmreportDynamicDataSourceVo> dynamicDataSourceVoMap = Collections.synchronizedMap(new HashMap<>(5));

    public static JmreportDynamicDataSourceVo getCacheDynamicDataSourceModel(String dbKey) {
        JmreportDynamicDataSourceVo dynamicDataSourceVo = dynamicDataSourceVoMap.get(dbKey);
        if (OkConvertUtils.isNotEmpty(dynamicDataSourceVo)) {
            return dynamicDataSourceVo;
        }
        IJmReportDbSourceService jmReportDbSourceService = JimuSpringContextUtils.getBean(IJmReportDbSourceService.class);
        JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);
        // A null result is not cached, so an unknown key queries the service again on every call.
        if (dbSource != null) {
            dynamicDataSourceVoMap.put(dbKey, dbSource);
        }
        log.debug("获取动态DB数据源: {}", dbSource);
        return dbSource;
    }

    public static DataSource getDataSource(String key) {
        // Returns null for a key that was never put or has been removed.
        return dataSourceMap.get(key);
    }

    public static void putDataSource(String key, DataSource db) {
        dataSourceMap.put(key, db);
    }

    public static void removeDataSource(String key) {
        dataSourceMap.remove(key);
        dynamicDataSourceVoMap.remove(key);
    }
}
