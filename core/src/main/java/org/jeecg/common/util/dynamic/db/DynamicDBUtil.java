package org.jeecg.common.util.dynamic.db;

import java.util.List;
import java.util.Map;

import com.alibaba.druid.pool.DruidDataSource;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.DynamicDataSourceModel;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Runs SQL on a data source added at run time (sys_data_source), found by its code. The SQL names
 * its values as ":name" parameters.
 */
public class DynamicDBUtil {

    private DynamicDBUtil() {
    }

    /** The pool of the data source, opened on first use. */
    public static synchronized DruidDataSource getDbSourceByDbKey(String dbKey) {
        DruidDataSource dataSource = DataSourceCachePool.getCacheDataSource(dbKey);
        if (dataSource != null) {
            return dataSource;
        }
        DynamicDataSourceModel model = DataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
        if (model == null) {
            throw new JeecgBootException("未找到数据源：" + dbKey);
        }
        dataSource = new DruidDataSource();
        if (model.getDbDriver() != null && !model.getDbDriver().isEmpty()) {
            dataSource.setDriverClassName(model.getDbDriver());
        }
        dataSource.setUrl(model.getDbUrl());
        dataSource.setUsername(model.getDbUsername());
        dataSource.setPassword(model.getDbPassword());
        dataSource.setMaxActive(5);
        dataSource.setMaxWait(10_000);
        dataSource.setBreakAfterAcquireFailure(true);
        dataSource.setConnectionErrorRetryAttempts(0);
        DataSourceCachePool.putCacheDataSource(dbKey, dataSource);
        return dataSource;
    }

    /** The rows of a query, each a column-to-value map. */
    public static List<Map<String, Object>> findListByHash(String dbKey, String sql, Map<String, Object> params) {
        return new NamedParameterJdbcTemplate(getDbSourceByDbKey(dbKey)).queryForList(sql, params);
    }

    /** Runs a statement that changes data; returns the rows affected. */
    public static int updateByHash(String dbKey, String sql, Map<String, Object> params) {
        return new NamedParameterJdbcTemplate(getDbSourceByDbKey(dbKey)).update(sql, params);
    }
}
