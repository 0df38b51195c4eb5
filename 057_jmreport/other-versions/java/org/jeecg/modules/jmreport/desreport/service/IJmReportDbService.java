package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;

/**
 * Datasets and data sources: saving, field trees, SQL, API and JSON data loading, and table
 * browsing.
 */
public interface IJmReportDbService {

	/**
	 * 保存数据集
	 * 
	 * @param report
	 */
	JmReportDb saveDb(JmReportDb report);

	/**
	 * 数据集，创建字段树方法
	 * 
	 * @param dbCode
	 * @return
	 */
	List<List<Map>> fieldTree(String dbCode);

	/**
	 * 数据集，是否分页查询
	 * 
	 * @param dbCode
	 * @return
	 */
	boolean queryIsPage(String dbCode);

	/**
	 * 数据集，sql方式数据处理
	 * 
	 * @param dbCode
	 * @param field
	 * @param param
	 * @return
	 */
	Map<String, Object> executeSelectSql(String dbCode, String field, Map<String, Object> param);

	/**
	 * 数据集，api方式数据处理
	 * 
	 * @param db
	 * @param field
	 * @param param
	 * @return
	 */
	Map<String, Object> executeSelectApi(String db, String field, String param);

	/**
	 * 数据集，json方式数据处理
	 * 
	 * @param dbCode
	 * @return
	 */
	Map loadDbData(String dbCode);

	/**
	 * 删除数据集
	 * 
	 * @param ids
	 */
	void delDbData(String ids);

	/**
	 * 初始化数据源
	 * 
	 * @param settings
	 * @return
	 *
	 */
	List<JmReportDataSource> initDataSource(String settings);

	/**
	 * 保存数据源
	 * 
	 * @param ds
	 */
	void saveDbSource(JmReportDataSource ds);

	/**
	 * 查询数据源编号
	 * 
	 * @param ds
	 * @return
	 */
	boolean querySourceCode(JmReportDataSource ds);

	/**
	 * 删除数据源
	 * 
	 * @param ds
	 */
	void delDataSource(JmReportDataSource ds);

	/**
	 * 测试树的查询
	 * 
	 * @param connVo
	 * @return
	 */
	List<Map<String, Object>> qurestechSql(JmReportDb connVo);

	/**
	 * 解析数据为列表
	 * 
	 * @param curdMap
	 * @return
	 */
	List<Map> parseData(Map<String, Object> curdMap);

	/**
	 * 根据数据源编号获取数据库中的全部表
	 * 
	 * @param dbCode
	 * @return
	 */
	List<Map<String, Object>> loadDataSourceTable(String dbCode);

	/**
	 * 将表数据重新整理为数据集
	 * 
	 * @param code
	 * @param load
	 * @param currentPage
	 * @param pageSize
	 * @param filter
	 * @return
	 */
	Map<String, Object> loadTableData(String code, String load, Integer currentPage, Integer pageSize, String filter);

	/**
	 * 获取sql中的占位符
	 * 
	 * @param sql
	 * @param code
	 * @return
	 */
	Map<String, Object> parseReportSql(String sql, String code) throws JimuReportException;

	/**
	 * Adds a data source and reports the outcome as a Result.
	 */
	Result addDataSource(JmReportDataSource ds, HttpServletRequest httpRequest);

	/**
	 * Lists table names for a data source code using the given sql.
	 */
	List<Map<String, Object>> queryTableName(String dbCode, String sql);

	void updateById(JmReportDb dbSource);

	JmReportDb getById(String id);

	/**
	 * Counts entries by code and keyword.
	 */
	int getCount(String code, String keyword);
}
