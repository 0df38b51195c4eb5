/*
 * Maps the reads and writes of dataset parameters to SQL through MiniDao annotations; the dataset
 * link column here is jimu_report_head_id, not a dataset-named column. Lookups go by parameter id,
 * by dataset id, or by report id joined through jimu_report_db, each list sorted by order_num.
 * Deletes cover listed ids, one dataset, or all datasets of one or more reports.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * The parameters of the report datasets (jimu_report_db_param); jimu_report_head_id is the dataset's id.
 */
@Repository
public interface JimuReportDbParamDao {

	@Sql("SELECT * FROM jimu_report_db_param WHERE id = :id")
	JmReportDbParam get(@Param("id") String id);

	/**
	 * create_time is taken from CURRENT_TIMESTAMP in the database; update_by and update_time stay
	 * unset until an update.
	 */
	@Sql("INSERT INTO jimu_report_db_param (id, jimu_report_head_id, param_name, param_txt, param_value, order_num, search_flag,"
			+ " widget_type, search_mode, dict_code, search_format, ext_json, create_by, create_time)"
			+ " VALUES (:param.id, :param.jimuReportHeadId, :param.paramName, :param.paramTxt, :param.paramValue, :param.orderNum,"
			+ " :param.searchFlag, :param.widgetType, :param.searchMode, :param.dictCode, :param.searchFormat, :param.extJson,"
			+ " :param.createBy, CURRENT_TIMESTAMP)")
	void insert(@Param("param") JmReportDbParam param);

	/**
	 * Overwrites every listed column, so a null property clears it; create_by and create_time are
	 * left as inserted.
	 */
	@Sql("UPDATE jimu_report_db_param SET jimu_report_head_id = :param.jimuReportHeadId, param_name = :param.paramName,"
			+ " param_txt = :param.paramTxt, param_value = :param.paramValue, order_num = :param.orderNum, search_flag = :param.searchFlag,"
			+ " widget_type = :param.widgetType, search_mode = :param.searchMode, dict_code = :param.dictCode,"
			+ " search_format = :param.searchFormat, ext_json = :param.extJson, update_by = :param.updateBy, update_time = CURRENT_TIMESTAMP"
			+ " WHERE id = :param.id")
	void update(@Param("param") JmReportDbParam param);

	/**
	 * Ids with no matching row are ignored.
	 */
	@Sql("DELETE FROM jimu_report_db_param WHERE id IN (:ids)")
	void deleteBatchIds(@Param("ids") List<String> ids);

	/** Removes the parameters of one dataset. */
	@Sql("DELETE FROM jimu_report_db_param WHERE jimu_report_head_id = :dbId")
	void deleteByReportId(@Param("dbId") String dbId);

	/**
	 * Resolves the report's datasets through jimu_report_db in a subquery, so it must run while
	 * those dataset rows still exist.
	 */
	@Sql("DELETE FROM jimu_report_db_param WHERE jimu_report_head_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id = :reportId)")
	void deleteByJmReportId(@Param("reportId") String reportId);

	/**
	 * The multi-report form of deleteByJmReportId, with the same ordering need against the dataset
	 * deletes.
	 */
	@Sql("DELETE FROM jimu_report_db_param WHERE jimu_report_head_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id IN (:reportIds))")
	void deleteByJmReportIds(@Param("reportIds") List<String> reportIds);

	/**
	 * All parameters of the dataset, search or not, unlike querySearchParam which keeps only
	 * search_flag = 1.
	 */
	@ResultType(JmReportDbParam.class)
	@Sql("SELECT * FROM jimu_report_db_param WHERE jimu_report_head_id = :dbId ORDER BY order_num")
	List<JmReportDbParam> list(@Param("dbId") String dbId);

	/** The dataset's parameters that show as query fields. */
	@ResultType(JmReportDbParam.class)
	@Sql("SELECT * FROM jimu_report_db_param WHERE jimu_report_head_id = :dbId AND search_flag = 1 ORDER BY order_num")
	List<JmReportDbParam> querySearchParam(@Param("dbId") String dbId);

	/** The parameters of all datasets of a report. */
	@ResultType(JmReportDbParam.class)
	@Sql("SELECT p.* FROM jimu_report_db_param p JOIN jimu_report_db d ON d.id = p.jimu_report_head_id"
			+ " WHERE d.jimu_report_id = :reportId ORDER BY p.order_num")
	List<JmReportDbParam> listByJmReportId(@Param("reportId") String reportId);

	/**
	 * Picks the dataset by db_code inside one report; if that report holds two datasets with the
	 * same code, the parameters of both come back mixed in order_num order.
	 */
	@ResultType(JmReportDbParam.class)
	@Sql("SELECT p.* FROM jimu_report_db_param p JOIN jimu_report_db d ON d.id = p.jimu_report_head_id"
			+ " WHERE d.jimu_report_id = :reportId AND d.db_code = :dbCode ORDER BY p.order_num")
	List<JmReportDbParam> queryParamByDbcode(@Param("reportId") String reportId, @Param("dbCode") String dbCode);
}
