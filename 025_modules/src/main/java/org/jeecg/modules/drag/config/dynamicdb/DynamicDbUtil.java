/*
 * Builds Hikari connection pools for stored data source records and caches them in
 * DataSourceRegistry by id. It runs SQL against those pools through JdbcTemplate after
 * TableUtil.checkSql. findList tracks connection failures per id in a Redis counter, and
 * getJdbcTemplate refuses an id once that counter exceeds 3. A success deletes the counter, and a
 * connection error drops the cached pool so the next call builds a new one.
 */
package org.jeecg.modules.drag.config.dynamicdb;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.TableUtil;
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
 * 手动注册的动态数据源，使用hikari连接池实现
 */
@Component("OnlDragDynamicDbUtil")
public class DynamicDbUtil {

	private static final Logger logger = LoggerFactory.getLogger(DynamicDbUtil.class);
	@Autowired
	private OnlDragDataSourceConfig onlDragDataSourceConfig;

	@Autowired
	private OnlDragDataSourceDao onlDragDataSourceDao;
	@Autowired
	private DragRedisUtil redisUtil;
	/**
	 * 根据数据源配置创建Hikari数据源
	 **/
	private HikariDataSource createDataSource(DynamicDataSourceVo vo) {

		// Connection details come from the record, while autocommit, pool sizes, timeouts and the
		// pool name come from the shared config, so every dynamic pool gets the same sizing and
		// name.
		HikariDataSource ds = new HikariDataSource();
		// 基本属性 url、user、password
		String dbDriver = vo.getDbDriver();
		String url = vo.getDbUrl();
		String username = vo.getDbUsername();
		String password = vo.getDbPassword();

		ds.setDriverClassName(dbDriver);
		ds.setJdbcUrl(url);
		ds.setUsername(username);
		ds.setPassword(password);
		
		//连接池属性 pool Name、minimumIdle、maximumPoolSize
		ds.setAutoCommit(onlDragDataSourceConfig.getAutoCommit());
		ds.setMaximumPoolSize(onlDragDataSourceConfig.getMaximumPoolSize());
		ds.setMinimumIdle(onlDragDataSourceConfig.getMinimumIdle());
		ds.setConnectionTimeout(onlDragDataSourceConfig.getConnectionTimeout().intValue());
		ds.setIdleTimeout(onlDragDataSourceConfig.getIdleTimeout().intValue());
		ds.setMaxLifetime(onlDragDataSourceConfig.getMaxLifetime().intValue());
		ds.setPoolName(onlDragDataSourceConfig.getPoolName());

		logger.debug("******************************************");
		logger.debug("*                                        *");
		logger.debug("*====【"+vo.getDbName()+"】=====Hikari连接池已启用 ====*");
		logger.debug("*                                        *");
		logger.debug("******************************************");

		return ds;
	}

	/**
	* 根据数据源ID获取数据源
	 *@param dbId
	* @return javax.sql.DataSource
	**/
	public DataSource getDataSource(String dbId) {
		// A cached pool is returned at once, without re-reading the record, so later changes to a
		// record need the pool removed from the registry to take effect.
		DataSource result = DataSourceRegistry.getDataSource(dbId);
		try {
			if (result != null) {
				return result;
			}
			// 获取数据源信息
			OnlDragDataSource onlDragDataSource = onlDragDataSourceDao.get(dbId);
			DynamicDataSourceVo dataSourceVo = new DynamicDataSourceVo(onlDragDataSource);

			logger.debug("------获取多数据源配置，BigscreenDynamicDataSourceVo："+"--------------"+ dataSourceVo);

			if (dataSourceVo == null) {
				logger.debug("------动态数据源连接不存在，dbId："+"--------------"+dbId);
				throw  new DbConnectErrorException("动态数据源连接不存在，dbId："+dbId);
			}

			// 创建数据源
			HikariDataSource ds = createDataSource(dataSourceVo);
			logger.debug("------获取数据源，dataSource："+"--------------"+ds);

			if (ds == null) {
				logger.info("------动态数据源连接失败--------------"+"，dbId："+dbId);
				throw  new DbConnectErrorException("动态数据源连接失败，dbId："+dbId);
			}

			logger.debug("--------getDbSourceByDbId------------------创建DB数据库连接-------------------");
			// 放入缓存
			DataSourceRegistry.registerDataSource(dbId, ds);
			return ds;
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			// Failures are logged with their stack trace and rethrown, so callers still see the
			// exception.
			throw e;
		}
	}

