/*
 * Builds and caches pooled JDBC data sources per data source key, then runs queries, updates,
 * keyed inserts and stored procedure calls against them through Spring's JdbcTemplate.
 * getDataSource first checks the shared JmreportDataSourceCachePool. On a miss it creates a Hikari
 * pool from the cached connection model under one global lock and stores it in the cache.
 * createJdbcTemplate wraps that pool with a query timeout taken from the Hikari config. Most
 * business methods build a template, optionally filter or prepare the SQL, and execute it; on
 * failure they ask the async service to test the connection, then log and rethrow. Stored
 * procedure calls bind ":name" placeholders by position and then choose one of four paths: a
 * PostgreSQL-family select, a cursor out parameter, an Oracle out parameter, or a plain result set
 * with an optional total count.
 */
package org.jeecg.modules.jmreport.dyndb;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuDbConnectException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.config.JimuReportHikariDataSourceConfig;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAsyncService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtils;
import org.jeecg.modules.jmreport.dyndb.util.SqlParamUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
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
 * JmreportDynamicDbUtil
 * <pre>
 * 类说明：动态数据库工具类
 * </pre>
 */

@Slf4j
@Component("JmreportDynamicDbUtil")

public class JmreportDynamicDbUtil {

    /**
     * Supplies pool sizing and timeouts for every dynamic pool. Its connection timeout, in
     * milliseconds, is also divided down to seconds for the Druid login timeout and the template
     * query timeout.
     */
    @Autowired
    private JimuReportHikariDataSourceConfig hikariDataSourceConfig;
    /**
     * Called from the failure path of the query, update and procedure methods with the template in
     * use, so the connection behind a failing key can be checked.
     */
    @Autowired
    private IJimuReportAsyncService jimuReportAsyncService;
    /**
     * Its optional firewall settings supply the retry limit that getDataSource compares against a
     * model's connect count.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    /**
     * Static, so it serialises pool creation across every key and every instance. Cache hits
     * checked before entering the lock are not blocked by it.
     */
    private final static Object LOCK = new Object();

    /**
     * 根据数据库连接配置创建数据源
     * @param dbSource 数据库配置
     * @return 数据源
     */
    @Deprecated
    private DruidDataSource createDruidDataSource(final JmreportDynamicDataSourceVo dbSource) {
        // Builds a Druid pool from the same connection model as the Hikari path. Acquire retries
        // are disabled (break after failure, zero retry attempts), so an unreachable database
        // fails at once instead of retrying in the background.
        DruidDataSource dataSource = new DruidDataSource();
        String driverClassName = dbSource.getDbDriver();
        String url = dbSource.getDbUrl();
        String dbUser = dbSource.getDbUsername();
        String dbPassword = dbSource.getDbPassword();
        dataSource.setDriverClassName(driverClassName);
        // The URL goes through sanitizeJdbcUrl first and addSqlServerSslParams second, the same
        // sequence the Hikari path uses, so both pools see an identically processed URL.
        url = DbSqlUtils.sanitizeJdbcUrl(url);
        url = DbSqlUtils.addSqlServerSslParams(url);
        dataSource.setUrl(url);
        // Connections are validated only while idle, not on borrow or return. This keeps borrowing
        // cheap, but a connection that died between idle checks can still be handed out.
        dataSource.setTestWhileIdle(true);
        dataSource.setTestOnBorrow(false);
        dataSource.setTestOnReturn(false);
        //判断Druid是否在连接获取失败时停止重试，是则不再重试
        dataSource.setBreakAfterAcquireFailure(true);
        // Integer division turns milliseconds into seconds, e.g. 30000 becomes 30. A timeout under
        // 1000 ms yields 0, and 60 is the default handed to OkConvertUtils.getInt.
        dataSource.setLoginTimeout(OkConvertUtils.getInt(hikariDataSourceConfig.getConnectionTimeout().intValue() /1000, 60));
        dataSource.setConnectionErrorRetryAttempts(0);
        dataSource.setUsername(dbUser);
        // A borrow waits at most 60000 ms for a free connection before failing.
        dataSource.setMaxWait(60000);
        dataSource.setPassword(dbPassword);
        log.debug("******************************************");
        log.debug("*                                        *");
        log.debug("*====【"+dbSource.getCode()+"】=====Druid连接池已启用 ====*");
        log.debug("*                                        *");
        log.debug("******************************************");
        return dataSource;
    }

