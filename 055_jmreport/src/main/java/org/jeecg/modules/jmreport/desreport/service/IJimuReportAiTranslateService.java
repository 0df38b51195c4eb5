/*
 * Declares AI translation of report data rows and dictionary items, plus a start, finish and poll
 * cycle for translations that keep running in the background. The two-argument translateData
 * passes null as the field selection.
 */
package org.jeecg.modules.jmreport.desreport.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

public interface IJimuReportAiTranslateService {

    void startCollect();

    String finishCollect();

    boolean isTaskDone(String taskId);

    default void translateData(JimuReport report, List<Map<String, Object>> data) {
        translateData(report, data, null);
    }

    void translateData(JimuReport report, List<Map<String, Object>> data, Collection<String> fields);

    List<JmDictModel> translateDict(List<JmDictModel> items);

}
