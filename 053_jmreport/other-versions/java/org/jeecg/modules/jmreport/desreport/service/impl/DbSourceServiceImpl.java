/*
 * Manages report data-source records and reads table metadata from the application's default
 * database. The lookups and saves go straight to JimuReportDataSourceDao; isNoSql and
 * isFileDataSource load a record through getByDbKey and test its dbType. verifyConnectNumber is a
 * rate limit that keeps a per-user or per-tenant counter in LocalCache. getTableNum, getAllTable
 * and getTableFields open a connection on the injected DataSource only to read its JDBC URL, pick
 * dialect-specific SQL from DbSqlUtils, and run that SQL through the DAO.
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

@Service("jmReportDbSourceServiceImpl")
@Slf4j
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


    /**
     * 根据ID查询数据源
     *
     * @param id
     * @return
     */
    @Override
    public JmReportDataSource selectById(String id) {
        return dataSourceDao.get(id);
    }

    /**
     * 根据dbkey获取当前的sql ID
     *
     * @param dbKey
     * @return
     */
    @Override
    public Integer excelQueryCode(String dbKey) {
        return dataSourceDao.excelQueryId(dbKey);
    }

    /**
     * 根据创建人和类型查询数据源
     */
    @Override
    public List<JmReportDataSource> querySourceList(String createBy, String tenantId) {
        return dataSourceDao.selectListByUser(createBy, tenantId, "FILES");
    }

    /**
     * 是否是NoSQL数据源
     *
     * @param dbKey
     * @return
     */
    @Override
    public boolean isNoSql(String dbKey) {
        // The dbKey is passed to dataSourceDao.get, the same lookup selectById uses, so it is
        // treated as the record's primary key.
        JmreportDynamicDataSourceVo dataSourceVo = this.getByDbKey(dbKey);
        String dbType = dataSourceVo.getDbType();

        // Matching is by substring of dbType, so any entry of JmConst.NO_SQL contained in the type
        // counts as a match.
        return isHave(JmConst.NO_SQL, dbType);
    }
    /**
     * 是否是文件型数据源
     *
     * @param dbKey
     * @return
     */
    @Override
    public boolean isFileDataSource(String dbKey){
        JmreportDynamicDataSourceVo dataSourceVo = this.getByDbKey(dbKey);
        String dbType = dataSourceVo.getDbType();
        return "FILES".equals(dbType);
    }

    @Override
    public boolean isHave(String[] strs, String dbType) {
        // Returns true on the first entry that dbType contains; for example strs {"X"} with dbType
        // "AX" gives true. An empty or null dbType gives false for every entry, and an empty array
        // gives false.
        for (int i = 0; i < strs.length; i++) {
            if (OkConvertUtils.isNotEmpty(dbType) && dbType.contains(strs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取数据源对象
     *
     * @param dbKey
     * @return
     */
    @Override
    public JmreportDynamicDataSourceVo getByDbKey(String dbKey) {
        JmReportDataSource dbSource = dataSourceDao.get(dbKey);
        return new JmreportDynamicDataSourceVo(dbSource);
    }

    /**
     * 获取数据源对象
     *
     * @param dbSourceId
     * @return
     */
    @Override
    public JmReportDataSource getById(String dbSourceId) {
        return dataSourceDao.get(dbSourceId);
    }

    /**
     * 新增或更新数据源
     */
    @Override
    public void saveOrUpdate(JmReportDataSource sysDataSource) {
        // A non-empty id means an existing row to update; otherwise a fresh snowflake id is
        // assigned and the type is fixed to "report" before insert.
        if (OkConvertUtils.isNotEmpty(sysDataSource.getId())) {
            dataSourceDao.update(sysDataSource);
        } else {
            sysDataSource.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            sysDataSource.setType("report");
            dataSourceDao.insert(sysDataSource);
        }
    }

    /**
     * 根据主键删除
     */
    @Override
    public void removeById(String id) {
        dataSourceDao.deleteById(id);
    }

    @Override
    public void updateConnectTimes(String id, Integer connectTimes) {
        dataSourceDao.updateConnectTimes(id, connectTimes);
        // The cached pool entry for this id is dropped after the DB update, so the pool no longer
        // holds the entry built before the change.
        JmreportDataSourceCachePool.removeDataSource(id);
    }

    @Override
    public String getDbKey(String dbKey, String username) {
        return dataSourceDao.getDbKey(dbKey, username);
    }

    @Override
    public synchronized void verifyConnectNumber() {
    	// The limit applies only when a firewall config exists and its dataSourceSafe flag is
    	// true.
    	boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
        // The method is synchronized so that two concurrent tests cannot read the same count and
        // both store the same incremented value.
        if(dataSourceSafe==true) {
        	String key = "";
        	Object count = null;
        	// The counter key is per user in "created" mode and per tenant in "tenant" mode. In
        	// any other mode count stays null, so the check below never throws.
        	if("created".equals(jmBaseConfig.getSaasMode())){
        		String username =  jimuTokenClient.getUsername();
        		key = "datasource_test_" + username;
        		count = localCache.get(key);
        	}else if("tenant".equals(jmBaseConfig.getSaasMode())) {
        		String tenantId =  jimuTokenClient.getTenantId();
        		key = "datasource_test_" + tenantId;
        		count = localCache.get(key);
        	}
			//不为空并且大于设置值 10
			if (null != count && (Integer.parseInt(count.toString()) >= 10)) {
				throw new JimuReportException("【数据源安全保护】当天连接测试次数已达上限（10次），请明天再试！");
			}else {
				log.info("【点击数据源连接测试】当前数据源，测试连接次数：："+ count);
			}
            // 计数缓存一天
            long time = 86400000L;
			// Each put passes a 24-hour lifetime (86400000 ms), so the first test stores 1 and
			// later tests store the previous value plus one.
			if (null == count) {
				localCache.put(key, 1,time);
			} else {
				int conCount = Integer.parseInt(count.toString()) + 1;
				localCache.put(key, conCount,time);
			}
        }
    }

    @Override
    @SuppressWarnings(value = "all")
    public Integer getCount() {
        return dataSourceDao.getCount();
    }
    
    /**
	 * 	获取当前默认数据库表的数量
	 * @return
	 * @throws SQLException 
	 */
	@Override
	@SuppressWarnings(value = "all")
	public int getTableNum() throws SQLException {
		int  tableNum = 0;
		// The connection is used only to read the URL that selects the dialect's table-list SQL.
		// It is closed in finally even when the query fails.
		Connection connection = dataSource.getConnection();
		try{
			DatabaseMetaData md = connection.getMetaData();
			String url = md.getURL();
			//1.获取根据数据类型获取查询所有表SQL
			String allTableSql = DbSqlUtils.getTableListSql(url);
			//2.获取所有表名
			if(OkConvertUtils.isNotEmpty(allTableSql)){
				List<Map<String, Object>> tableList = dataSourceDao.getAllTable(allTableSql);
				if(tableList != null && tableList.size() > 0){
					tableNum = tableList.size();
				}
			}
		}catch(Exception e){
			// Any failure is logged and swallowed, so 0 is returned in the same way as for an
			// unknown dialect or an empty table list.
			log.error(e.getMessage(),e);
		}finally{
			connection.close();
		}
		return tableNum;
	}
	
	/**
	 *	 获取所有表
	 * @return
	 */
	@Override
	public List<Map<String, Object>> getAllTable(){
		// Try-with-resources closes the connection. An empty list is returned when the dialect has
		// no table-list SQL or any step throws.
		try (Connection connection = dataSource.getConnection()){
			DatabaseMetaData md = connection.getMetaData();
			String url = md.getURL();
			//1.获取根据数据类型获取查询所有表SQL
			String allTableSql = DbSqlUtils.getTableListSql(url);
			//2.获取所有表名
			if(OkConvertUtils.isNotEmpty(allTableSql)){
				return dataSourceDao.getAllTable(allTableSql);
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
		return Collections.emptyList();
	}
	
	/**
	 *	 获取表字段
	 * @param tableName
	 * @return
	 */
	@Override
	public List<Map<String, Object>> getTableFields(String tableName){
		List<Map<String, Object>> fields = null;
		try (Connection connection = dataSource.getConnection()){
			DatabaseMetaData md = connection.getMetaData();
			String url = md.getURL();
			String dbType = MiniDaoUtil.getDbType(url);
			//1.获取字段查询语句
			String tableFieldsSql = DbSqlUtils.getColumnListSql(url);
			// An unknown dialect yields no column SQL, and an empty list is returned.
			if(OkConvertUtils.isEmpty(tableFieldsSql)){
				return Collections.emptyList();
			}
			// 转义单引号，防止SQL注入
			String safeTableName = String.valueOf(tableName).replace("'", "''");
			tableFieldsSql = tableFieldsSql.replace(":tableName", "'"+safeTableName+"'");
			// The :schema placeholder is filled with the connection's catalog name, quoted as a
			// string literal.
			tableFieldsSql = tableFieldsSql.replace(":schema", "'"+connection.getCatalog()+"'");
			//2.查询字段信息
			fields = dataSourceDao.getAllTable(tableFieldsSql);
			if(OkConvertUtils.isNotEmpty(fields)){
				// Keys are upper-cased so callers can read a column in one form whatever case the
				// driver returns; for example "column_name" becomes "COLUMN_NAME". If two keys
				// differ only in case, the later one replaces the earlier.
				fields = fields.stream().map(fieldMap -> {
					Map<String, Object> newFieldMap = new HashMap<>(5);
					fieldMap.forEach((key, val) -> newFieldMap.put(key.toUpperCase(), val));
					return newFieldMap;
				}).collect(Collectors.toList());
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
		// Null is returned if an exception occurs before fields is assigned, unlike the empty list
		// returned when there is no SQL template.
		return fields;
	}

}
