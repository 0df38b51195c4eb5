/*
 * Manages report data-source records: CRUD and lookups go straight to the data-source DAO, type
 * checks (NoSQL, file) are derived from a record's dbType, and connection tests are throttled by a
 * counter kept in the local cache per user or per tenant. The last three methods inspect the
 * application's own injected DataSource instead of a stored record. They read the JDBC URL from
 * connection metadata to choose dialect-specific SQL for listing tables and columns. Errors inside
 * those queries are logged rather than rethrown, giving 0, an empty list or null.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecg.modules.jmreport.dyndb.util.LocalCache;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 积木报表数据源
 */
@Service("jmReportDbSourceServiceImpl")
public class JmReportDbSourceServiceImpl implements IJmReportDbSourceService {
    private static final Logger logger = LoggerFactory.getLogger(JmReportDbSourceServiceImpl.class);

    @Autowired
    private JimuReportDataSourceDao dataSourceDao;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private LocalCache localCache;
    @Autowired
    private DataSource dataSource;

    /**
     * 根据主键id查询数据源
     * @param  id 数据源id
     * @return JmReportDataSource
     */
    @Override
    public JmReportDataSource selectById(String id) {
        return dataSourceDao.get(id);
    }

    /**
     * 查询excel查询id
     * @return Integer
     */
    @Override
    public Integer excelQueryCode(String dbKey) {
        return dataSourceDao.excelQueryId(dbKey);
    }

    @Override
    public List<JmReportDataSource> querySourceList(String createBy, String tenantId) {
        // The third argument is the same "FILES" type string that isFileDataSource compares dbType
        // against.
        return dataSourceDao.selectListByUser(createBy, tenantId, "FILES");
    }

    /**
     * 是否是非关系型数据库
     */
    @Override
    public boolean isNoSql(String dbKey) {
        JmreportDynamicDataSourceVo dataSourceVo = this.getByDbKey(dbKey);
        String dbType = dataSourceVo.getDbType();
        // Matching is by substring through isHave, so any dbType containing one of the NO_SQL
        // entries counts as NoSQL.
        return this.isHave(JmConst.NO_SQL, dbType);
    }

    @Override
    public boolean isFileDataSource(String dbKey){
        JmreportDynamicDataSourceVo dataSourceVo = this.getByDbKey(dbKey);
        String dbType = dataSourceVo.getDbType();
        return "FILES".equals(dbType);
    }

