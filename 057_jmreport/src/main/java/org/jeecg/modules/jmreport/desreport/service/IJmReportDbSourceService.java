/*
 * Declares data-source management: lookups by id, code or key, existence and count checks, listing
 * by creator and tenant, saving and removal, connection-count updates, and listing of tables and
 * their fields.
 */
package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;

/**
 * &#64;Description: 报表数据源管理
 */
public interface IJmReportDbSourceService {
    /**
     * 查询数据源对象
     *
     * @param dbCode
     * @return
     */
    public JmReportDataSource selectById(String dbCode);

    /**
     * 判断数据源编号是否存在
     *
     * @param codeKey
     * @return
     */
    public Integer excelQueryCode(String codeKey);

    /**
     * 查询数据源列表
     *
     * @param dbCode
     * @return
     */
    List<JmReportDataSource> querySourceList(String createBy, String tenantId);

    JmreportDynamicDataSourceVo getByDbKey(String code);

	JmReportDataSource getById(String id);

	void saveOrUpdate(JmReportDataSource jmReportDataSource);

	void removeById(String id);

	boolean isNoSql(String dbKey);

	boolean isFileDataSource(String dbKey);

	boolean isHave(String[] strs, String dbType);

	void updateConnectTimes(String id, Integer connectTimes);

	String getDbKey(String dbKey, String username);

	void verifyConnectNumber();

	Integer getCount();

	/**
	 * Declares SQLException, so callers must handle database failures when counting tables.
	 */
	int getTableNum() throws java.sql.SQLException;

	List<java.util.Map<String, Object>> getAllTable();

	List<java.util.Map<String, Object>> getTableFields(String tableName);
}
