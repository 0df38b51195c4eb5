/*
 * Declares MiniDao queries over the jimu_report table, plus queries over SQL supplied by the
 * caller for dictionary, expression and initial-value lookups. Each method with @Sql runs that
 * statement and binds every :name placeholder to the argument whose @Param has that name.
 * @ResultType names the class each row is mapped into. MiniDaoPage results hold one page of rows,
 * chosen by the page and rows arguments.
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

	@Sql("SELECT * FROM jimu_report WHERE ID = :id")
	public JimuReport get(@Param("id") String id);
	
	public int update(@Param("jimuReport") JimuReport jimuReport);

	/**
	 * The increment happens inside the database in one statement, so two concurrent views both
	 * count; reading viewCount and writing it back could lose one. The return is the number of
	 * rows changed, 0 for an unknown id.
	 */
	@Sql("update jimu_report set VIEW_COUNT = VIEW_COUNT +1 WHERE ID = :id")
	public int updateViewCount(@Param("id")String id);
	
	public void insert(@Param("jimuReport") JimuReport jimuReport);
	
	@ResultType(JimuReport.class)
	public MiniDaoPage<JimuReport> getAll(@Param("jimuReport") JimuReport jimuReport,@Param("page") int page, @Param("rows") int rows);
	
	@Sql("DELETE from jimu_report WHERE ID = :id")
	public void delete(@Param("id") String id);

	@Sql("DELETE from jimu_report WHERE ID = :id")
	public void deleteById(@Param("id") String  id);

	/**
	 * Counts only rows not flagged deleted (del_flag '0') with exactly this name; COUNT(name)
	 * skips rows whose name is null, so a result above 0 means a live report already uses the
	 * name.
	 */
	@Sql("SELECT COUNT(name) FROM jimu_report WHERE del_flag = '0' AND name = :name")
	public Integer excelQueryName(@Param("name") String name);

	public Integer getCountByName(@Param("name") String name,@Param("tenantId") String tenantId);

	@ResultType(JmReportDbParam.class)
	public List<JmReportDbParam> queryReportParam(@Param("reportId") String reportId);

	@ResultType(JmDictModel.class)
	public List<JmDictModel> queryDictBySql(@Param("sql")String sql);

	@ResultType(JmDictModel.class)
	public MiniDaoPage<JmDictModel> queryDictBySqlPage(@Param("sql")String sql, @Param("page") int page, @Param("rows") int rows, @Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

	/**
	 * 查询用户拥有的报表
	 */
	@ResultType(JimuReport.class)
	public List<JimuReport> getReportByUser(@Param("username") String username, @Param("reportId") String reportId);

	@ResultType(JmExpBacker.class)
	public JmExpBacker queryExpValue(@Param("expFullSql")String expFullSql, @Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

	@ResultType(JimuReport.class)
	public MiniDaoPage<JimuReport> pageList(@Param("jimuReport") JimuReport jimuReport, @Param("page") int page, @Param("rows") int rows, @Param("typeList") List<String> types);

	@ResultType(JimuReport.class)
	public MiniDaoPage<JimuReport> pageReportFolderList(@Param("jimuReport") JimuReport jimuReport, @Param("page") int page, @Param("rows") int rows, @Param("typeList") List<String> types,@Param("parentId") String parentId);

	/**
	 * Only the id column is selected, so a match yields an object with nothing but id set; the
	 * create_by condition limits matches to reports created by the given username.
	 */
	@ResultType(JimuReport.class)
	@Sql(value = "select id  from  jimu_report where create_by=:username and id=:id")
	public JimuReport getReportData(@Param("id") String data, @Param("username") String username);

	/**
	 * As in excelQueryName, deleted rows are ignored, so a report whose del_flag is not '0' gives
	 * 0.
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report WHERE del_flag = '0' AND id = :reportId")
	public Long count(@Param("reportId") String reportId);

	public Integer getCount(@Param("submitForm") Integer num);

	@Sql("DELETE from jimu_report WHERE id IN (:jmReportIds) ")
	public void deleteByReportIds(@Param("jmReportIds") List<String> jmReportIds);

	@ResultType(String.class)
	public List<String> selectDelReportIds(@Param("username")String username, @Param("tenantId")String tenantId);


	/**
	 * Compare-and-set on update_count: with updateCount 3 the row goes from 3 to 4 and 1 is
	 * returned; a second caller still holding 3 then matches no row and gets 0, which tells it the
	 * report changed in between.
	 */
	@Sql(value = "update jimu_report set update_count=:updateCount+1 WHERE id=:id and update_count = :updateCount")
	int modifyUpdateCount(@Param("id") String id,@Param("updateCount") Integer updateCount);

	/**
	 * 根据分类id 获取数量
	 * @param categoryId
	 * @return
	 */
	@Sql(value = "select count(1) from jimu_report where type = :categoryId")
	Long selectCountByCategoryId(@Param("categoryId") String categoryId);

	/**
	 * 初始化值时，查询数据（不分页）
	 *
	 * @param sql            sql数据
	 * @param sqlParamsMap   sql参数
	 * @return MiniDaoPage<JmDictModel>
	 **/
	@ResultType(JmDictModel.class)
	MiniDaoPage<JmDictModel> queryInitValueDict(@Param("sql") String sql, @Param("sqlParamsMap") Map<String, Object> sqlParamsMap);
}