    /**
     * 根据数据库连接配置创建数据源
     * @param dbSource 数据库配置
     * @return Hikari数据源
     */
    private HikariDataSource createHikariDataSource(final JmreportDynamicDataSourceVo dbSource) {
        // Driver, URL and credentials come from the model; every other setting comes from the
        // shared Hikari config. As a result, all dynamic pools share one size, one set of timeouts
        // and one pool name.
        HikariDataSource dataSource = new HikariDataSource();
        String driverClassName = dbSource.getDbDriver();
        String url = dbSource.getDbUrl();
        String dbUser = dbSource.getDbUsername();
        String dbPassword = dbSource.getDbPassword();
        dataSource.setDriverClassName(driverClassName);
        // Same URL processing, in the same order, as the Druid path.
        url = DbSqlUtils.sanitizeJdbcUrl(url);
        url = DbSqlUtils.addSqlServerSslParams(url);
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(dbUser);
        dataSource.setPassword(dbPassword);

        // Timeouts are Number values narrowed with intValue before being handed to Hikari, which
        // takes them as milliseconds.
        dataSource.setAutoCommit(hikariDataSourceConfig.getAutoCommit());
        dataSource.setMaximumPoolSize(hikariDataSourceConfig.getMaximumPoolSize());
        dataSource.setMinimumIdle(hikariDataSourceConfig.getMinimumIdle());
        dataSource.setConnectionTimeout(hikariDataSourceConfig.getConnectionTimeout().intValue());
        dataSource.setIdleTimeout(hikariDataSourceConfig.getIdleTimeout().intValue());
        dataSource.setMaxLifetime(hikariDataSourceConfig.getMaxLifetime().intValue());
        dataSource.setPoolName(hikariDataSourceConfig.getPoolName());
        dataSource.setConnectionTestQuery(hikariDataSourceConfig.getConnectionTestQuery());
        // The pool's own threads are created by PoolThreadFactory, which receives the shared pool
        // name.
        dataSource.setThreadFactory(new PoolThreadFactory(hikariDataSourceConfig.getPoolName()));
        log.debug("******************************************");
        log.debug("*                                        *");
        log.debug("*====【"+dbSource.getCode()+"】=====Hikari连接池已启用 ====*");
        log.debug("*                                        *");
        log.debug("******************************************");
        return dataSource;
    }

    /**
     * 根据数据库连接配置创建数据源
     * @param dbKey dbKey
     * @return 数据源dataSource
     */
    public DataSource getDataSource(final String dbKey) {
        // Double-checked lookup: a cache hit returns immediately, and only a miss enters the lock
        // to build and cache a pool. On any failure the result is null, and callers such as
        // createJdbcTemplate and getCatalog turn that null into a configuration-error exception.
        log.debug("----自定义动态数据源----------dbKey------: " + dbKey);
        //如果缓存中存在，则获取
        DataSource cacheDbSource = JmreportDataSourceCachePool.getDataSource(dbKey);
        // Lock-free fast path for keys whose pool already exists.
        if(cacheDbSource!=null){
            log.debug("--------getDbSourceBydbKey------------------从缓存中获取DB连接-------------------");
            return cacheDbSource;
        }
        //缓存中不存在则创建
        synchronized (LOCK) {
            // Re-checked inside the lock because another thread may have built and cached this
            // key's pool while this one waited. Without the re-check, two pools would be created
            // for one key and one of them would be lost.
            cacheDbSource = JmreportDataSourceCachePool.getDataSource(dbKey);
            if(cacheDbSource!=null){
                log.debug("--------getDbSourceBydbKey------------------从缓存中获取DB连接-------------------");
                return cacheDbSource;
            }
            try {
                // The connection model must already be in the cache pool. If it is absent, the
                // exception thrown here is caught below and the method returns null.
                JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                if(dbSource==null){
                    throw new JimuDbConnectException(JimuI18nUtils.getAndReplace("jm.api.dsNotExist","动态数据源连接不存在，dbKey：{0}",dbKey));
                }

                // A limit of 0 disables the check. With a limit of 3, a model whose connect count
                // is 4 is refused, while a count of exactly 3 is still allowed.
                int numberOfRetries = 0;
                if(jmBaseConfig.getFirewall()!=null){
                    numberOfRetries = OkConvertUtils.getInt(jmBaseConfig.getFirewall().getNumberOfRetries(), 0);
                }
                if(dbSource.getConnectTimes()>numberOfRetries && numberOfRetries != 0){
                    throw new JimuDbConnectException(JimuI18nUtils.getAndReplace(
                        "jm.api.dsRetryExceeded","数据源已连接错误{0}次以上,请检查,dbKey:{1}",numberOfRetries,dbKey));
                }

                // A HikariDataSource built with its no-argument constructor starts its pool lazily
                // on the first getConnection. Bad credentials therefore surface later, in the
                // calling query, not here.
                DataSource dataSource = createHikariDataSource(dbSource);
                if (dataSource != null) {
                    JmreportDataSourceCachePool.putDataSource(dbKey, dataSource);
                    log.debug("--------getDbSourceBydbKey------------------创建DB数据库连接-------------------");
                    return dataSource;
                }
                throw new JimuDbConnectException(JimuI18nUtils.getAndReplace("jm.api.dsConnectFail","动态数据源连接失败，dbKey：{0}",dbKey));
                }catch ( JimuDbConnectException je){
                    // Both catch blocks only log. cacheDbSource is still null at this point, so
                    // the caller receives null rather than an exception.
                    log.warn(je.getMessage());
                }catch (Exception e) {
                    log.warn(e.getMessage(),e);
                }
            return cacheDbSource;
            }
    }


