/*
 * Runs SQL for report screens against external databases picked by id, building one Hikari pool
 * per id from its stored connection record and caching it in DynamicDataSourceHolder. queryForList
 * filters the SQL, then takes a JdbcTemplate from createJdbcTemplate, which uses getDataSource.
 * Connection failures are counted in Redis under "bigscreen:error:dbconn:<dbId>", the same key
 * DataSourceErrorJob reads. A successful query deletes the counter, each connection failure raises
 * it and evicts the cached pool, and once it passes 5 further queries for that id are refused
 * before any connection is tried.
 */
package org.jeecg.modules.jmreport.visual.config.dynamicdb;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.visual.exception.JmReportFailureException;
import org.jeecg.modules.jmreport.visual.exception.JmReportRuntimeException;
import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;
import org.jeecg.modules.jmreport.visual.mapper.JmreportBigScreenDbMapper;
import org.jeecg.modules.jmreport.visual.service.IBigScreenAsyncService;
import org.jeecg.modules.jmreport.visual.vo.BigscreenDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 *	大屏动态数据源查询
*/
@Component("BigscreenDynamicDbUtil")
public class BigscreenDynamicDb {
    private static final Logger logger = LoggerFactory.getLogger(BigscreenDynamicDb.class);

    @Autowired
    private BigscreenDataSourceConfig bigscreenDataSourceConfig;
    @Autowired
    private IBigScreenAsyncService bigscreenAsyncService;
    @Autowired
    private JmreportBigScreenDbMapper jmreportBigScreenDbMapper;
    @Autowired
    private RedisUtil redisUtil;


    /**
     * Only driver, URL and credentials come from the record; autocommit, pool sizes, timeouts and
     * pool name come from bigscreenDataSourceConfig, so every dynamic pool gets the same tuning,
     * with the timeout values converted through intValue().
     */
    private HikariDataSource createDataSource(BigscreenDynamicDataSourceVo vo){
    	HikariDataSource hikariDataSource = new HikariDataSource();
        String dbDriver = vo.getDbDriver();
        String dbUrl = vo.getDbUrl();
        String dbUsername = vo.getDbUsername();
        String dbPassword = vo.getDbPassword();
        
        hikariDataSource.setDriverClassName(dbDriver);
        hikariDataSource.setJdbcUrl(dbUrl);
        hikariDataSource.setUsername(dbUsername);
        hikariDataSource.setPassword(dbPassword);
        hikariDataSource.setAutoCommit(bigscreenDataSourceConfig.getAutoCommit());
        hikariDataSource.setMaximumPoolSize(bigscreenDataSourceConfig.getMaximumPoolSize());
        hikariDataSource.setMinimumIdle(bigscreenDataSourceConfig.getMinimumIdle());
        hikariDataSource.setConnectionTimeout(bigscreenDataSourceConfig.getConnectionTimeout().intValue());
        hikariDataSource.setIdleTimeout(bigscreenDataSourceConfig.getIdleTimeout().intValue());
        hikariDataSource.setMaxLifetime(bigscreenDataSourceConfig.getMaxLifetime().intValue());
        hikariDataSource.setPoolName(bigscreenDataSourceConfig.getPoolName());
        return hikariDataSource;
    }
    
	/**
	 * Returns the cached pool when one exists; otherwise it loads the record by id, builds a pool
	 * and caches it, so later calls reuse that pool until queryForList removes it after a
	 * connection failure. Exceptions are logged at warn level and rethrown unchanged.
	 */
	public DataSource getDataSource(String dbId) {
		String key = String.format("bigscreen:error:dbconn:%s", dbId);
		DataSource dataSource = DynamicDataSourceHolder.get(dbId);
		try {
			if (dataSource != null) {
				return dataSource;
			}
			JmreportBigScreenDb jmreportBigScreenDb = jmreportBigScreenDbMapper.selectById(dbId);
			BigscreenDynamicDataSourceVo vo = new BigscreenDynamicDataSourceVo(jmreportBigScreenDb);
			if (vo == null) {
				logger.error("------数据源连接配置不存在，dbId：--------------" + dbId);
				throw new JmReportRuntimeException("数据源连接配置不存在，dbId：" + dbId);
			}
			HikariDataSource dataSource1 = createDataSource(vo);
			if (dataSource1 == null) {
				logger.error("------获取数据源连接失败--------------，dbId：" + dbId);
				throw new JmReportRuntimeException("获取数据源连接失败，dbId：" + dbId);
			}
			DynamicDataSourceHolder.put(dbId, dataSource1);
			return dataSource1;
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			throw e;
		}
	}

