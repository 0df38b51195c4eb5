package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;

/**
 * The parameters of the report datasets.
 */
public interface IJmReportDbParamService {

    void deleteParamByIds(JSONArray deleteIds);

    /** Deletes the parameters and stores the dataset's new SQL, together. */
    void deleteParamByIdsAndUpdateDbSql(JSONArray deleteIds, String dbId, String dbDynSql);

    void deleteByReportId(String dbId);

    /** Updates the parameters whose id is stored, inserts the others. */
    void saveOrUpdateBatch(List<JmReportDbParam> paramList);

    List<JmReportDbParam> list(String jimuReportHeadId);

    List<JmReportDbParam> queryParamByDbcode(String reportId, String dbCode);
}
