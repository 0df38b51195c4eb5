/*
 * Contract for report exporters, which take a report, its Excel-style config, a width limit and
 * parameters, and write output to the response.
 */
package org.jeecg.modules.jmreport.desreport.pdf.export.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

public interface ExportStrategy {

    void export(JimuReport jimuReport, JSONArray excelConfig, float maxLength, HttpServletResponse response, JSONObject params);

}