    private void commitAndClose(String dbId) {
		DataSource dataSource = this.getDataSource(dbId);
		try {
			if (dataSource != null && !dataSource.getConnection().isClosed()) {
				dataSource.getConnection().commit();
				dataSource.getConnection().close();
				dataSource.getConnection().close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * The counter is read with a default of 0 and must exceed 5 to block: at 5 the query still
     * runs, while at 6 JmReportFailureException is thrown before any pool is built. Within this
     * code the key is deleted only after a successful query, which cannot happen while the id is
     * blocked.
     */
    private JdbcTemplate createJdbcTemplate(String dbId) {
    	String key = String.format("bigscreen:error:dbconn:%s", dbId);
       	if(redisUtil.hasKey(key)) {
       		int connectTimes = oConvertUtils.getInt(redisUtil.get(key), 0);
       		logger.warn("------数据源已连接错误次数connectTimes：{}--------------", connectTimes);
       		if(connectTimes > 5) {
       			logger.error("------数据源已连接错误5次以上,请检查,dbId:--------------" + dbId);
       			throw new JmReportFailureException("数据源已连接错误5次以上,请检查,dbId:" + dbId);
       		}
       	}
    	DataSource dataSource = this.getDataSource(dbId);
        if (dataSource == null) {
        	throw new JmReportRuntimeException("数据源配置错误，请检查连接！");
        }
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // JdbcTemplate counts this timeout in seconds, so each statement may run for at most 10
        // seconds.
        jdbc.setQueryTimeout(10);
        return jdbc;
    }

    public List<Map<String, Object>> queryForList(String dbId, String sql, Object... objs) {
        // The filter runs outside the try block, so SQL it rejects is not counted as a connection
        // failure.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        JdbcTemplate jdbcTemplate = null;
        try {
        	jdbcTemplate = createJdbcTemplate(dbId);
            List<Map<String, Object>> result;
            if (oConvertUtils.isEmpty(objs)) {
                result = jdbcTemplate.queryForList(sql);
            } else {
                result = jdbcTemplate.queryForList(sql, objs);
            }
        	// A successful query clears the failure counter, so the 5-failure limit counts only
        	// failures in a row.
        	String key = String.format("bigscreen:error:dbconn:%s", dbId);
           	if(redisUtil.hasKey(key)) {
        		redisUtil.del(key);
           	}
            return result;
        } catch (Exception e) {
        	// Only setup errors from getDataSource or createJdbcTemplate and failures to get a
        	// connection raise the counter: the first sets it to 1 and later ones add 1. Evicting
        	// the pool makes the next call rebuild it from the stored record.
        	if(e instanceof JmReportRuntimeException || e instanceof CannotGetJdbcConnectionException) {
            	String key = String.format("bigscreen:error:dbconn:%s", dbId);
            	if(redisUtil.hasKey(key)) {
            		redisUtil.incr(key, 1L);
            	}else {
            		redisUtil.set(key, 1);
            	}
                DynamicDataSourceHolder.remove(dbId);
            }else if (e instanceof JmReportFailureException) {
                throw e;
            }else {
            	// Any other error, such as a failing statement, is passed with the template to the
            	// async connection test and is not counted here.
            	bigscreenAsyncService.testConnect(jdbcTemplate, dbId);
            }
        	throw e;
        }
    }    

}
