/*
 * Maps the reads and writes of dataset fields to SQL through MiniDao annotations, where :field.x
 * in a statement reads property x of the bean passed as @Param("field"). Lookups go by field id,
 * by dataset id, or by report id joined through jimu_report_db, and every list sorts by order_num.
 * Deletes come in three scopes: listed field ids, one dataset, or all datasets of one or more
 * reports.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * The fields of the report datasets (jimu_report_db_field); jimu_report_db_id is the dataset's id.
 */
@Repository
public interface JimuReportDbFieldDao {

	@Sql("SELECT * FROM jimu_report_db_field WHERE id = :id")
	JmReportDbField get(@Param("id") String id);

	/**
	 * create_time comes from the database's CURRENT_TIMESTAMP, not from the bean, and update_by
	 * and update_time are not written on insert.
	 */
	@Sql("INSERT INTO jimu_report_db_field (id, jimu_report_db_id, field_name, field_text, widget_type, widget_width, order_num,"
			+ " search_flag, search_mode, search_value, search_format, dict_code, create_by, create_time, ext_json, field_name_physics)"
			+ " VALUES (:field.id, :field.jimuReportDbId, :field.fieldName, :field.fieldText, :field.widgetType, :field.widgetWidth,"
			+ " :field.orderNum, :field.searchFlag, :field.searchMode, :field.searchValue, :field.searchFormat, :field.dictCode,"
			+ " :field.createBy, CURRENT_TIMESTAMP, :field.extJson, :field.fieldNamePhysics)")
	void insert(@Param("field") JmReportDbField field);

	/**
	 * Every listed column is overwritten, so a null bean property clears its column; create_by and
	 * create_time keep their inserted values, and update_time is set by the database clock.
	 */
	@Sql("UPDATE jimu_report_db_field SET jimu_report_db_id = :field.jimuReportDbId, field_name = :field.fieldName,"
			+ " field_text = :field.fieldText, widget_type = :field.widgetType, widget_width = :field.widgetWidth,"
			+ " order_num = :field.orderNum, search_flag = :field.searchFlag, search_mode = :field.searchMode,"
			+ " search_value = :field.searchValue, search_format = :field.searchFormat, dict_code = :field.dictCode, update_by = :field.updateBy, update_time = CURRENT_TIMESTAMP,"
			+ " ext_json = :field.extJson, field_name_physics = :field.fieldNamePhysics WHERE id = :field.id")
	void update(@Param("field") JmReportDbField field);

	/**
	 * Ids that match no row are passed over without error.
	 */
	@Sql("DELETE FROM jimu_report_db_field WHERE id IN (:ids)")
	void deleteBatchIds(@Param("ids") List<String> ids);

	/** Removes the fields of one dataset. */
	@Sql("DELETE FROM jimu_report_db_field WHERE jimu_report_db_id = :dbId")
	void deleteByReportId(@Param("dbId") String dbId);

	/**
	 * Finds the report's datasets through a subquery on jimu_report_db, so it has to run before
	 * those dataset rows are deleted; after that the subquery finds nothing and the fields stay.
	 */
	@Sql("DELETE FROM jimu_report_db_field WHERE jimu_report_db_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id = :reportId)")
	void deleteByJmReportId(@Param("reportId") String reportId);

	/**
	 * Same subquery as deleteByJmReportId, over several reports at once, with the same need to run
	 * before the datasets go.
	 */
	@Sql("DELETE FROM jimu_report_db_field WHERE jimu_report_db_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id IN (:reportIds))")
	void deleteByJmReportIds(@Param("reportIds") List<String> reportIds);

	/**
	 * Fields with equal order_num come back in whatever order the database picks.
	 */
	@ResultType(JmReportDbField.class)
	@Sql("SELECT * FROM jimu_report_db_field WHERE jimu_report_db_id = :dbId ORDER BY order_num")
	List<JmReportDbField> listByDbId(@Param("dbId") String dbId);

	/** The dataset's fields that have a dictionary. */
	@ResultType(JmReportDbField.class)
	@Sql("SELECT * FROM jimu_report_db_field WHERE jimu_report_db_id = :dbId AND dict_code IS NOT NULL AND dict_code <> '' ORDER BY order_num")
	List<JmReportDbField> listByDbIdNotNull(@Param("dbId") String dbId);

	/** The dataset's fields that show as query fields. */
	@ResultType(JmReportDbField.class)
	@Sql("SELECT * FROM jimu_report_db_field WHERE jimu_report_db_id = :dbId AND search_flag = 1 ORDER BY order_num")
	List<JmReportDbField> listByDbIdFlag(@Param("dbId") String dbId);

	/** The fields of the dataset of a report with the given code. */
	@ResultType(JmReportDbField.class)
	@Sql("SELECT f.* FROM jimu_report_db_field f JOIN jimu_report_db d ON d.id = f.jimu_report_db_id"
			+ " WHERE d.jimu_report_id = :reportId AND d.db_code = :dbCode ORDER BY f.order_num")
	List<JmReportDbField> queryFieldsByDbcode(@Param("reportId") String reportId, @Param("dbCode") String dbCode);
}
