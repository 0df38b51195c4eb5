/*
 * Runs SQL queries and stored procedures against externally configured databases, building one
 * Hikari pool per data-source id on first use and caching it in DataSourceRegistry. Queries go
 * through getJdbcTemplate, which first checks a Redis counter of recent connection failures for
 * that id and refuses to connect once the count passes the firewall retry limit. queryForList
 * clears that counter on success. On connection errors it increments the counter, guarded by a
 * short cooldown key, and evicts the cached pool so the next call rebuilds it. callProcedure
 * rewrites named :params into positional ? markers through convertNamedParams before binding them
 * on a CallableStatement.
 */
package org.jeecg.modules.drag.config.dynamicdb;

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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.exception.DbConnectErrorException;
import org.jeecg.modules.drag.exception.DbConnectMoreErrorException;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.util.DataSetUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.util.SpringContextUtils;
import org.jeecg.modules.drag.util.SqlInjectionUtil2;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component(value = "OnlDragDynamicDbUtil")
public class OnlDragDynamicDbUtil {
    /**
     * Supplies the pool sizing and timeout values copied into every pool that createDataSource
     * builds, plus the value getJdbcTemplate turns into a query timeout.
     */
    @Autowired
    private OnlDragDataSourceConfig onlDragDataSourceConfig;

    /**
     * Loads the stored connection record for a dbId when no pool is cached for it yet.
     */
    @Autowired
    private OnlDragDataSourceDao onlDragDataSourceDao;

    /**
     * Holds the per-dbId failure counter and its cooldown key, which getJdbcTemplate reads and
     * queryForList writes.
     */
    @Autowired
    private DragRedisUtil redisUtil;

