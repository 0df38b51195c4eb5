/*
 * Declares PDF export: an implementation receives the HTTP response, the report and its data list,
 * and returns a result map.
 */
package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

public interface IJmReportExportPdf {

    /**
     * 导出report的pdf
     *
     * @param response
     * @param jimuReport
     * @param dataList
     * @return
     */
    Map<String, Object> exportPdf(HttpServletResponse response, JimuReport jimuReport, List dataList);
}