    private void commitAndClose(final String dbKey){
        DataSource dataSource = this.getDataSource(dbKey);
        try {
            if(dataSource!=null && !dataSource.getConnection().isClosed()) {
                dataSource.getConnection().commit();
                dataSource.getConnection().close();
                dataSource.getConnection().close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*****************************************************上为创建连接, 下为处理业务******************************************************************************************************/

    /**
     * 创建一个JDBC操作对象
     *
     * @param dbKey dbKey
     * @return JdbcTemplate
     */
    private JdbcTemplate createJdbcTemplate(String dbKey) {
        // A new, lightweight template is created on each call over the cached shared pool. A
        // missing pool becomes a JimuDbConnectException.
        DataSource dataSource = this.getDataSource(dbKey);
        if(dataSource==null) {
            throw new JimuDbConnectException(JimuI18nUtils.get("jm.api.dsConfigError","数据源配置错误，请检查连接！"));
        }
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Query timeout in seconds, derived the same way as the Druid login timeout: 30000 ms
        // gives 30.
        jdbcTemplate.setQueryTimeout(OkConvertUtils.getInt(hikariDataSourceConfig.getConnectionTimeout().intValue() /1000, 60));
        return jdbcTemplate;
    }


    /**
     * 执行SQL语句
     * @param dbKey dbKey
     * @param sql sql语句
     * @param param 参数
     * @return 影响的记录条数
     */
    private int executeUpdate(final String dbKey, String sql, Object... param){
        // jdbcTemplate stays null if createJdbcTemplate throws, so testConnect can receive null on
        // that path.
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            int effectCount;
            // With no varargs the statement runs without bound parameters; otherwise the values
            // bind to '?' placeholders in order.
            if(OkConvertUtils.isEmpty(param)) {
                effectCount = jdbcTemplate.update(sql);
            }else{
                effectCount = jdbcTemplate.update(sql, param);
            }
            return effectCount;
        }catch(Exception e) {
            // The connection test runs before logging and rethrowing, so the original exception
            // still reaches the caller unchanged.
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * 执行SQL语句(Map)
     * @param dbKey dbKey
     * @param sql sql语句
     * @param data data
     * @return 影响的记录条数
     */
    public int executeNamedUpdate(final String dbKey, String sql, HashMap<String,Object> data){
        // The SQL and map pass through SqlParamUtil.prepareSql, and the returned SQL has its
        // ":name" placeholders bound from the same map.
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            sql = SqlParamUtil.prepareSql(sql, data);
            NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            return namedParameterJdbcTemplate.update(sql, data);
        }catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * 插入一条语句并返回自增主键（适用于创建数据）
     * @param dbKey dbKey
     * @param sql sql语句
     * @param data data
     * @param idField 主键字段名
     * @return 影响的记录条数
     */
    public int executeInsertWithKey(final String dbKey, String sql, HashMap<String,Object> data, String idField){
        // Returns the affected row count and writes the generated key back into the caller's map
        // under idField.
        int effectCount = 0;
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            sql = SqlParamUtil.prepareSql(sql, data);
            NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            KeyHolder keyHolder = new GeneratedKeyHolder();
            // Passing idField as the key column asks the driver to return that column's generated
            // value in the KeyHolder.
            effectCount = namedParameterJdbcTemplate.update(sql,new MapSqlParameterSource(data), keyHolder, new String[] {idField});
            // The key is read only when a row was inserted and the caller did not already supply
            // idField. Otherwise the map is left as it was.
            if(effectCount>0 && !data.containsKey(idField)){
                Map ret = keyHolder.getKeys();
                if (null == ret) {
                    throw new JimuReportException(JimuI18nUtils.get("jm.api.getAutoIdFail","获取自增主键值失败"));
                }
                // Looked up first by idField, then under GENERATED_KEY. For example, inserting
                // with data lacking "id" while the driver returns {GENERATED_KEY=42} puts id=42
                // into data.
                Object keyVal = ret.get(idField);
                // 兼容数据库配置 GENERATED_KEY
                if (keyVal == null) {
                    keyVal = ret.get("GENERATED_KEY");
                    if (keyVal == null) {
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.getAutoIdFail","获取自增主键值失败"));
                    }
                }
                // 放入data中
                data.put(idField, keyVal);
            }
            return effectCount;
        }catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * 查询一条数据
     * @param dbKey dbKey
     * @param sql sql语句
     * @param param 参数
     * @return 单条数据
     */
    public Object queryUnique(final String dbKey, String sql, Map<String, Object> param){
        // The injection filter runs here and again inside queryList. The size checks only log, and
        // the first row is returned.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        List<Map<String, Object>> resultList = this.queryList(dbKey, sql, param);
        if(OkConvertUtils.isEmpty(resultList)) {
            log.error("Except one, but not find actually");
        }
        if(resultList.size() > 1) {
            log.error("Except one, but more than one actually");
        }
        return resultList.get(0);
    }

    /**
     * 查询一条Map数据
     * @param dbKey dbKey
     * @param sql sql语句
     * @param data data
     * @return 单条数据
     */
    private Object queryUniqueNamed(final String dbKey,  String sql, HashMap<String,Object> data){
        // Same shape as queryUnique, but goes through the prepared named-parameter path and
        // applies no injection filter.
        List<Map<String, Object>> resultList = this.queryListNamed(dbKey, sql, data);
        if(OkConvertUtils.isEmpty(resultList)) {
            log.error("Except one, but not find actually");
        }
        if(resultList.size() > 1) {
            log.error("Except one, but more than one actually");
        }
        return resultList.get(0);
    }

    /**
     * 查询返回一条POJO类型的数据
     * @param dbKey dbKey
     * @param sql sql语句
     * @param clazz POJO对象
     * @param param 参数
     * @return Object数据
     */
    private <T> Object queryUniqueAs( final String dbKey, String sql, Class<T> clazz, Map<String, Object> param){
        // The single row map is converted into an instance of clazz by
        // OkConvertUtils.createFromMap.
        Map<String, Object> map = (Map<String, Object>)this.queryUnique(dbKey, sql, param);
        return OkConvertUtils.createFromMap(map, clazz);
    }

    /**
     * 查询返回一条POJO类型的数据
     * @param dbKey dbKey
     * @param sql sql语句
     * @param clazz POJO对象
     * @param data data
     * @return Object数据
     */
    private <T> Object queryUniqueNamedAs(final String dbKey, String sql, Class<T> clazz, HashMap<String,Object> data){
        Map<String, Object> map = (Map<String, Object>)this.queryUniqueNamed(dbKey, sql, data);
        return OkConvertUtils.createFromMap(map, clazz);
    }
    /***** 查询数据(出参为List<Map>) *****/

    /**
     * 查询数据列表
     * @param dbKey dbKey
     * @param sql sql语句
     * @param param 参数
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> queryList(final String dbKey, String sql, Map<String, Object> param){
        // Null or blank SQL returns an empty, mutable list without creating a template or touching
        // the data source.
        if(sql==null || sql.trim().isEmpty()){
            log.warn("findList 跳过执行：sql为空, dbKey:{}",dbKey);
            return new ArrayList<>();
        }
        // Filtering happens before any connection is taken, so whatever the filter raises
        // propagates without a database call.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            // With a null or empty map the SQL runs as-is. Otherwise ":name" placeholders bind
            // from the map, e.g. "where id = :id" with {id=1}.
            if (OkConvertUtils.isEmpty(param)) {
              return jdbcTemplate.queryForList(sql);
            } else {
                NamedParameterJdbcTemplate parameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
                return parameterJdbcTemplate.queryForList(sql, param);
            }
        }catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }


    /**
     * 查询数据列表(Map)
     * @param dbKey dbKey
     * @param sql sql语句
     * @param data data
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> queryListNamed(final String dbKey, String sql, HashMap<String,Object> data){
        // Named variant that first passes the SQL and map through SqlParamUtil.prepareSql, with no
        // blank-SQL guard and no injection filter.
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            sql = SqlParamUtil.prepareSql(sql, data);
            NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());

            return namedParameterJdbcTemplate.queryForList(sql, data);
        }catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * 查询返回POJO类型的列表
     * @param dbKey dbKey
     * @param sql sql语句
     * @param clazz POJO对象
     * @param param 参数
     * @return List<T>
     */
    public <T> List<T> queryListAs(final String dbKey, String sql, Class<T> clazz, Object... param){
        // Spring's queryForList with an element class maps a single-column result, so clazz must
        // be a simple type such as String or Long, not a bean.
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            if(OkConvertUtils.isEmpty(param)) {
                return jdbcTemplate.queryForList(sql, clazz);
            }else{
                return jdbcTemplate.queryForList(sql, clazz, param);
            }
        } catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * 查询返回POJO类型的列表
     * @param dbKey dbKey
     * @param sql sql语句
     * @param clazz POJO对象
     * @param data data
     * @return List<T>
     */
    private <T> List<T> queryListNamedAs( final String dbKey, String sql, Class<T> clazz, HashMap<String,Object> data){
        // Named variant of queryListAs with the same single-column mapping, after
        // SqlParamUtil.prepareSql.
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            sql = SqlParamUtil.prepareSql(sql, data);
            NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            return namedParameterJdbcTemplate.queryForList(sql, data,clazz);
        } catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * 查询返回POJO类型的列表
     * @param dbKey dbKey
     * @param sql sql语句
     * @param clazz POJO对象
     * @param param 参数
     * @return List<T>
     */
    private <T> List<T> queryListAsMapped( final String dbKey, String sql, Class<T> clazz, Map<String, Object> param){
        // This is the bean-mapping path: rows are fetched as maps, then each one is converted into
        // clazz by OkConvertUtils.createFromListMap.
        List<Map<String, Object>> resultList = this.queryList(dbKey, sql, param);
        return OkConvertUtils.createFromListMap(resultList, clazz);
    }

    /**
     * 查询返回POJO类型的列表
     * @param dbKey dbKey
     * @param sql sql语句
     * @param clazz POJO对象
     * @param data data
     * @return List<T>
     */
    private <T> List<T> queryListNamedMapped( final String dbKey, String sql, Class<T> clazz, HashMap<String,Object> data){
        List<Map<String, Object>> resultList = this.queryListNamed(dbKey, sql, data);
        return OkConvertUtils.createFromListMap(resultList, clazz);
    }
    /**
     * 执行存储过程并输出结果集列表
     * @param sql sql语句
     * @return List<Map<String, Object>> 输出结果
     */
    public <T> List<Map<String, Object>> callProcedure(final String dbKey, String sql, Map<String, Object> sqlParamsMap){
        // Same as callProcedureWithTotal with no holder, so no total count is read.
        return callProcedureWithTotal(dbKey, sql, sqlParamsMap, null);
    }
    /**
     * totalHolder is an optional one-element out array. When it is non-null and non-empty, the
     * plain result-set path stores a total count read from the procedure's next result set into
     * element 0.
     */
    public List<Map<String, Object>> callProcedureWithTotal(final String dbKey, String sql, Map<String, Object> sqlParamsMap, final Long[] totalHolder){
        // This filter overload also receives dbKey.
        SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey,sql);
        List<Map<String, Object>>  resultList = null;
        JdbcTemplate jdbcTemplate = null;
        try {
            // An empty key runs against the application's own JdbcTemplate bean from the Spring
            // context instead of a dynamic pool.
            if (OkConvertUtils.isEmpty(dbKey)) {
                jdbcTemplate = JimuSpringContextUtils.getApplicationContext().getBean(JdbcTemplate.class);
            } else {
                jdbcTemplate = this.createJdbcTemplate(dbKey);
            }
            // Rewrites ":name" placeholders to '?' and returns the matched values in placeholder
            // order under the keys "sql" and "paramsList".
            Map<String, Object> dbSqlAndParamsList = bindNamedParams(sql, sqlParamsMap);
            String finalsql = dbSqlAndParamsList.get("sql").toString();
            Object paramsList = dbSqlAndParamsList.get("paramsList");
            // The values are round-tripped through fastjson into a fresh List, so JSON-converted
            // values are bound instead of the original objects.
            final List procParams = OkConvertUtils.isNotEmpty(paramsList)
                ? JSON.parseObject(JSON.toJSONString(paramsList), List.class)
                : new ArrayList<>();
            // The URL decides the dialect path: it comes from the cached model when a key is
            // given, and from live connection metadata otherwise.
            final String procDbUrl = resolveDbUrl(dbKey, jdbcTemplate);
            final boolean pgFamily = isPostgresFamily(procDbUrl);
            // More '?' than bound values on a PostgreSQL-family database means the extra
            // placeholder is a refcursor out parameter. For example, "{call f(?, ?)}" with one
            // value gives 2 > 1, so cursor mode reads index 2.
            final boolean pgCursor = pgFamily && countPlaceholders(finalsql) > procParams.size();
            // PG系函数不返回游标时，改用 select * from 函数() 的普通查询读取结果集
            if (pgFamily && !pgCursor) {
                // Values bind through setStatementParam, so strings go in as Types.OTHER, and the
                // rows are read as strings by readRows.
                String query = toCursorQuery(finalsql);
                return (List<Map<String, Object>>) jdbcTemplate.query(query, ps -> {
                    for (int i = 0; i < procParams.size(); i++) {
                        setStatementParam(ps, i + 1, procParams.get(i));
                    }
                }, this::readRows);
            }
            List<Map<String, Object>> resultList2 = (List<Map<String, Object>>)jdbcTemplate.execute(finalsql,new CallableStatementCallback() {
                public List<Map<String, Object>> callWithCursor(CallableStatement cs) throws SQLException, DataAccessException {
                    // With a key and a non-empty URL, the type comes from MiniDaoUtil.getDbType;
                    // otherwise the raw URL, possibly "", is matched for "oracle" below.
                    String dbType = OkConvertUtils.isNotEmpty(dbKey) &&
                            OkConvertUtils.isNotEmpty(procDbUrl)
                            ? MiniDaoUtil.getDbType(procDbUrl) : procDbUrl;
                    int i=0;
                    for (Object param :  procParams) {
                        i++;
                        // PostgreSQL-family strings bind as Types.OTHER; every other database uses
                        // plain setObject.
                        if(pgFamily){
                            setStatementParam(cs, i, param);
                        }else{
                            cs.setObject(i, param);
                        }
                    }
                    if (pgCursor) {
                        // i now equals the number of bound values, so the cursor sits at the
                        // position right after the last input.
                        return fetchCursorRows(cs, i + 1);
                    } else {
                        if(dbType.toLowerCase().contains("oracle")){
                            // The position after the last input is registered as an out parameter;
                            // after execute it is read back as a ResultSet.
                            cs.registerOutParameter(i+1, -10);
                            cs.execute();
                            ResultSet rs = (ResultSet) cs.getObject(i+1);
                            return readRows(rs);
                        }else{
                            // The first result set supplies the rows. The total is read only after
                            // them, because readTotalCount advances past the current result set.
                            ResultSet rs = cs.executeQuery();
                            List<Map<String,Object>> rows = readRows(rs);
                            if(totalHolder != null && totalHolder.length > 0){
                                totalHolder[0] = readTotalCount(cs);
                            }
                            return rows;
                        }
                    }
                }
                // Spring's callback entry point, which delegates to callWithCursor.
                public Object doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {
                    return callWithCursor(cs);
                }
            });
            return resultList2;
        }catch(Exception e) {
            // Every failure is rewrapped as a JimuReportException with code 1001. Spring's
            // bad-grammar exceptions carry "bad SQL grammar" in their message and get a generic
            // text; all other failures pass their message through.
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            // 通过异常信息区分SQL语法错误
            if (e.getMessage().contains("bad SQL grammar")) {
                throw new JimuReportException(1001, "SQL语法错误,请查看后台日志");
            }
            throw new JimuReportException(1001, e.getMessage());
        }
    }

    /**
     * With a key, returns the model's URL or "". Without one, it borrows a connection through
     * DataSourceUtils, so a transaction-bound connection is reused, and releases it in finally.
     * Any error also yields "".
     */
    private String resolveDbUrl(String dbKey, JdbcTemplate jdbcTemplate) {
        if (OkConvertUtils.isNotEmpty(dbKey)) {
            JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
            return dbSource != null && dbSource.getDbUrl() != null ? dbSource.getDbUrl() : "";
        }
        DataSource dataSource = jdbcTemplate.getDataSource();
        if (dataSource == null) {
            return "";
        }
        Connection connection = null;
        try {
            connection = DataSourceUtils.getConnection(dataSource);
            return connection.getMetaData().getURL();
        } catch (Exception e) {
            log.warn("获取数据源url失败：" + e.getMessage());
            return "";
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * True for URLs that DbSqlUtils recognises as PostgreSQL or that contain the kingbase type. An
     * empty URL is never PostgreSQL-family.
     */
    private boolean isPostgresFamily(String dbUrl) {
        return OkConvertUtils.isNotEmpty(dbUrl)
                && (DbSqlUtils.isPostgres(dbUrl)
                || DbSqlUtils.urlContainsType(dbUrl, "kingbase"));
    }

    /**
     * Non-string values, including null, go through plain setObject. A string such as "5" bound as
     * Types.OTHER can therefore still satisfy an integer parameter.
     */
    private void setStatementParam(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof String) {
            // 字符串参数按 Types.OTHER 绑定，由数据库推导实际类型
            ps.setObject(index, value, Types.OTHER);
            return;
        }
        ps.setObject(index, value);
    }

    /**
     * Counts '?' outside single-quoted text by toggling on every quote. For example, "f(?, '?',
     * ?)" counts 2, and a doubled '' toggles twice, leaving the state unchanged.
     */
    private int countPlaceholders(String sql) {
        int count = 0;
        boolean inQuote = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                inQuote = !inQuote;
                continue;
            }
            if (c == '?' && !inQuote) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rewrites a call escape into a select over the function. "{call fn(?, ?)};" becomes "select *
     * from fn(?, ?)", and "call fn" becomes "select * from fn()". A semicolon after the braces is
     * dropped first; the braces are stripped before "call", so both have to be removed in this order.
     */
    private String toCursorQuery(String sql) {
        // Traced example: "{call f(?);}" loses no outer semicolon, then loses its braces to become
        // "call f(?);", then "f(?);", and the later semicolon strip gives "f(?)".
        String query = sql.trim().replaceAll(";$", "").trim();
        if (query.startsWith("{") && query.endsWith("}")) {
            query = query.substring(1, query.length() - 1).trim();
        }
        if (query.toLowerCase().startsWith("call")) {
            query = query.substring("call".length()).trim();
        }
        if (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).trim();
        }
        if (!query.contains("(")) {
            query = query + "()";
        }
        return "select * from " + query;
    }

    /**
     * 将结果集按列标签读取为Map列表，值均按字符串读取
     * @param rs 结果集
     * @return 行数据列表
     * @throws SQLException
     */
    private List<Map<String, Object>> readRows(ResultSet rs) throws SQLException {
        // A null result set gives an empty list. Because values are fetched by label, two columns
        // sharing a label collapse into one map entry, while LinkedHashMap keeps the column order.
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (rs == null) {
            return resultList;
        }
        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> root = new LinkedHashMap<>(5);
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                root.put(resultSetMetaData.getColumnLabel(i), rs.getString(resultSetMetaData.getColumnLabel(i)));
            }
            resultList.add(root);
        }
        return resultList;
    }

    /**
     * Steps through the remaining results, skipping update counts, until the first result set
     * appears, and returns the first column of its first row. An update count of -1 means no
     * results remain. A missing row or any error yields null.
     */
    private Long readTotalCount(CallableStatement cs) {
        try {
            while (true) {
                if (cs.getMoreResults()) {
                    try (ResultSet totalRs = cs.getResultSet()) {
                        if (totalRs != null && totalRs.next()) {
                            return JmReportUtil.toLongOrNull(totalRs.getObject(1));
                        }
                        return null;
                    }
                }
                if (cs.getUpdateCount() == -1) {
                    break;
                }
            }
        } catch (Exception e) {
            log.warn("读取存储过程总记录数失败：" + e.getMessage());
        }
        return null;
    }
    
    /**
     * PostgreSQL refcursors are readable only inside a transaction, so autocommit is switched off
     * for the call. Commit, rollback and the final restore happen only when this method itself
     * turned autocommit off, leaving a caller's own transaction untouched.
     */
    private List<Map<String, Object>> fetchCursorRows(CallableStatement cs, int cursorIndex) throws SQLException {
        Connection conn = cs.getConnection();
        boolean autoCommit = conn.getAutoCommit();
        if (autoCommit) {
            conn.setAutoCommit(false);
        }
        try {
            // The cursor out parameter is registered as Types.OTHER before execute and read back
            // as a ResultSet that is closed right after its rows are copied.
            cs.registerOutParameter(cursorIndex, Types.OTHER);
            cs.execute();
            List<Map<String, Object>> rows;
            try (ResultSet rs = (ResultSet) cs.getObject(cursorIndex)) {
                rows = readRows(rs);
            }
            if (autoCommit) {
                conn.commit();
            }
            return rows;
        } catch (SQLException e) {
            if (autoCommit) {
                conn.rollback();
            }
            throw e;
        } finally {
            if (autoCommit) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 根据sqlParamsMap中map的key来填充sql语句中的参数变量
     */

    private Map<String, Object> bindNamedParams(String sql, Map<String, Object> sqlParamsMap) {
        // The pattern matches a colon followed by letters, digits or dots. Both ":sqlParamsMap.x"
        // and ":x" look up key x; a found value is appended and the first occurrence of the match
        // becomes '?', while unknown names stay in the SQL. For example, "p(:a, :b)" with {a=1}
        // gives "p(?, :b)" and [1].
        List params = new ArrayList();
        String paramPrefix = "\\s*:";
        String paramName = "[0-9a-zA-Z.]*\\s*";
        Pattern pattern = Pattern.compile(paramPrefix + paramName);
        Matcher matcher = pattern.matcher(sql);

        while(true) {
            while(matcher.find()) {
                String group = matcher.group().trim();
                String replaceGroup = group;
                if (group.contains(":sqlParamsMap.")) {
                    replaceGroup = group.replace(":sqlParamsMap.", "");
                } else {
                    replaceGroup = group.replace(":", "");
                }

                String finalGroup1 = replaceGroup;
                List collect = (List)sqlParamsMap.entrySet().stream().filter((item) -> {
                    return finalGroup1.equals(item.getKey());
                }).map(Map.Entry::getValue).collect(Collectors.toList());
                if (OkConvertUtils.isNotEmpty(collect)) {
                    params.add(collect.get(0));
                    sql = sql.replaceFirst(group, "?");
                }
            }

            // These two keys are exactly the ones callProcedureWithTotal reads back.
            Map<String, Object> map = new HashMap();
            map.put("sql", sql);
            map.put("paramsList", params);
            return map;
        }
    }


    /**
     * 获取catalog
     * @param dbKey
     * @return
     */
    public String getCatalog(String dbKey) {
        // Borrows a pool connection only to read its catalog and closes it in finally, returning
        // it to the pool. SQLExceptions are rethrown wrapped in RuntimeException.
        DataSource dataSource = this.getDataSource(dbKey);
        if(dataSource==null) {
            throw new JimuDbConnectException(JimuI18nUtils.get("jm.api.dsConfigError","数据源配置错误，请检查连接！"));
        }
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return connection.getCatalog();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=connection) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 查询列表（入参为Map,出参为list<Map>)
     */
    public List<Map<String, Object>> queryTableRows(final String dbKey, String tableSql, Map<String, Object> param){
        // Same as queryList except that blank SQL is not short-circuited and goes straight to the
        // injection filter and the database.
        SqlInjectionUtil.specialFilterContentForOnlineReport(tableSql);
        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = this.createJdbcTemplate(dbKey);
            if (OkConvertUtils.isEmpty(param)) {
                return jdbcTemplate.queryForList(tableSql);
            } else {
                NamedParameterJdbcTemplate parameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
                return parameterJdbcTemplate.queryForList(tableSql, param);
            }
        }catch(Exception e) {
            jimuReportAsyncService.testConnect(jdbcTemplate, dbKey);
            log.error(e.getMessage(),e);
            throw e;
        }
    }


}