    @Override
    public boolean isHave(String[] strs, String dbType) {
        for (int i = 0; i < strs.length; i++) {
            // A null or empty dbType never matches, and contains is case-sensitive substring
            // search: a hypothetical entry "mongo" would match "mongodb" but not "MONGODB".
            if (OkConvertUtils.isNotEmpty(dbType) && dbType.contains(strs[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JmreportDynamicDataSourceVo getByDbKey(String dbKey) {
        JmReportDataSource dbSource = dataSourceDao.get(dbKey);
        return new JmreportDynamicDataSourceVo(dbSource);
    }

    @Override
    public JmReportDataSource getById(String dbSourceId) {
        return dataSourceDao.get(dbSourceId);
    }

    @Override
    public void saveOrUpdate(JmReportDataSource sysDataSource) {
        // A non-empty id means the record already exists; otherwise a snowflake id and type
        // "report" are set on the passed object before insert, so the caller sees the new id
        // afterwards.
        if (OkConvertUtils.isNotEmpty(sysDataSource.getId())) {
            dataSourceDao.update(sysDataSource);
        } else {
            sysDataSource.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            sysDataSource.setType("report");
            dataSourceDao.insert(sysDataSource);
        }
    }

    @Override
    public void removeById(String id) {
        dataSourceDao.deleteById(id);
    }

    @Override
    public void updateConnectTimes(String id, Integer connectTimes) {
        dataSourceDao.updateConnectTimes(id, connectTimes);
        // Evicts the cached pool for this id so the next use builds a new one with the updated
        // setting.
        JmreportDataSourceCachePool.removeDataSource(id);
    }

    @Override
    public String getDbKey(String dbKey, String username) {
        return dataSourceDao.getDbKey(dbKey, username);
    }

    /**
     * Synchronized so the read, limit check and increment of the cache counter happen as one step
     * for concurrent callers of this service.
     */
    @Override
    public synchronized void verifyConnectNumber() {
        //限制每天数据源连接测试次数
        boolean dataSourceSafe=jmBaseConfig.getFirewall()!=null?jmBaseConfig.getFirewall().getDataSourceSafe():false;
        // The limit applies only when firewall config exists and its dataSourceSafe flag is true;
        // otherwise every test is allowed and nothing is counted.
        if (dataSourceSafe==true){
            //计数维度
            //工具端：当前登录用户
            //saas租户端：租户id
            String key = "";
            Object count = null;
            // In "created" mode the count is per logged-in user, in "tenant" mode per tenant id;
            // in any other mode the key stays empty and no lookup is made, so count starts null.
            if ("created".equals(jmBaseConfig.getSaasMode())) {
                String username = jimuTokenClient.getUsername();
                key = "datasource_test_" + username;
                count = localCache.get(key);
            } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
                String tenantId = jimuTokenClient.getTenantId();
                key = "datasource_test_" + tenantId;
                count = localCache.get(key);
            }
            //如果达上限，抛出异常
            if (null != count) {
                // Trace: the first call finds null and stores 1; after ten calls the stored value
                // is 10, so the eleventh call throws before incrementing.
                if (Integer.parseInt(count.toString())>= 10) {
                   throw new JimuReportException("【数据源安全保护】当天连接测试次数已达上限（10次），请明天再试！");
                }
            }
            //打日记录
            logger.info("【点击数据源连接测试】当前数据源，测试连接次数：：："+String.valueOf(count));
            // 1000 * 3600 * 24 = 86,400,000 ms, one day, which fits in int before widening and is
            // passed with each put.
            long time = 1000 * 3600 * 24;
            if (null == count) {
                localCache.put(key, 1, time);
            } else {
                int conCount = Integer.parseInt(count.toString()) + 1;
                localCache.put(key, conCount, time);
            }
        }
    }


    @Override
    public Integer getCount() {
        return dataSourceDao.getCount();
    }

    @Override
    public int getTableNum() throws SQLException {
        int tableNum = 0;
        // The connection is closed in finally; SQLExceptions from getConnection or close
        // propagate, while errors in between are logged and 0 is returned.
        Connection conn = dataSource.getConnection();
        try {
            DatabaseMetaData md = conn.getMetaData();
            String url = md.getURL();
            // The listing SQL is chosen from the JDBC URL; an empty result leaves the count at 0.
            String allTableSql = JdbcSqlUtil.getTableListSql(url);
            if (OkConvertUtils.isNotEmpty(allTableSql)) {
                List<Map<String, Object>> tableList = dataSourceDao.getAllTable(allTableSql);
                if (tableList != null && tableList.size() > 0) {
                    tableNum = tableList.size();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            conn.close();
        }
        return tableNum;
    }

    @Override
    public List<Map<String, Object>> getAllTable() {
        // Try-with-resources closes the connection; any exception, including from getConnection,
        // is logged and an empty list returned.
        try (Connection conn = dataSource.getConnection();) {
            DatabaseMetaData md = conn.getMetaData();
            String url = md.getURL();
            String allTableSql = JdbcSqlUtil.getTableListSql(url);
            if (OkConvertUtils.isNotEmpty(allTableSql)) {
                List<Map<String, Object>> tableList = dataSourceDao.getAllTable(allTableSql);
                return tableList;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> getTableFields(String tableName) {
        List<Map<String, Object>> fields = null;
        try (Connection conn = dataSource.getConnection();) {
            DatabaseMetaData md = conn.getMetaData();
            String url = md.getURL();
            MiniDaoUtil.getDbType(url);
            String tableFieldsSql = JdbcSqlUtil.getColumnListSql(url);
            // A URL with no known column SQL yields an empty list, whereas an exception yields
            // null from the final return.
            if (OkConvertUtils.isEmpty(tableFieldsSql)) {
                return Collections.emptyList();
            }
            // The connection's catalog is passed with the table name so the column query can be
            // scoped to the current database.
            fields = dataSourceDao.getTableFields(tableFieldsSql, tableName, conn.getCatalog());
            if(OkConvertUtils.isNotEmpty(fields)){

                //字段名统一转为大写
                fields = fields.stream().map(fieldMap->{
                    // Each row is copied with keys upper-cased, e.g. "column_name" becomes
                    // "COLUMN_NAME"; keys differing only in case collapse, the later one winning.
                    // The capacity 5 is only a sizing hint.
                    Map<String,Object> newFieldMap = new HashMap<>(5);
                    fieldMap.forEach((key,val)->{
                        newFieldMap.put(key.toUpperCase(),val);
                    });
                    return newFieldMap;
                }).collect(Collectors.toList());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Null when an exception occurred before fields was assigned, otherwise the DAO's rows as
        // transformed above.
        return fields;
    }

}
