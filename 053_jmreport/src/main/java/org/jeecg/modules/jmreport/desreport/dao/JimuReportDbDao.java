/*
 * Manages jimu_report_db rows, the datasets that hang off a report through JIMU_REPORT_ID, and
 * runs each dataset's own SQL through selectListBySql or selectPageBySql with values bound from
 * sqlParamsMap. A dataset may also be shared: the source is itself a row of this table, found by
 * its ID, and reports link to it with rows whose JIMU_SHARED_SOURCE_ID holds that ID. The count
 * methods let callers check for duplicate codes, existing links or remaining references before
 * inserting, linking or deleting.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface JimuReportDbDao {

	@Sql("SELECT * FROM jimu_report_db WHERE ID = :id")
	public JmReportDb get(@Param("id") String id);

	public int update(@Param("jimuReportDb") JmReportDb jimuReportDb);

	void insert(@Param("jimuReportDb") JmReportDb jimuReportDb);

	@ResultType(JmReportDb.class)
	public MiniDaoPage<JmReportDb> getAll(@Param("jimuReportDb") JmReportDb jimuReportDb, @Param("page") int page, @Param("rows") int rows);

	@Sql("DELETE from jimu_report_db WHERE ID = :id")
	void delete(@Param("id") String id);

	@Sql("DELETE from jimu_report_db WHERE ID = :id")
	void deleteById(@Param("id") String id);

	/**
	 * Returns every dataset of one report in no stated order.
	 */
	@ResultType(JmReportDb.class)
	@Sql("SELECT * FROM jimu_report_db WHERE JIMU_REPORT_ID = :jimuReportId")
	List<JmReportDb> selectList(@Param("jimuReportId") String jimuReportId);

	/**
	 * 
	 * 根据sql获取记录集合--不分页
	 * @param dbDynSql
	 * @param sqlParamsMap
	 * @return
	 */
	@ResultType(Map.class)
	List<Map<String, Object>> selectListBySql(@Param("dbDynSql") String dbDynSql,
			@Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

	/**
	 * The FreeMarker block adds the db_code exclusion only when dbCode is non-null and non-empty.
	 * Example: a report has paged datasets A and B; dbCode "A" gives 1, while null or "" gives 2,
	 * so callers can tell whether a dataset other than the given one is already paged.
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report_db WHERE JIMU_REPORT_ID=:reportId and is_page='1' <#if dbCode?? && dbCode ?length gt 0>and db_code!=:dbCode</#if>")
	int getCountByReportId(@Param("reportId") String reportId, @Param("dbCode") String dbCode);

	/**
	 * 
	 * 根据sql获取记录集合--分页
	 * @param querySql
	 * @param page
	 * @param rows
	 * @param sqlParamsMap
	 * @return
	 */
	@ResultType(Map.class)
	MiniDaoPage<Map<String, Object>> selectPageBySql(@Param("querySql") String querySql, @Param("page") int page, @Param("rows") int rows,
			@Param("sqlParamsMap") Map<String, Object> sqlParamsMap);

	/**
	 * A result of 0 means the code is not yet used by any dataset of this report.
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report_db WHERE JIMU_REPORT_ID=:reportId and db_code=:code")
	int getCount(@Param("reportId") String reportId, @Param("code") String code);

	/**
	 * Expects one match for the report and code pair; getCount above reports how many rows share
	 * that pair.
	 */
	@ResultType(JmReportDb.class)
	@Sql("SELECT * FROM jimu_report_db WHERE JIMU_REPORT_ID=:reportId and db_code=:code")
	JmReportDb getReportDb(@Param("reportId") String reportId, @Param("code") String code);

	/**
	 * 根据报表编码获取报表数据
	 * @param code
	 * @return
	 */
	@ResultType(JimuReport.class)
	@Sql("SELECT id FROM jimu_report WHERE code=:code")
	JimuReport getReportByCode(@Param("code") String code);
	/**
	 * 获取数据集数量,返回0为无数据
	 * @return
	 */
	@Sql("SELECT count(id) FROM jimu_report_db")
	Integer getDbCount();

	/**
	 * Removes all datasets of one report, including rows that link shared sources.
	 */
	@Sql("DELETE FROM jimu_report_db WHERE jimu_report_id = :jmReportId")
	void deleteByJmReportId(@Param("jmReportId") String jmReportId);

	/**
	 * Multi-report form of deleteByJmReportId; the id list is expanded into the IN clause.
	 */
	@Sql("DELETE FROM jimu_report_db WHERE jimu_report_id IN (:jmReportIds)")
	void deleteByJmReportIds(@Param("jmReportIds") List<String> jmReportIds);

	/**
	 * Unlike the other paged methods, page and rows are boxed Integers here.
	 */
	@ResultType(JmReportDb.class)
	MiniDaoPage<JmReportDb> getJmReportSharedDbPageList(@Param("name") String name,@Param("page") Integer page,@Param("rows") Integer rows);

	/**
	 * A result above 0 means this report already links the shared source.
	 */
	@ResultType(Long.class)
	@Sql("SELECT count(id) FROM jimu_report_db where JIMU_REPORT_ID = :jimuReportId and JIMU_SHARED_SOURCE_ID = :jimuSharedSourceId")
	Long getCountByReportIdAndDbId(@Param("jimuReportId") String jimuReportId,@Param("jimuSharedSourceId") String jimuSharedSourceId);

	/**
	 * Deletes only this report's link rows pointing at the source; the source row, keyed by ID, is
	 * not matched unless it references itself.
	 */
	@Sql("DELETE FROM jimu_report_db where JIMU_REPORT_ID = :jimuReportId and JIMU_SHARED_SOURCE_ID = :jimuSharedSourceId")
	void unlinkDbByReportIdAndDbId(@Param("jimuReportId") String jimuReportId,@Param("jimuSharedSourceId") String jimuSharedSourceId);


	/**
	 * Reads the shared source row by primary key but selects only six columns, so the remaining
	 * JmReportDb fields stay unset.
	 */
	@ResultType(JmReportDb.class)
	@Sql("SELECT id,db_code,db_ch_name,is_list,is_page, db_source FROM jimu_report_db where  ID = :jimuSharedSourceId")
	JmReportDb getDbDataByShareReportId(@Param("jimuSharedSourceId") String jimuSharedSourceId);

	/**
	 * Finds the report's own link row for a shared source, returning only its id, code, paging
	 * flag, source id and db_type.
	 */
	@ResultType(JmReportDb.class)
	@Sql("SELECT id,db_code,is_page,jimu_shared_source_id,db_type FROM jimu_report_db where jimu_shared_source_id = :jimuSharedSourceId and jimu_report_id = :reportId")
	JmReportDb getDbCodeByReportDbIdAndShareSourceId(@Param("reportId") String reportId, @Param("jimuSharedSourceId") String jimuSharedSourceId);

	/**
	 * Counts links from all reports, so 0 means no report references the source any longer.
	 */
	@Sql("SELECT count(id) FROM jimu_report_db where jimu_shared_source_id = :jimuSharedSourceId")
	Long getCountByReportShareSourceId( @Param("jimuSharedSourceId") String jimuSharedSourceId);
}
