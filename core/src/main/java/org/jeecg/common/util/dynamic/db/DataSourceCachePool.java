/*
 * Caches the data source settings read from sys_data_source by code, and the Druid pools built
 * from them, in two concurrent maps shared across threads. Settings load lazily on a miss, while
 * the pool map is read and filled only by classes of this package.
 */
package org.jeecg.common.util.dynamic.db;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.druid.pool.DruidDataSource;
import org.jeecg.common.system.vo.DynamicDataSourceModel;
import org.jeecg.common.util.SpringContextUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data sources added at run time (table sys_data_source, by code), and their open pools.
 */
public class DataSourceCachePool {

    /**
     * Keyed by code; ConcurrentHashMap rejects null keys, so a null code throws
     * NullPointerException.
     */
    private static final Map<String, DynamicDataSourceModel> MODELS = new ConcurrentHashMap<>();

    private static final Map<String, DruidDataSource> SOURCES = new ConcurrentHashMap<>();

    private DataSourceCachePool() {
    }

    /** The data source of the code, or null when sys_data_source has none. */
    public static DynamicDataSourceModel getCacheDynamicDataSourceModel(String dbKey) {
        DynamicDataSourceModel model = MODELS.get(dbKey);
        if (model == null) {
            // Queries through the application's main JdbcTemplate bean; a code with no row is not
            // cached, so each lookup for it queries again.
            List<DynamicDataSourceModel> rows = SpringContextUtils.getBean(JdbcTemplate.class).query(
                    "SELECT id, code, db_type, db_driver, db_url, db_username, db_password FROM sys_data_source WHERE code = ?",
                    new BeanPropertyRowMapper<>(DynamicDataSourceModel.class), dbKey);
            if (rows.isEmpty()) {
                return null;
            }
            // When several rows share a code, only the first one is used.
            model = rows.get(0);
            MODELS.put(dbKey, model);
        }
        return model;
    }

    static DruidDataSource getCacheDataSource(String dbKey) {
        return SOURCES.get(dbKey);
    }

    static void putCacheDataSource(String dbKey, DruidDataSource dataSource) {
        SOURCES.put(dbKey, dataSource);
    }
}