	private void commitAndClose(String dbId) {
		DataSource ds = getDataSource(dbId);
		try {
			if (ds != null && !ds.getConnection().isClosed()) {
				ds.getConnection().commit();
				ds.getConnection().close();
				ds.getConnection().close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private JdbcTemplate getJdbcTemplate(String dbId) {

		// The key embeds the id, so each data source keeps its own failure counter.
		String redisMonitor = String.format("drag:error:dbconn:%s", dbId);
		if(redisUtil.hasKey(redisMonitor)){
			int connectTimes = DragCommonUtil.toInt(redisUtil.get(redisMonitor),0);
			logger.warn("------数据源已连接错误次数connectTimes：{}--------------", connectTimes);
			// The check is strictly greater than 3: counter values 1 to 3 still allow a query
			// attempt, and 4 or more throw before any connection is requested.
			if(connectTimes>3){
				logger.error("------数据源已连接错误3次以上,请检查,dbId:"+"--------------"+ dbId);
				throw new DbConnectMoreErrorException("数据源已连接错误3次以上,请检查,dbId:"+ dbId);
			}
		}
		DataSource datasource = getDataSource(dbId);
		if(datasource==null){
			throw new DbConnectErrorException("数据源配置错误，请检查连接！");
		}
		// A new JdbcTemplate is created on each call over the cached pool, and any statement
		// running longer than 10 seconds is cancelled.
		JdbcTemplate jdbcTemplate = new JdbcTemplate(datasource);
		//设置超时时间
		jdbcTemplate.setQueryTimeout(10);
		return jdbcTemplate;
	}

	public List<Map<String, Object>> findList(String dbId, String sql, Object... params) {
        TableUtil.checkSql(sql);

		List<Map<String, Object>> result =null;
		logger.debug("拖拽sql查询 BigscreenDynamicDbUtil.findList：dbId=>\r\n"+ dbId);
		try {
			JdbcTemplate jdbcTemplate = getJdbcTemplate(dbId);
			logger.debug("------拖拽queryForList将要执行的sql-----:"+sql);
			// When params are empty, the query runs without arguments; otherwise the params are
			// bound as positional placeholders.
			if (DragCommonUtil.isEmptyObject(params)) {
				result = jdbcTemplate.queryForList(sql);
			} else {
				result = jdbcTemplate.queryForList(sql, params);
			}
			String redisMonitor = String.format("drag:error:dbconn:%s", dbId);

			// A successful query clears the failure counter for this id.
			if(redisUtil.hasKey(redisMonitor)){
				// 当有访问数据源且为正常连接状态时,连接错误次数复位
				redisUtil.delete(redisMonitor);
			}

		} catch (Exception e) {
			logger.debug("拖拽sql:findList：exception=>\r\n"+ e.getMessage());
			// A connection error increments the counter, or sets it to 1 when the key is absent,
			// and drops the cached pool. DbConnectMoreErrorException is rethrown without counting,
			// and every other exception is rethrown as well.
			if(e instanceof DbConnectErrorException || e instanceof CannotGetJdbcConnectionException) {
				logger.debug("拖拽sql:连接异常，小于三次，增加连接次数");
				String redisMonitor = String.format("drag:error:dbconn:%s", dbId);
				// 记录连接失败次数
				if(redisUtil.hasKey(redisMonitor)) {
					redisUtil.increment(redisMonitor, 1);
				}else{
					redisUtil.set(redisMonitor,1);
				}
				// 移除连接池
				DataSourceRegistry.removeDataSource(dbId);
			}else if(e instanceof DbConnectMoreErrorException){
				logger.debug("拖拽sql:超过三次异常");
				throw e;
			}
			throw e;
		}
		return result;
	}

	public Object findOne(String dbId, String sql, Map<String, Object>... param) {
        TableUtil.checkSql(sql);
        // Each map in the varargs array is passed to findList as one positional parameter.
        List<Map<String, Object>> findResult = findList(dbId, sql, (Object[]) param);
		if (DragCommonUtil.isEmptyObject(findResult)) {
			logger.error("Except one, but not find actually");
			return null;
		}
		if (findResult.size() > 1) logger.error("Except one, but more than one actually");
		// Only the first row is returned. Extra rows are only logged, and an empty result returns
		// null.
		return findResult.get(0);
	}
}