    /**
     * Source of the firewall retry limit read by getMaxRetriesNumber.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Build a HikariDataSource from connection parameters.
     */
    private HikariDataSource createDataSource(final DynamicDataSourceVo dbSource) {
        HikariDataSource dataSource = new HikariDataSource();
        String driverClassName = dbSource.getDbDriver();
        String url = dbSource.getDbUrl();
        String dbUser = dbSource.getDbUsername();
        String dbPassword = dbSource.getDbPassword();

        // SQL Server 自动添加连接参数
        if (url != null && url.toLowerCase().contains("sqlserver") 
                && !url.toLowerCase().contains("encrypt=") 
                && !url.toLowerCase().contains("trustservercertificate=")) {
            // 仅在用户没有明确指定时添加
            // encrypt=false: 禁用加密
            // trustServerCertificate=true: 信任服务器证书，避免证书验证错误
            String separator = url.endsWith(";") ? "" : ";";
            url += separator + "encrypt=false;trustServerCertificate=true";
            log.debug("SQL Server URL 已自动添加 SSL 参数: encrypt=false;trustServerCertificate=true");
        }

        // The pool is only configured here, and Hikari opens connections lazily, so a bad URL or
        // password surfaces on the first getConnection rather than at construction.
        dataSource.setDriverClassName(driverClassName);
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(dbUser);
        dataSource.setPassword(dbPassword);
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
     * Static monitor shared by every instance; it serializes pool creation so two threads asking
     * for the same uncached dbId don't each build a pool.
     */
    private static final Object LOCK = new Object();

    /**
     * 按 dbId 获取数据源，未缓存时创建并注册到 DataSourceRegistry。
     */
    public DataSource getDataSource(final String dbId) {
        // Lock-free fast path; the second lookup inside the lock catches a pool that another
        // thread registered while this one waited.
        DataSource cacheDbSource = DataSourceRegistry.getDataSource(dbId);
        if (cacheDbSource != null) {
            return cacheDbSource;
        }
        synchronized (LOCK) {
            cacheDbSource = DataSourceRegistry.getDataSource(dbId);
            if (cacheDbSource != null) {
                return cacheDbSource;
            }
            try {
                OnlDragDataSource dragDataSource = onlDragDataSourceDao.get(dbId);
                DynamicDataSourceVo dbSource = new DynamicDataSourceVo(dragDataSource);
                if (dbSource == null) {
                    throw new DbConnectErrorException("动态数据源连接不存在，dbId：" + dbId);
                }
                // Any failure from here on is logged and rethrown unchanged with nothing
                // registered, so the next call tries to create the pool again.
                DataSource dataSource = createDataSource(dbSource);
                if (dataSource == null) {
                    throw new DbConnectErrorException("动态数据源连接失败，dbId：" + dbId);
                }
                // 将连接池放入缓存中
                DataSourceRegistry.registerDataSource(dbId, dataSource);
                return dataSource;
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                throw e;
            }
        }
    }

    private void commitAndClose(final String dbId) {
        DataSource dataSource = getDataSource(dbId);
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
     * Returns 50 when no firewall section is configured; otherwise returns the configured retry
     * count through ValueUtil.getInt with 0 as the fallback, and getJdbcTemplate treats 0 or below
     * as unlimited.
     */
    private Integer getMaxRetriesNumber() {
        if (jmBaseConfig.getFirewall() == null) {
            return 50;
        }
        Integer numberOfRetries = jmBaseConfig.getFirewall().getNumberOfRetries();
        return ValueUtil.getInt(numberOfRetries, 0);
    }

    private JdbcTemplate getJdbcTemplate(String dbId){
        // The same key format is rebuilt in queryForList, which increments and deletes it, so the
        // two strings must stay identical.
        String key = String.format("drag:error:dbconn:%s", dbId);
        if (redisUtil.hasKey(key)) {
            int connectTimes = ValueUtil.getInt(redisUtil.get2(key), 0);
            log.debug("------数据源已连接错误次数connectTimes：{}--------------", connectTimes);
            int maxRetriesNumber = getMaxRetriesNumber();
            log.debug("------数据源已连接错误次数maxRetriesNumber：{}--------------", maxRetriesNumber);
            // Example: with a limit of 3, counts 1 through 3 still connect, while a count of 4
            // throws DbConnectMoreErrorException without touching the database.
            if (maxRetriesNumber <= 0) {
                // 不限制,后续代码继续
            } else if (connectTimes <= maxRetriesNumber) {
                // 错误次数未超过上限,继续
            } else {
                // 已经超越maxRetriesNumber次,抛出异常
                log.debug("------数据源已连接错误:{}次以上,请检查,dbId:{}--------------", maxRetriesNumber, dbId);
                throw new DbConnectMoreErrorException("数据源已连接错误" + maxRetriesNumber + "次以上,请检查,dbId:" + dbId);
            }
        }

        DataSource dataSource = getDataSource(dbId);
        if (dataSource == null) {
            throw new DbConnectErrorException("数据源配置错误，请检查连接！");
        }
        // A new template is made per call, but it wraps the cached pool, so connections are still
        // pooled.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        Integer timeout = ValueUtil.getInt(onlDragDataSourceConfig.getConnectionTimeout(), 60000);
        // The connection timeout is in milliseconds while setQueryTimeout takes seconds, so 60000,
        // the fallback when unset, becomes a 60-second query limit.
        jdbcTemplate.setQueryTimeout(timeout/1000);
        return jdbcTemplate;
    }

    public List<Map<String, Object>> queryForList(final String dbId, String sql, Map<String, Object> param) {
        List<Map<String, Object>> list = null;

        // 安全校验
        SqlInjectionUtil2.checkSql(sql);

        JdbcTemplate jdbcTemplate = null;
        try {
            jdbcTemplate = getJdbcTemplate(dbId);
            // Without parameters the SQL runs as is; with parameters a NamedParameterJdbcTemplate
            // over the same pool resolves :name placeholders from the map.
            if (ValueUtil.isEmpty(param)) {
                list = jdbcTemplate.queryForList(sql);
            } else {
                NamedParameterJdbcTemplate parameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
                list = parameterJdbcTemplate.queryForList(sql, param);
            }
            // A successful query resets the failure counter, so earlier errors no longer count
            // toward the retry limit.
            String key = String.format("drag:error:dbconn:%s", dbId);
            if (redisUtil.hasKey(key)) {
                redisUtil.delete(key);
            }
        } catch (Exception exception) {
            // Only connection-level failures are counted; SQL errors from a reachable database are
            // rethrown without touching the counter or the pool.
            if (exception instanceof DbConnectErrorException || exception instanceof CannotGetJdbcConnectionException) {
                // 连接失败计数带 5 秒冷却，冷却期内不重复累加。
                // DbConnectMoreErrorException 不在此累加。
                String key = String.format("drag:error:dbconn:%s", dbId);
                String cooldownKey = key + ":cd";
                if (!redisUtil.hasKey(cooldownKey)) {
                    redisUtil.set2(cooldownKey, "1", 5L);
                    if (redisUtil.hasKey(key)) {
                        redisUtil.increment2(key, 1L);
                    } else {
                        // The first failure creates the counter at 1 with 86400 as its expiry
                        // argument; later failures outside the cooldown increment it.
                        redisUtil.set2(key, 1, 86400L);
                    }
                }
                // Evicting the pool makes getDataSource rebuild it from the stored record on the
                // next call, which picks up any corrected settings.
                DataSourceRegistry.removeDataSource(dbId);
            }
            throw exception;
        }
        return list;
    }

    /**
     * 执行查询单条记录的时候，返回集合中一个元素，例如统计查询结果
     */
    public Object queryOne(final String dbId, String sql, Map<String, Object> param) {
        // 安全校验
        SqlInjectionUtil2.checkSql(sql);
        // queryForList also maintains the failure counter and evicts the pool on connection
        // errors.
        List<Map<String, Object>> list = this.queryForList(dbId, sql, param);
        if (ValueUtil.isEmpty(list)) {
            log.error("Except one, but not find actually");
            return null;
        }
        if (list.size() > 1) {
            log.error("Except one, but more than one actually");
        }
        // Returns the first row map; any extra rows are logged and dropped.
        return list.get(0);
    }

    /**
     * 调用存储过程
     */
    public <T> List<Map<String,Object>> callProcedure(final String dbKey, String procedure, Map<String,Object> sqlParamsMap, OnlDragDataSource dbSource) {
        SqlInjectionUtil2.checkSql(procedure);
        List<Map<String,Object>> list = null;
        JdbcTemplate jdbcTemplate = null;
        try {
            // An empty dbKey selects the application's own JdbcTemplate bean, which bypasses the
            // failure counter and the pool cache; otherwise the cached pool for dbKey is used.
            if (ValueUtil.isEmpty((Object) dbKey)) {
                jdbcTemplate = SpringContextUtils.getApplicationContext().getBean(JdbcTemplate.class);
            } else {
                jdbcTemplate = getJdbcTemplate(dbKey);
            }
            JdbcTemplate finalJdbcTemplate = jdbcTemplate;

            log.info("存储过程替换前的sql：：："+procedure);
            log.info("存储过程替换前参数：：："+sqlParamsMap.toString());
            // Example: "call p(:a, :sqlParamsMap.b)" with map {a=1, b=2} becomes "call p(?, ?)"
            // with paramsList [1, 2], in placeholder order.
            Map dbSqlAndParamsList = convertNamedParams(procedure,sqlParamsMap);
            procedure = dbSqlAndParamsList.get("sql").toString();
            Object paramsList = dbSqlAndParamsList.get("paramsList");
            log.info("存储过程替换后的sql：：："+procedure);
            log.info("存储过程替换后的参数：：："+paramsList);
            list = (List) jdbcTemplate.execute(procedure, new CallableStatementCallback() {
                @Override
                public Object doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {
                    List list = new ArrayList();
                    String dbType = "";
                    // For an external source the database type comes from the URL in dbSource; for
                    // the default template it is the metadata URL of a fresh connection, and only
                    // a contains check for oracle is made on it.
                    if(ValueUtil.isNotEmpty((Object) dbKey)){
                        dbType = MiniDaoUtil.getDbType(dbSource.getDbUrl());
                    }else{
                        try (Connection metaConnection = finalJdbcTemplate.getDataSource().getConnection()) {
                            DatabaseMetaData metaData = metaConnection.getMetaData();
                            dbType = metaData.getURL();
                        }
                    }
                    int pos = 0;
                    // Parameters are round-tripped through JSON into a plain list and bound to
                    // positions 1..n in order, which leaves pos at the number of bound values.
                    if(ValueUtil.isNotEmpty(paramsList)){
                        List params = JSON.parseObject(JSON.toJSONString(paramsList),List.class);
                        for(Object param : params){
                            cs.setObject(++pos,param);
                        }
                    }
                    // On Oracle the rows come back through an extra OUT parameter registered right
                    // after the last input, at index pos+1; with two inputs the cursor is
                    // parameter 3.
                    if(dbType.toLowerCase().contains("oracle")){
                        // Oracle 游标类型 (OracleTypes.CURSOR)
                        cs.registerOutParameter(pos + 1, -10);
                        cs.execute();
                        ResultSet rs = (ResultSet) cs.getObject(pos + 1);

                        while(rs.next()) {
                            Map dataMap = new LinkedHashMap(5);
                            ResultSetMetaData rsMataData = rs.getMetaData();
                            for(int i = 1; i <= rsMataData.getColumnCount(); ++i) {
                                // Every column value is read as a string and keyed by its label,
                                // and LinkedHashMap keeps the column order.
                                dataMap.put(rsMataData.getColumnLabel(i),rs.getString(rsMataData.getColumnLabel(i)));
                            }
                            list.add(dataMap);
                        }
                        return list;
                    }else{
                        // Other databases are expected to return the rows directly from
                        // executeQuery.
                        ResultSet rs = cs.executeQuery();
                        while(rs.next()) {
                            Map dataMap = new LinkedHashMap(5);
                            ResultSetMetaData rsMataData = rs.getMetaData();
                            for(int i = 1; i <= rsMataData.getColumnCount(); ++i) {
                                dataMap.put(rsMataData.getColumnLabel(i),rs.getString(rsMataData.getColumnLabel(i)));
                            }
                            list.add(dataMap);
                        }
                        return list;
                    }

                }
            });

        } catch(Exception e){
            log.error(e.getMessage(),e);
            // Bad-grammar errors get their message reworked by DataSetUtil.getErrorMessage; every
            // other error is wrapped with its raw message, both under code 1001.
            if (e.getMessage().contains("bad SQL grammar")) {
                throw new OnlDragException(1001, DataSetUtil.getErrorMessage(e));
            }
            throw new OnlDragException(1001, e.getMessage());
        }
        return list;
    }

    /**
     * Scans for placeholders of the form :name or :sqlParamsMap.name and looks the name up in
     * sqlParamsMap. For each hit it appends the value to paramsList and replaces that placeholder
     * with ?. Names absent from the map stay in the SQL and add no parameter.
     */
    private Map<String,Object> convertNamedParams(String sql, Map<String,Object> sqlParamsMap){
        List paramsList = new ArrayList();
        // Dots are allowed, so the sqlParamsMap. prefix is captured as part of the placeholder;
        // surrounding whitespace is matched, then trimmed away before lookup.
        Pattern pattern = Pattern.compile("\\s*:[0-9a-zA-Z.]*\\s*");
        // 现在创建 matcher 对象
        Matcher m = pattern.matcher(sql);
        while (m.find()){
            String group = m.group().trim();
            String replaceGroup = group;
            if(group.contains(":sqlParamsMap.")){
                replaceGroup = replaceGroup.replace(":sqlParamsMap.","");
            }else {
                replaceGroup = replaceGroup.replace(":","");
            }
            String finalGroup = replaceGroup;
            List collect = sqlParamsMap.entrySet().stream().filter(map -> finalGroup.equals(map.getKey())).map(map -> map.getValue()).collect(Collectors.toList());
            if (ValueUtil.isNotEmpty(collect)) {
                paramsList.add(collect.get(0));
                // The replacement runs on the rewritten string while the matcher keeps scanning
                // the original, so repeated placeholders are replaced left to right, one per
                // match.
                sql = sql.replaceFirst(group,"?");
            }
        }
        // callProcedure reads the keys "sql" and "paramsList" back out of this map.
        Map map = new HashMap<>();
        map.put("sql",sql);
        map.put("paramsList",paramsList);
        return map;
    }
}
