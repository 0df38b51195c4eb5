/*
 * Resolves a data-source key to a pooled JDBC DataSource, then runs updates, queries and
 * stored-procedure calls against it through Spring's JdbcTemplate. On first use of a key, a Hikari
 * pool is built from the connection settings cached in JmreportDataSourceCachePool and stored back
 * there, so later calls reuse the same pool. Each data-access method builds a fresh JdbcTemplate
 * over that shared pool. SQL with :name parameters runs through NamedParameterJdbcTemplate, and
 * several of those methods first rewrite the SQL with SqlParamUtil.formatSql against the same map.
 * When a call fails, the template and key go to IJimuReportAsyncService.testConnect, then the
 * error is logged and rethrown.
 */
package org.jeecg.modules.jmreport.dyndb;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.common.expetion.JimuDbConnectException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.BeanMapUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.config.JimuReportHikariDataSourceConfig;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAsyncService;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecg.modules.jmreport.dyndb.util.SqlParamUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

/**
 * The pools this bean creates are kept in the static JmreportDataSourceCachePool, not in the bean,
 * so its only instance state is the two injected collaborators.
 */
@Component("JmreportDynamicDbUtil")
public class DynamicDbUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(DynamicDbUtil.class);

	/**
	 * Supplies every Hikari pool setting, and its connection timeout (milliseconds, since it is
	 * handed to Hikari's setConnectionTimeout) is also divided by 1000 to get second-based login
	 * and query timeouts.
	 */
	@Autowired
	private JimuReportHikariDataSourceConfig hikariDataSourceConfig;
	
	/**
	 * Each catch block passes the failing template and key to testConnect before the exception is
	 * rethrown.
	 */
	@Autowired
	private IJimuReportAsyncService jimuReportAsyncService;

	/**
	 * druid创建连接池
	 * @param dbSource
	 * @return
	 */
	@Deprecated
	private DruidDataSource createDruidDataSource(final JmreportDynamicDataSourceVo dbSource){

		// Builds a Druid pool from the same settings object; unlike the Hikari variant, its
		// timeouts are fixed here rather than read from the configuration, apart from the login
		// timeout.
		DruidDataSource dataSource = new DruidDataSource();
        String driverClassName = dbSource.getDbDriver();
        String url = dbSource.getDbUrl();
        String dbUser = dbSource.getDbUsername();
        String dbPassword = dbSource.getDbPassword();
        // 设置驱动类
        dataSource.setDriverClassName(driverClassName);
        // 设置连接参数
        url = JdbcSqlUtil.sanitizeJdbcUrl(url);
        dataSource.setUrl(url);
        // 测试连接池的有效性
		dataSource.setTestWhileIdle(true);
		// Connections are only validated while idle, not on every borrow or return, which avoids a
		// test query per call.
		dataSource.setTestOnBorrow(false);
		dataSource.setTestOnReturn(false);
		//如果打开此配置，对于获取连接失败的场景，后续不再尝试连接。
		dataSource.setBreakAfterAcquireFailure(true);
		//设置登录超时时间（秒），默认60秒
		dataSource.setLoginTimeout(OkConvertUtils.getInt(hikariDataSourceConfig.getConnectionTimeout()/1000,60));
		//设置连接出错最大重连次数
		dataSource.setConnectionErrorRetryAttempts(0);
        // 设置用户名
        dataSource.setUsername(dbUser);
		// 配置获取连接等待超时的时间
		dataSource.setMaxWait(60000);
		// 设置密码
        dataSource.setPassword(dbPassword);
        // The banner is logged at debug level only, so it appears only when debug logging is on
        // for this class.
        logger.debug("******************************************");
        logger.debug("*                                        *");
        logger.debug("*====【"+dbSource.getCode()+"】=====Druid连接池已启用 ====*");
        logger.debug("*                                        *");
        logger.debug("******************************************");
    	return dataSource;
    }

	/**
	 * Hikari创建连接池
	 * @param dbSource
	 * @return
	 */
	private HikariDataSource createHikariDataSource(final JmreportDynamicDataSourceVo dbSource){
		// Builds a new, unshared pool on each call; getDbSource caches the result per key so a key
		// normally gets one pool.
		HikariDataSource dataSource = new HikariDataSource();
		String driverClassName = dbSource.getDbDriver();
		String url = dbSource.getDbUrl();
		String dbUser = dbSource.getDbUsername();
		String dbPassword = dbSource.getDbPassword();
		// 设置驱动类
		dataSource.setDriverClassName(driverClassName);
		// The URL is passed through JdbcSqlUtil.sanitizeJdbcUrl before Hikari sees it; the driver
		// class, user and password are used as given.
		url = JdbcSqlUtil.sanitizeJdbcUrl(url);
		dataSource.setJdbcUrl(url);
		dataSource.setUsername(dbUser);
		dataSource.setPassword(dbPassword);
		// Auto-commit, sizes, timeouts, pool name and test query all come from the shared
		// configuration, so every key's pool gets identical limits.
		dataSource.setAutoCommit(hikariDataSourceConfig.getAutoCommit());
		dataSource.setMaximumPoolSize(hikariDataSourceConfig.getMaximumPoolSize());
		dataSource.setMinimumIdle(hikariDataSourceConfig.getMinimumIdle());
		dataSource.setConnectionTimeout(hikariDataSourceConfig.getConnectionTimeout());
		dataSource.setIdleTimeout(hikariDataSourceConfig.getIdleTimeout());
		dataSource.setMaxLifetime(hikariDataSourceConfig.getMaxLifetime());
		dataSource.setPoolName(hikariDataSourceConfig.getPoolName());
		dataSource.setConnectionTestQuery(hikariDataSourceConfig.getConnectionTestQuery());

		logger.debug("******************************************");
		logger.debug("*                                        *");
		logger.debug("*====【"+dbSource.getCode()+"】=====Hikari连接池已启用 ====*");
		logger.debug("*                                        *");
		logger.debug("******************************************");
		return dataSource;
	}
    
    /**
	 * 成功：返回数据源对象
	 * 失败：返回缓存中的数据源（可能为 null）
	 * */
    public DataSource getDbSource(final String dbKey) {
		
		// Returns a DataSource, or null when no pool could be produced; the Javadoc's cache
		// fallback is null in every failing path, because a non-null cached pool already returned
		// at the check below.
		logger.debug("----自定义动态数据源----------dbKey------: " + dbKey);
		// A cache hit short-circuits everything below, so changes to a key's stored settings take
		// effect only once its cached pool is evicted elsewhere.
		DataSource cacheDbSource = JmreportDataSourceCachePool.getDataSource(dbKey);
		try {
			if (cacheDbSource!=null){
				logger.debug("--------getDbSourceBydbKey------------------从缓存中获取DB连接-------------------");
				return cacheDbSource;
			}
			// 从缓存里拿动态数据源DynamicDataSourceModel
			JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
			
			// Without stored connection settings for the key, no pool can be built; the exception
			// lands in the catch below and the method returns null.
			if (dbSource==null) { 
				throw new JimuDbConnectException("动态数据源连接不存在，dbKey："+dbKey);
			}
			
			// The cutoff is strictly greater than 10, so a source with 10 recorded connect
			// failures is still tried and one with 11 is refused.
			if(dbSource.getConnectTimes() > 10){
				throw new JimuDbConnectException("数据源已连接错误10次以上,请检查,dbKey:" + dbKey);
			}
			
			// Building the pool does not open a connection here, so bad credentials surface only
			// when a template first borrows one.
			DataSource dataSource = createHikariDataSource(dbSource);
			if(dataSource==null) {
				throw new JimuDbConnectException("动态数据源连接失败，dbKey："+dbKey);
			}
			
			// Caching happens before any connection is tried, so a pool with wrong settings stays
			// cached for this key.
			JmreportDataSourceCachePool.putDataSource(dbKey, dataSource);
			logger.debug("--------getDbSourceBydbKey------------------创建DB数据库连接-------------------");
			return dataSource;
		} catch (Exception e) {
			// Every failure above, including the two deliberate exceptions, is swallowed here and
			// logged as a warning instead of reaching the caller.
			logger.warn(e.getMessage(), e);
		}
		return cacheDbSource;
    }

	/**
	 * 功能：提交更改 关闭连接
	 * @param dbKey
	 */
	private void commitAndCloseConnections(final String dbKey) {
		// An unknown or failing key gives null from getDbSource, which skips the commit block
		// entirely.
		DataSource dataSource = getDbSource(dbKey);
		try {
			if(dataSource!=null && !dataSource.getConnection().isClosed()) {
				dataSource.getConnection().commit();
				dataSource.getConnection().close();
				dataSource.getConnection().close();
			}
		} catch (SQLException e) {
			// SQL errors are printed to standard error and not rethrown, so callers cannot tell
			// whether the commit happened.
			e.printStackTrace();
		}
	}

	private JdbcTemplate createJdbcTemplate(String dbKey){
		// Turns getDbSource's null into an exception, so callers of this method never receive a
		// template over a null pool.
		DataSource dataSource = getDbSource(dbKey);
		if(dataSource==null){
			throw new JimuDbConnectException("数据源配置错误，请检查连接！");
		}
		
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// The query timeout is in seconds: a configured connection timeout of 30000 ms gives 30,
		// with 60 as the fallback handed to OkConvertUtils.getInt.
		jdbcTemplate.setQueryTimeout(OkConvertUtils.getInt(hikariDataSourceConfig.getConnectionTimeout()/1000,60));
		return jdbcTemplate;
	}

	// ===========================增、删、改============================================
	/**
	 * sql参数用占位符号“？”即可，sql参数值用Object数组放入各值
	 * */
	private int executeUpdate(final String dbKey,String sql, Object... param) {
        //任何一个方法引起异常，都需要测试连接
        JdbcTemplate jdbcTemplate = null;
		// jdbcTemplate stays null if createJdbcTemplate throws, and testConnect in the catch then
		// receives null.
		try {
			jdbcTemplate = createJdbcTemplate(dbKey);
			int effectCount;
			// An empty varargs array runs the SQL as a plain statement; otherwise the values bind
			// to ? markers in order.
			if (OkConvertUtils.isEmpty(param)) {
				effectCount = jdbcTemplate.update(sql);
			} else {
				effectCount = jdbcTemplate.update(sql, param);
			}
			return effectCount;
		}catch (Exception exception){
            jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
            logger.error(exception.getMessage(), exception);
            // The original exception is rethrown unchanged after the connection test and log.
            throw exception;
		}
	}
	
	
	/**
	 * sql 有:表达式  spring名称参数方式执行更新
	 * */
	public int executeNamedUpdate(final String dbKey,String sql, HashMap<String,Object> data) {
        //任何一个方法引起异常，都需要测试连接
        JdbcTemplate jdbcTemplate = null;
		try {
			jdbcTemplate = createJdbcTemplate(dbKey);
			
			// 按参数处理sql
			sql = SqlParamUtil.formatSql(sql,data);
			NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
			int effectCount;
			// Returns the affected-row count reported by the driver.
			effectCount = namedParameterJdbcTemplate.update(sql, data);
			return effectCount;
		}catch (Exception exception){
            jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
            logger.error(exception.getMessage(), exception);
            throw exception;
		}
	}
	
	/**
	 * sql 有:表达式  spring名称参数方式执行更新  返回主键值
	 * */
	public int executeUpdateWithKey(final String dbKey,String sql, HashMap<String,Object> data, String idField) {
        //任何一个方法引起异常，都需要测试连接
        JdbcTemplate jdbcTemplate = null;
		// The return value is the affected-row count, not the key; the generated key is delivered
		// by writing it into the caller's data map under idField.
		int effectCount = 0;
		try {
			jdbcTemplate = createJdbcTemplate(dbKey);
			
			// 按参数处理sql
			sql = SqlParamUtil.formatSql(sql,data);
			NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
			KeyHolder keyHolder = new GeneratedKeyHolder();
			// Passing idField as the key column name asks the driver to return that column's
			// generated value in keyHolder.
			effectCount = namedParameterJdbcTemplate.update(sql, new MapSqlParameterSource(data), keyHolder, new String[]{idField});
			// 兼容不同数据库驱动
			if (effectCount > 0 && !data.containsKey(idField)) {
				Map<String, Object> keys = keyHolder.getKeys();
				if (null != keys) {
					// The value is first looked up under idField, and otherwise under
					// GENERATED_KEY, the column label some drivers use for auto-increment keys.
					Object keyAs = keys.get(idField);
					if (keyAs == null) {
						keyAs = keys.get("GENERATED_KEY");
					}
					if (keyAs == null) {
						throw new JimuReportException("获取自增主键值失败");
					}
					// This put mutates the caller's map, which is how the new id reaches the
					// caller.
					data.put(idField, keyAs);
				} else {
					// Getting no keys at all after a successful insert is treated as a failure
					// even though the row was written.
					throw new JimuReportException("获取自增主键值失败");
				}
			}
			return effectCount;
		}catch (Exception exception){
            jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
            logger.error(exception.getMessage(), exception);
            throw exception;
		}
	}

	// ===========================查询============================================



	
	/**
	 * Object返回单行
	 *
	 */
	public Object queryForObject(final String dbKey,String sql, Map<String, Object> param) {
		// The SQL is checked by SqlInjectionUtil before any connection is used; queryForList
		// repeats the same check.
		SqlInjectionUtil.specialFilterContentForOnlineReport(sql);

		List<Map<String, Object>> list = this.queryForList(dbKey,sql, param);
		if (OkConvertUtils.isEmpty(list)) {
			logger.error("Except one, but not find actually");
		}
		if (list.size() > 1) {
			logger.error("Except one, but more than one actually");
		}
		// Only the first row is returned, as a column-to-value map; the size checks above only log
		// and never stop this line.
		return list.get(0);
	}



	/**
	 * Object返回单行
	 *
	 */
	private Object queryForObjectNamed(final String dbKey,String sql, HashMap<String,Object> data) {
		// Goes through the formatSql path, so data both rewrites the SQL and binds its :name
		// parameters.
		List<Map<String, Object>> list = this.queryForListNamed(dbKey,sql, data);
		if (OkConvertUtils.isEmpty(list)) {
			logger.error("Except one, but not find actually");
		}
		if (list.size() > 1) {
			logger.error("Except one, but more than one actually");
		}
		return list.get(0);
	}

	
	/**
	 * bean 返回单行实体
	 * @param sql
	 * @return
	 */
	private <T> Object queryForBean(final String dbKey,String sql, Class<T> clazz,Map<String, Object> param) {
		// The cast holds because queryForObject returns a row map from queryForList.
		Map<String, Object> map = (Map<String, Object>) this.queryForObject(dbKey,sql, param);
		return BeanMapUtil.mapToBean(clazz, map);
	}


	/**
	 * bean 返回单行实体
	 * @param sql
	 * @return
	 */
	private <T> Object queryForBeanNamed(final String dbKey,String sql, Class<T> clazz,HashMap<String,Object> data) {
		// Row keys are column labels as returned by the driver, and BeanMapUtil maps them onto
		// clazz.
		Map<String, Object> map = (Map<String, Object>) this.queryForObjectNamed(dbKey,sql, data);
		return BeanMapUtil.mapToBean(clazz, map);
	}
	
	
	
	

	/**
	 * List 返回多行
	 *
	 * */
	public List<Map<String, Object>> queryForList(final String dbKey,String sql, Map<String, Object> param) {
		// The SQL is checked by SqlInjectionUtil before a template is created, so a rejected
		// statement never reaches the pool.
		SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        //任何一个方法引起异常，都需要测试连接
        JdbcTemplate jdbcTemplate = null;
		try {
			jdbcTemplate = createJdbcTemplate(dbKey);
			List<Map<String, Object>> list;
			// Without parameters the SQL is sent as-is; with a map it must use :name markers
			// matching the map's keys.
			if (OkConvertUtils.isEmpty(param)) {
				list = jdbcTemplate.queryForList(sql);
			} else {
				NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
				list = namedParameterJdbcTemplate.queryForList(sql, param);
			}

			return list;
        }catch (Exception exception){
            jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
            logger.error(exception.getMessage(), exception);
            throw exception;
        }
	}

	private List<Map<String, Object>> queryForListNamed(final String dbKey,String sql, HashMap<String,Object> data) {
        //任何一个方法引起异常，都需要测试连接
        JdbcTemplate jdbcTemplate = null;
		try {
			// Unlike queryForList, this path always uses named binding and always runs formatSql
			// first, even with an empty map.
			jdbcTemplate = createJdbcTemplate(dbKey);
			List<Map<String, Object>> list;

			// 按参数处理sql
			sql = SqlParamUtil.formatSql(sql,data);
			NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
			list = namedParameterJdbcTemplate.queryForList(sql, data);

			return list;
        }catch (Exception exception){
            jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
            logger.error(exception.getMessage(), exception);
            throw exception;
        }
	}

	/**
	 * bean 返回多行实体
	 */
	public <T> List<T> queryForBeanList(final String dbKey,String sql, Class<T> clazz,Object... param) {
	    //任何一个方法引起异常，都需要测试连接
		JdbcTemplate jdbcTemplate = null;
		try {
			jdbcTemplate = createJdbcTemplate(dbKey);
			List<T> list;
			if (OkConvertUtils.isEmpty(param)) {
				// Spring's queryForList with an element type maps each row through a single-column
				// mapper, so the query must return exactly one column convertible to clazz.
				list = jdbcTemplate.queryForList(sql,clazz);
			} else {
				// Here the varargs bind positionally to ? markers.
				list = jdbcTemplate.queryForList(sql,clazz,param);
			}
			return list;
	    }catch (Exception exception){
            jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
            logger.error(exception.getMessage(), exception);
            throw exception;
        }
	}

	private <T> List<T> queryForBeanListNamed(final String dbKey,String sql, Class<T> clazz,HashMap<String,Object> data) {
		//任何一个方法引起异常，都需要测试连接
		JdbcTemplate jdbcTemplate = null;
		try {
			jdbcTemplate = createJdbcTemplate(dbKey);
			// 按参数处理sql
			sql = SqlParamUtil.formatSql(sql,data);
			NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
			// The single-column rule applies here too: each row's one value is converted to clazz.
			List<T> list = namedParameterJdbcTemplate.queryForList(sql, data, clazz);
			return list;
		}catch (Exception exception){
			jimuReportAsyncService.testConnect(jdbcTemplate,dbKey);
			logger.error(exception.getMessage(), exception);
			throw exception;
		}
	}

	/**
	 * bean 返回多行实体
	 *
	 * */
	private <T> List<T> queryForBeanListByMap(final String dbKey,String sql, Class<T> clazz,Map<String, Object> param) {
		// Unlike queryForBeanList, whole rows are fetched as maps and then mapped to beans, so
		// multi-column results work here.
		List<Map<String, Object>> queryList = this.queryForList(dbKey,sql, param);
		return BeanMapUtil.mapListToBeanList(queryList, clazz);
	}


	/**
	 * bean 返回多行实体
	 *
	 * */
	private <T> List<T> queryForBeanListNamedByData(final String dbKey,String sql, Class<T> clazz,HashMap<String,Object> data) {
		// Same map-to-bean path, but the rows come from the formatSql and named-binding query.
		List<Map<String, Object>> queryList = this.queryForListNamed(dbKey,sql, data);
		return BeanMapUtil.mapListToBeanList(queryList, clazz);
	}


	/**调用存储过程，Oracle 通过游标输出参数返回结果
	 * @param procedureName, sqlParamsMap
	 * @return
	 */
	public <T> List<Map<String,Object>> callProcedure(final String dbKey,String procedureName, Map<String, Object> sqlParamsMap) {
		// Both the key and the procedure text pass through the injection filter before any lookup.
		SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey,procedureName);
		List<Map<String, Object>> list = null;

        JdbcTemplate jdbcTemplate = null;
		try {
			// An empty key falls back to the application's own JdbcTemplate bean instead of a
			// dynamic pool.
			if(OkConvertUtils.isEmpty(dbKey)){
				jdbcTemplate = JimuSpringContextUtils.getApplicationContext().getBean(JdbcTemplate.class);
			}else{
				jdbcTemplate = this.createJdbcTemplate(dbKey);
			}
			final JdbcTemplate finalJdbcTemplate = jdbcTemplate;
			// Turns :name markers into ? and collects values in marker order; see parseNamedParams
			// for an example.
			Map<String, Object> dbSqlAndParamsList = parseNamedParams(procedureName,sqlParamsMap);
			String sql = dbSqlAndParamsList.get("sql").toString();
			Object paramsList = dbSqlAndParamsList.get("paramsList");
			
			list = jdbcTemplate.execute(sql, new CallableStatementCallback<List<Map<String,Object>>>() {
				@Override
				public List<Map<String,Object>> doInCallableStatement(CallableStatement cs)
						throws SQLException, DataAccessException {
					return mapResult(cs);
				}
				public List<Map<String,Object>> mapResult(CallableStatement cs) throws SQLException, DataAccessException{
					List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
					// 获取数据库类型：有dbKey时从数据源配置获取，否则从默认连接获取
					JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
					String dbtype = "";
					if(OkConvertUtils.isNotEmpty(dbKey)){
						dbtype = MiniDaoUtil.getDbType(dbSource.getDbUrl());
					}else{
						Connection conn = null;
						DataSource dataSource = null;
						try {
							dataSource = finalJdbcTemplate.getDataSource();
							if (null != dataSource) {
								conn = dataSource.getConnection();
								//1.获取链接
								DatabaseMetaData metaData = conn.getMetaData();
								dbtype = metaData.getURL();
							}
						} finally {
							if (null != conn) {
								// DataSourceUtils.releaseConnection returns the borrowed metadata
								// connection to the pool, or leaves it alone if it is bound to a
								// Spring transaction.
								DataSourceUtils.releaseConnection(conn, dataSource);
							}
						}
					}
					int index = 0;
					if (OkConvertUtils.isNotEmpty(paramsList)) {
						// The values are round-tripped through fastjson into a plain List before
						// binding, so each is bound as whatever type that parse yields.
						String paramsListStr = JSON.toJSONString(paramsList);
						List<Object> paramList = JSON.parseObject(paramsListStr, List.class);
						for (Object param : paramList) {
							// JDBC indexes start at 1, so index ends equal to the number of bound
							// values.
							index++;
							cs.setObject(index, param);
						}
					}

					// The match is a case-insensitive substring test against either the dialect
					// name or the raw JDBC URL, so both kinds of string reach the Oracle branch.
					if(dbtype.toLowerCase().contains("oracle")){
						// -10 为 Oracle 游标类型
						cs.registerOutParameter(index + 1, -10);
						cs.execute();
						ResultSet rs = (ResultSet) cs.getObject(index + 1);
						while(rs.next()){
							Map<String,Object> dataMap = new LinkedHashMap<String,Object>(5);
							ResultSetMetaData rsMataData = rs.getMetaData();
							for(int i = 1;i<=rsMataData.getColumnCount();i++){
								// Every column is read as a String by its label, and LinkedHashMap
								// keeps the result's column order.
								dataMap.put(rsMataData.getColumnLabel(i), rs.getString(rsMataData.getColumnLabel(i)));
							}
							list.add(dataMap);
						}
					}else{
						// Other databases are expected to return the rows as an ordinary result
						// set from executeQuery.
						ResultSet rs = cs.executeQuery();
						while(rs.next()){
							Map<String,Object> dataMap = new LinkedHashMap<String,Object>(5);
							ResultSetMetaData rsMataData = rs.getMetaData();
							for(int i = 1;i<=rsMataData.getColumnCount();i++){
								dataMap.put(rsMataData.getColumnLabel(i), rs.getString(rsMataData.getColumnLabel(i)));
							}
							list.add(dataMap);
						}
					}

					return list;
				}
			});

		}catch (Exception exception) {
			jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
			logger.error(exception.getMessage(), exception);
			// Spring's bad-grammar exceptions carry this phrase in their message, and those get a
			// generic message; both branches use code 1001.
			if (exception.getMessage().contains("bad SQL grammar")) {
				throw new JimuReportException(1001,"SQL语法错误,请查看后台日志");
			} else {
				throw new JimuReportException(1001, exception.getMessage());
			}
		}

		return list;
	}
	
	/**
     * 解析带条件的存储过程
     * @param sql 存储过程语句
     * @param sqlParamsMap 存储过程中条件的 key-value 集合
     * @return Map 封装sql语句格式、参数列表
     */
	private Map<String, Object> parseNamedParams(String sql, Map<String, Object> sqlParamsMap) {
		List<Object> paramsList = new ArrayList<>();
		// Matches a colon followed by letters, digits or dots, together with surrounding
		// whitespace, which trim removes below.
		Pattern pattern = Pattern.compile("\\s*:[0-9a-zA-Z.]*\\s*");
		Matcher matcher = pattern.matcher(sql);
		while (matcher.find()) {
			String group = matcher.group();
			group = group.trim();
			String replaceGroup = group;
			// Both :sqlParamsMap.name and :name forms resolve to the plain key name.
			if(group.contains(":sqlParamsMap.")){
				replaceGroup = replaceGroup.replace(":sqlParamsMap.","");
			}else{
				replaceGroup = replaceGroup.replace(":","");
			}
			String finalGroup = replaceGroup;
			// Key lookup is an exact, case-sensitive string match.
			List<Object> finalGroupNameList = sqlParamsMap.entrySet().stream()
					.filter(e -> finalGroup.equals(e.getKey()))
					.map(Map.Entry::getValue).collect(Collectors.toList());
			if (OkConvertUtils.isNotEmpty(finalGroupNameList)) {
				Object obj = finalGroupNameList.get(0);
				paramsList.add(obj);
			} else {
				// Markers without a matching key are left in the SQL and add no value, so the
				// parameter positions stay aligned with the ? markers actually written.
				continue;
			}
			// replaceFirst swaps the earliest remaining occurrence, so "{call p(:a, :b)}" with
			// keys a and b becomes "{call p(?, ?)}" with values [a's value, b's value].
			sql = sql.replaceFirst(group, "?");
		}
		Map<String, Object> map = new HashMap<>();
		map.put("sql", sql);
		map.put("paramsList", paramsList);

		return map;
	}


	// 获取数据源的catalog
	public String getCatalog(String dbKey){
		// Uses getDbSource directly, so a missing key gives the same configuration error as
		// createJdbcTemplate.
		DataSource dataSource = getDbSource(dbKey);
		if(dataSource==null){
			throw new JimuDbConnectException("数据源配置错误，请检查连接！");
		}
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			// The catalog name is whatever the driver reports for the connection's current
			// catalog.
			String dbcatalog = conn.getCatalog();
			return dbcatalog;
		}catch(SQLException e){
			throw  new RuntimeException(e);
		}finally {
			if (null != conn) {
				try {
					// Closing a pooled connection hands it back to the Hikari pool rather than
					// closing the physical connection.
					conn.close();
				}catch(SQLException e){
					throw  new RuntimeException(e);
				}
			}
		}
	}
	
	
	

	/**
	 * List 返回多行
	 *
	 * */
	public List<Map<String, Object>> queryTableList(String dbKey, String tableSql, Map<String, Object> param) {
		//任何一个方法引起异常，都需要测试连接
		JdbcTemplate jdbcTemplate = null;
		try {
			// Follows the same parameter branching as queryForList, but without the
			// SqlInjectionUtil call that queryForList begins with.
			jdbcTemplate = createJdbcTemplate(dbKey);
			List<Map<String, Object>> list;
			if (OkConvertUtils.isEmpty(param)) {
				list = jdbcTemplate.queryForList(tableSql);
			} else {
				NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
				list = namedParameterJdbcTemplate.queryForList(tableSql, param);
			}

			return list;
		} catch (Exception exception) {
			jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
			logger.error(exception.getMessage(), exception);
			throw exception;
		}
	}
}
