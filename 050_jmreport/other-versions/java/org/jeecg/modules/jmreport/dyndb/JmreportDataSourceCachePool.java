/*
 * Caches report data sources per dbKey in two static synchronized maps: one holds DataSource
 * objects that callers store and fetch themselves, the other holds JmreportDynamicDataSourceVo
 * settings loaded lazily from the IJmReportDbSourceService bean. The settings lookup checks its
 * map first and falls back to the service, and deleteCacheDataSource clears one key from both maps
 * so later calls reload or rebuild it.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource池
 */
public class JmreportDataSourceCachePool {

    private static final   Logger      log                        = LoggerFactory.getLogger(JmreportDataSourceCachePool.class);

    /**
     * 缓存存放dbKey,DataSource
     */
    private static Map<String,DataSource> dbSources = Collections.synchronizedMap(new HashMap<>());

    /**
     * 缓存存放dbKey,JmreportDynamicDataSourceVo
     */
    private static Map<String, JmreportDynamicDataSourceVo> dynamicDataSourceVoHashMap = Collections.synchronizedMap(new HashMap<>());

    public static JmreportDynamicDataSourceVo getCacheDynamicDataSourceModel(String dbKey) {
        JmreportDynamicDataSourceVo jmreportDynamicDataSourceVo = dynamicDataSourceVoHashMap.get(dbKey);
        if(oConvertUtils.isNotEmpty(jmreportDynamicDataSourceVo)){
            return jmreportDynamicDataSourceVo;
        }
        // On a cache miss, only a non-null result is stored, so an unknown dbKey goes to the
        // service again on every call.
        JmreportDynamicDataSourceVo jmreportDynamicDataSourceModel = JimuSpringContextUtils.getBean(IJmReportDbSourceService.class).getByDbKey(dbKey);
        if(jmreportDynamicDataSourceModel!=null){
            dynamicDataSourceVoHashMap.put(dbKey,jmreportDynamicDataSourceModel);
        }
        log.info("获取动态DB数据源: {}",jmreportDynamicDataSourceModel);
        return jmreportDynamicDataSourceModel;
    }

    public static  DataSource getCacheBasicDataSource(String dbKey) {
        // Returns null until putCacheBasicDataSource has stored a value for this key, and again
        // after deleteCacheDataSource removes it.
        return dbSources.get(dbKey);
    }

    public static  void putCacheBasicDataSource(String dbKey,DataSource db) {
        dbSources.put(dbKey,db);
    }

    public static  void deleteCacheDataSource(String dbKey) {
        dbSources.remove(dbKey);
        dynamicDataSourceVoHashMap.remove(dbKey);
    }
}
