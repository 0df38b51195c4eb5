package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;

/**
 * The fields of a report's data sets (table jimu_report_db_field).
 */
public interface IJmReportDbFieldService {

	/** The fields of one data set, in their order. */
	List<JmReportDbField> getByDbId(String dbId);

	/** Deletes the fields whose ids the array holds. */
	void deleteFieldByIds(JSONArray deleteIds);

	/** Inserts the fields without an id or not stored yet, updates the others. */
	void saveOrUpdateBatch(List<JmReportDbField> fieldList);

	/** Deletes the fields of one data set. */
	void deleteByReportId(String dbId);

	/** The fields of the data set with the given code in a report. */
	List<JmReportDbField> queryFieldsByDbcode(String reportId, String dbCode);

	/** Deletes the fields with the given comma separated ids. */
	void deleteByIds(String ids);
}
