package org.jeecg.modules.jmreport.desreport.service;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * The records of the report's extension table (report groups and the like).
 */
public interface IJimuReportExtDataService {

    JimuReportExtData getById(String id);

    void save(JimuReportExtData jimuReportExtData);

    void updateById(JimuReportExtData jimuReportExtData);

    JmPage<JimuReportExtData> pageList(JimuReportExtData jimuReportExtData, Integer pageNo, Integer pageSize);

    void deleteById(String id);
}
