/*
 * Declares the report internationalisation operations. They translate report metadata, chart
 * configs and single texts into a language, and page, save and delete translation groups. Groups
 * are exported to and imported from spreadsheets through the given streams, and stored
 * translations can be listed by source text.
 */
package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportI18n;
import org.jeecg.modules.jmreport.desreport.model.JimuReportI18nGroup;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

public interface IJimuReportI18nService {

    void translateReport(JSONObject meta, JimuReport report);

    Object translateChartConfig(Object chartConfig, JimuReport report);

    String translate(String text, String lang);

    JmPage<JimuReportI18nGroup> pageGroups(String reportCode, String transType, String groupKey, String lang, Integer pageNo, Integer pageSize);

    void saveGroup(JimuReportI18nGroup group);

    void deleteGroups(List<JimuReportI18nGroup> list);

    void exportXls(String reportKey, String lang, String groupKeyWithPre, String fileName, OutputStream sbufOut) throws IOException;

    JSONObject importXls(InputStream sbufIn) throws IOException;

    /**
     * The AI translation service calls this for each source text before inserting a row, to skip
     * languages already stored and to reuse an existing i18n key.
     */
    List<JimuReportI18n> listDataBySource(String sourceText);
}
