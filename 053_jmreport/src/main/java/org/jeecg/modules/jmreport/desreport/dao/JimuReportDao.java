/*
 * Stores and reads jimu_report rows through MiniDao, where annotated methods carry inline SQL
 * whose :name placeholders are bound from the @Param values. Besides report lookup, update, paging
 * and deletion, it runs caller-built SQL strings for dictionaries and expression values, binding
 * their values from sqlParamsMap. Some counts keep only rows with del_flag = '0', while every
 * inline DELETE removes rows outright, so callers choose between soft-deleted and physically
 * removed reports by which method they call.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface JimuReportDao {

	/**
	 * Looks up by primary key with no del_flag filter, so a row is returned whatever its del_flag
	 * value.
	 */
	@Sql("SELECT * FROM jimu_report WHERE ID = :id")
	public JimuReport get(@Param("id") String id);

	public int update(@Param("jimuReport") JimuReport jimuReport);

	/**
	 * Increments inside a single UPDATE so concurrent views are not lost to a read-then-write
	 * race; returns the affected row count, 0 when no report has this id.
	 */
	@Sql("update jimu_report set VIEW_COUNT = VIEW_COUNT +1 WHERE ID = :id")
	int updateViewCount(@Param("id") String id);

	void insert(@Param("jimuReport") JimuReport jimuReport);

	@ResultType(JimuReport.class)
	public MiniDaoPage<JimuReport> getAll(@Param("jimuReport") JimuReport jimuReport, @Param("page") int page, @Param("rows") int rows);

	/**
	 * Physical delete that ignores del_flag; deleteById below issues the identical statement, so
	 * either call has the same effect.
	 */
	@Sql("DELETE from jimu_report WHERE ID = :id")
	void delete(@Param("id") String id);

	@Sql("DELETE from jimu_report WHERE ID = :id")
	void deleteById(@Param("id") String id);

	/**
	 * 【功能】查询 名字是否存在
	 * @param name
	 */
	@Sql("SELECT COUNT(name) FROM jimu_report WHERE del_flag = '0' AND name = :name")
	Integer excelQueryName(@Param("name") String name);

	/**
	 * Takes a tenantId alongside the name, whereas excelQueryName counts undeleted rows by name
	 * alone.
	 */
	Integer getCountByName(@Param("name") String name,@Param("tenantId") String tenantId);

	/**
	 * 【功能】查询参数配置
	 * @param reportId
	 */
	@ResultType(JmReportDbParam.class)
	List<JmReportDbParam> queryReportParam(@Param("reportId") String reportId);

	/**
	 * 字典
	 * @param sql SQL
	 * @return
	 */
	@ResultType(JmDictModel.class)
	List<JmDictModel> queryDictBySql(@Param("sql") String sql);

	/**
	 *  字典分页
	 * @param dictCodeSql SQL
	 * @param page
	 * @param rows
	 * @param sqlParamsMap
	 * @return
	 */
	@ResultType(JmDictModel.class)
	MiniDaoPage<JmDictModel> queryDictBySqlPage(@Param("sql") String dictCodeSql,
												@Param("page") int page,
												@Param("rows") int rows,
												@Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

	/**
	 * 获取当前用户能看到的数据
	 * @param username 用户名
	 * @param reportId 报表ID
	 * @param tenantId 租户ID
	 * @param template 看模板/看非模板
	 * @return
	 */
    @ResultType(JimuReport.class)
    List<JimuReport> getReportByUser(@Param("username") String username, @Param("reportId") String reportId, @Param("tenantId") String tenantId,@Param("template") Integer template);

	/**
	 * 组装选择参数的SQL
	 * @param expFullSql
	 * @param sqlParamsMap
	 * @return
	 */
	@ResultType(JmExpBacker.class)
	JmExpBacker queryExpValue(@Param("expFullSql") String expFullSql, @Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

	/**
	 * Same arguments as the overload below except sortBy, which this one does not accept.
	 */
	@ResultType(JimuReport.class)
	MiniDaoPage<JimuReport> pageList(@Param("jimuReport") JimuReport jimuReport,@Param("page") int page,@Param("rows") int rows, @Param("typeList") List<String> typeList);

	/** The report list ordered by {@code sortBy} ("name", "updateTime", "viewCount"; else newest first). */
	@ResultType(JimuReport.class)
	MiniDaoPage<JimuReport> pageList(@Param("jimuReport") JimuReport jimuReport,@Param("page") int page,@Param("rows") int rows, @Param("typeList") List<String> typeList, @Param("sortBy") String sortBy);

	/**
	 * 目录管理列表查询
	 * @param jimuReport
	 * @param page
	 * @param rows
	 * @return
	 */
    @ResultType(JimuReport.class)
	MiniDaoPage<JimuReport> pageReportFolderList(@Param("jimuReport") JimuReport jimuReport, @Param("page") int page, @Param("rows") int rows, @Param("typeList") List<String> typeList, @Param("parentId") String parentId);

	/**
	 * 大屏权限过滤
	 * @param id
	 * @param username
	 */
	@ResultType(JimuReport.class)
	@Sql("select id  from  jimu_report where create_by=:username and id=:id")
	JimuReport getReportData(@Param("id") String id, @Param("username") String username);

	/**
	 * 根据reportId查询未删除的报表数量
	 * @param reportId
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report WHERE del_flag = '0' AND id = :reportId")
	Long count(@Param("reportId") String reportId);

	Integer getCount(@Param("submitForm")Integer submitForm);

	/**
	 * Deletes every listed id in one statement with no del_flag check; the list is expanded into
	 * the IN clause.
	 */
	@Sql("DELETE from jimu_report WHERE id IN (:jmReportIds) ")
	void deleteByReportIds(@Param("jmReportIds") List<String> jmReportIds);

	@ResultType(String.class)
	List<String> selectDelReportIds(@Param("username") String username,@Param("tenantId") String tenantId);

	/**
	 * Optimistic lock: the row changes only if update_count still equals the value the caller
	 * read. Example: caller read 5 and the row still holds 5, so it becomes 6 and 1 is returned;
	 * if another writer already moved it to 6, the WHERE matches nothing and 0 is returned,
	 * telling the caller its copy is stale.
	 */
	@Sql("update jimu_report set update_count=:updateCount+1 WHERE id=:id and update_count = :updateCount")
	int modifyUpdateCount(@Param("id") String id,@Param("updateCount") Integer updateCount);

	/**
	 * The type column is compared with the category id, and no del_flag filter is applied, so rows
	 * with any del_flag value are counted; a result above 0 means some report still points at the
	 * category.
	 */
	@Sql("select count(1) from jimu_report where type = :categoryId")
	Long selectCountByCategoryId(@Param("categoryId")String categoryId);

	/**
	 * Unlike queryDictBySqlPage it takes no page or rows, yet still returns a MiniDaoPage of
	 * JmDictModel built from the caller's SQL and sqlParamsMap.
	 */
	@ResultType(JmDictModel.class)
	MiniDaoPage<JmDictModel> queryInitValueDict(@Param("sql") String sql,@Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

}
