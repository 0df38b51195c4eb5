/*
 * Builds and caches one Hikari connection pool per data source id, and runs read queries against
 * those pools through JdbcTemplate while counting connection failures in Redis. getDataSource
 * serves a pool from DataSourceCache, or on a miss loads the stored record, builds a pool from it
 * and caches it. getJdbcTemplate refuses an id whose Redis failure counter is above 3, and
 * otherwise wraps the pool. queryForList clears the counter after a successful query. On a
 * connection failure it raises the counter and evicts the cached pool, so the next call rebuilds
 * it.
 */
package org.jeecg.modules.drag.config.dynamicdb;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.aggregation.DragRedisUtil;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.exception.DbConnectErrorException;
import org.jeecg.modules.drag.exception.DbConnectMoreErrorException;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 动态数据源数据库操作工具类
 */
@Component("OnlDragDynamicDbUtil")
public class DynamicDbUtil {
    private static final Logger logger = LoggerFactory.getLogger(DynamicDbUtil.class);

    /**
     * Shared pool settings (auto-commit, pool sizes, timeouts, pool name), applied alike to every
     * pool built here.
     */
    @Autowired
    private OnlDragDataSourceConfig onlDragDataSourceConfig;

    /**
     * Looked up only when DataSourceCache has no pool for the id.
     */
    @Autowired
    private OnlDragDataSourceDao onlDragDataSourceDao;

    /**
     * Holds the per-id failure counter under the key drag:error:dbconn:<dbId>.
     */
    @Autowired
    private DragRedisUtil redisUtil;

    /**
     * Driver, URL and credentials come from the record; every other setting comes from the shared
     * config, so all pools get the same limits and pool name. The timeout values are converted
     * with intValue before they are set.
     */
    private HikariDataSource createDataSource(DynamicDataSourceVo vo) {
        HikariDataSource dataSource = new HikariDataSource();

        String driverClassName = vo.getDbDriver();
        String url = vo.getDbUrl();
        String username = vo.getDbUsername();
        String password = vo.getDbPassword();

        dataSource.setDriverClassName(driverClassName);
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);

        dataSource.setAutoCommit(onlDragDataSourceConfig.getAutoCommit());
        dataSource.setMaximumPoolSize(onlDragDataSourceConfig.getMaximumPoolSize());
        dataSource.setMinimumIdle(onlDragDataSourceConfig.getMinimumIdle());
        dataSource.setConnectionTimeout(onlDragDataSourceConfig.getConnectionTimeout().intValue());
        dataSource.setIdleTimeout(onlDragDataSourceConfig.getIdleTimeout().intValue());
        dataSource.setMaxLifetime(onlDragDataSourceConfig.getMaxLifetime().intValue());
        dataSource.setPoolName(onlDragDataSourceConfig.getPoolName());
        return dataSource;
    }

    /**
     * Checks the cache first, so the DAO is queried only on a miss. The new pool is cached under
     * dbId, and later calls reuse it until queryForList evicts it. Any exception is logged at warn
     * level and rethrown unchanged.
     */
    public DataSource getDataSource(String dbId) {
        DataSource dataSource = DataSourceCache.get(dbId);
        try {
            if (dataSource != null) {
                return dataSource;
            } else {
                // 创建数据源
                OnlDragDataSource onlDragDataSource = onlDragDataSourceDao.get(dbId);
                DynamicDataSourceVo vo = new DynamicDataSourceVo(onlDragDataSource);
                if (vo == null) {
                    throw new DbConnectErrorException("动态数据源连接不存在，dbId：" + dbId);
                }
                HikariDataSource newdt = createDataSource(vo);
                if (newdt != null) {
                    DataSourceCache.put(dbId, newdt);
                } else {
                    throw new DbConnectErrorException("动态数据源连接失败，dbId：" + dbId);
                }
                return newdt;
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw e;
        }
    }

    private void commitAndClose(String dbId) {
        DataSource dataSource = getDataSource(dbId);
        try {
            if (dataSource == null || dataSource.getConnection().isClosed()) {
                return;
            }
            dataSource.getConnection().commit();
            dataSource.getConnection().close();
            dataSource.getConnection().close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private JdbcTemplate getJdbcTemplate(String dbId) {
        String redisKey = String.format("drag:error:dbconn:%s", dbId);
        // This check runs before getDataSource, so a blocked id touches neither the cache nor the
        // DAO. A stored count of 4 throws here, while a count of 3 still proceeds. An unreadable
        // value falls back to 0.
        if (redisUtil.hasKey(redisKey)) {
            int count = oConvertUtils.getInt(redisUtil.get(redisKey), 0);
            if (count > 3) {
                logger.error("------数据源已连接错误3次以上,请检查,dbId:--------------" + dbId);
                throw new DbConnectMoreErrorException("数据源已连接错误3次以上,请检查,dbId:" + dbId);
            }
        }
        DataSource dataSource = getDataSource(dbId);
        if (dataSource == null) {
            throw new DbConnectErrorException("数据源配置错误，请检查连接！");
        } else {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            // The timeout is in seconds and applies to each statement this template runs.
            jdbcTemplate.setQueryTimeout(10);
            return jdbcTemplate;
        }
    }

    /**
     * Runs a read query on the pool for dbId and returns the rows as column-name maps, keeping the
     * Redis failure counter in step with the outcome.
     */
    public List<Map<String, Object>> queryForList(String dbId, String sql, Object... param) {
        // The filter runs outside the try, so a rejected statement is not counted as a connection
        // failure.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        List<Map<String, Object>> result = null;
        try {
            JdbcTemplate template = getJdbcTemplate(dbId);
            // With no parameters, the overload without arguments is used.
            if (oConvertUtils.isEmpty(param)) {
                result = template.queryForList(sql);
            } else {
                result = template.queryForList(sql, param);
            }
            // Any successful query resets the failure count for this id.
            String redisKey = String.format("drag:error:dbconn:%s", dbId);
            if (redisUtil.hasKey(redisKey)) {
                redisUtil.delete(redisKey);
            }
            return result;
        } catch (Exception e) {
            // Only connection-type failures are counted; SQL errors leave the counter alone. The
            // first failure sets the counter to 1 and each later one adds 1, so after the fourth
            // failure the count is 4 and getJdbcTemplate blocks the id. The pool is evicted so the
            // next attempt rebuilds it from the stored record.
            if (e instanceof DbConnectErrorException || e instanceof CannotGetJdbcConnectionException) {
                // 记录连接失败次数，并移除缓存的数据源
                String redisKey = String.format("drag:error:dbconn:%s", dbId);
                if (redisUtil.hasKey(redisKey)) {
                    redisUtil.increment(redisKey, 1L);
                } else {
                    redisUtil.set(redisKey, 1);
                }
                DataSourceCache.remove(dbId);
            }
            if (e instanceof DbConnectMoreErrorException) {
                throw e;
            }
            // Every exception reaches the caller unchanged.
            throw e;
        }
    }


}
