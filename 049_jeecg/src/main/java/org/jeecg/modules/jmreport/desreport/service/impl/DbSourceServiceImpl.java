/*
 * Manages report data source records through JimuReportDataSourceDao and answers type questions
 * about them by matching their db type string. When the firewall's data-source-safe flag is on, it
 * also limits connection tests with a counter kept in LocalCache. Table and column listings run
 * against the application's own DataSource: the JDBC URL picks the listing SQL, which the DAO then
 * executes.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtils;
import org.jeecg.modules.jmreport.dyndb.util.LocalCache;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 数据源配置数据源--接口实现类
 */
@Slf4j
@Service("jmReportDbSourceServiceImpl")
public class DbSourceServiceImpl implements IJmReportDbSourceService {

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

    @Override
    public JmReportDataSource selectById(String id){
        return dataSourceDao.get(id);
    }


    @Override
    public Integer excelQueryCode(String dbKey){
        return dataSourceDao.excelQueryId(dbKey);
    }


    @Override
    public List<JmReportDataSource> querySourceList(String createBy, String tenantId) {
        return dataSourceDao.selectListByUser(createBy,tenantId,"FILES");
    }


    /**
     * 是否属于nosql
     * @param dbKey
     * @return
     */
    @Override
    public boolean isNoSql(String dbKey) {
        // dbKey is used as the record id; the loaded record is wrapped in a
        // JmreportDynamicDataSourceVo before its type is read.
        JmreportDynamicDataSourceVo dbSource = this.getByDbKey(dbKey);
        String dbType = dbSource.getDbType();
        return isHave(JmConst.NO_SQL, dbType);
    }

    /**
     * 判断是否为excel格式的数据库
     *
     * @param dbKey
     * @return
     */
    @Override
    public boolean isFileDataSource(String dbKey) {
        JmreportDynamicDataSourceVo dbSource = this.getByDbKey(dbKey);
        return "FILES".equals(dbSource.getDbType());
    }


    @Override
    public boolean isHave(String[] strs, String dbType) {
        // Matching is by substring, not equality: dbType "XAB" matches an entry "AB". A null or
        // empty dbType never matches.
        for (int i = 0; i < strs.length; i++) {
            if (OkConvertUtils.isNotEmpty(dbType) && dbType.contains(strs[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JmreportDynamicDataSourceVo getByDbKey(String dbKey) {
        JmReportDataSource source = dataSourceDao.get(dbKey);
        return new JmreportDynamicDataSourceVo(source);
    }

    @Override
    public JmReportDataSource getById(String dbSourceId) {
        return dataSourceDao.get(dbSourceId);
    }

    @Override
    public void saveOrUpdate(JmReportDataSource sysDataSource) {
        // A non-empty id means update. Otherwise a Snowflake id is generated, the type is set to
        // "report" and a new row is inserted.
        if(OkConvertUtils.isNotEmpty(sysDataSource.getId())){
            dataSourceDao.update(sysDataSource);
        }else{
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
        dataSourceDao.updateConnectTimes(id,connectTimes);
        // Drops the cached entry for this id after the change is stored, so the next lookup does
        // not reuse the old one.
        JmreportDataSourceCachePool.removeDataSource(id);
    }

    @Override
    public String getDbKey(String dbKey,String username) {
        return dataSourceDao.getDbKey(dbKey,username);
    }
    @Override
    public synchronized void verifyConnectNumber() {
        boolean dataSourceConnectSafe = jmBaseConfig.getFirewall()!=null?jmBaseConfig.getFirewall().getDataSourceSafe():false;
        if(dataSourceConnectSafe){
            // Outside "created" and "tenant" SaaS modes the key stays "" and storedCount stays null, so
            // every caller shares one counter.
            String key = "";
            Object storedCount = null;
            if("created".equals(jmBaseConfig.getSaasMode())) {
                key = "datasource_test_" + jimuTokenClient.getUsername();
                storedCount = localCache.get(key);
            }else if("tenant".equals(jmBaseConfig.getSaasMode())){
                key = "datasource_test_" + jimuTokenClient.getTenantId();
                storedCount = localCache.get(key);
            }
            // Ten tests are allowed. The first call stores 1, the tenth reads 9 and stores 10, and
            // the eleventh reads 10 and throws. Outside the two SaaS modes storedCount is never
            // read from the cache, so this check cannot fire.
            if(null!= storedCount && Integer.parseInt(storedCount.toString())>=10){
                throw new JimuReportException("【开启数据源安全】一天内连接测试次数最多10次，请明天再试！");
            }
            log.info("当前连接次数：：："+storedCount);
            int value = 1;
            // Each write stores the counter with an expiry of 86,400,000 ms, which is 24 hours.
            long expirationTime = 86400000L;
            if(null==storedCount){
                value = 1;
                localCache.putWithExpiry(key,value, expirationTime);
            }else{
                int count = Integer.parseInt(storedCount.toString());
                value = ++count;
                log.info("存放连接次数：：："+value);
                localCache.putWithExpiry(key,value, expirationTime);
            }
        }
    }

    @Override
    public Integer getCount(){
        return dataSourceDao.getCount();
    }

    @Override
    public int getTableNum() throws SQLException {
        int count = 0;
        // The borrowed connection is only used to read the JDBC URL; the DAO runs the listing
        // query. The finally block always returns the connection.
        Connection connection = dataSource.getConnection();
        try {
            String dbUrl = connection.getMetaData().getURL();
            String dbType = DbSqlUtils.getTableListSql(dbUrl);
            if (OkConvertUtils.isNotEmpty(dbType)) {
                List<Map<String, Object>> allTable = dataSourceDao.getAllTable(dbType);
                // The count is the number of rows the listing returns. A null or empty result, an
                // unknown URL or any exception yields 0.
                if (allTable != null && allTable.size() > 0) {
                    count = allTable.size();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            connection.close();
        }
        return count;
    }

    @Override
    public List<Map<String, Object>> getAllTable() {
        // Returns an empty list when the URL has no known listing SQL or when anything fails. The
        // failure is logged.
        try (Connection connection = dataSource.getConnection()) {
            String dbUrl = connection.getMetaData().getURL();
            String dbType = DbSqlUtils.getTableListSql(dbUrl);
            if (OkConvertUtils.isNotEmpty(dbType)) {
                return dataSourceDao.getAllTable(dbType);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> getTableFields(String tableName) {
        List<Map<String, Object>> allTable = null;
        try (Connection connection = dataSource.getConnection()) {
            String dbUrl = connection.getMetaData().getURL();
            MiniDaoUtil.getDbType(dbUrl);
            String querySql = DbSqlUtils.getColumnListSql(dbUrl);
            if (OkConvertUtils.isEmpty(querySql)) {
                return Collections.emptyList();
            }
            // The current catalog of the borrowed connection is passed along with the table name
            // to scope the column query.
            allTable = dataSourceDao.getTableFields(querySql, tableName, connection.getCatalog());
            if (OkConvertUtils.isNotEmpty(allTable)){
                // 字段名统一转为大写
                allTable = allTable.stream().map(item->{
                    Map<String, Object> map = new HashMap<>(5);
                    // A key "column_name" becomes "COLUMN_NAME". Keys that differ only in case
                    // collapse into one entry, and the later value wins.
                    item.forEach((k,v)-> map.put(k.toUpperCase(),v));
                    return map;
                }).collect(Collectors.toList());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Returns null if an exception occurs before the DAO result is assigned, or if the DAO
        // itself returns null.
        return allTable;
    }


}
