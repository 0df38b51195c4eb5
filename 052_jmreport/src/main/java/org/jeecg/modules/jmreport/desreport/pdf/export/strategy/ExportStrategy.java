/*
 * Declares the single export operation that PDF export strategies implement, each writing a
 * report's output into an HTTP response.
 */
package org.jeecg.modules.jmreport.desreport.pdf.export.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 * Pdf 导出策略接口
 */
public interface ExportStrategy {

    void export(JimuReport jimuReport, JSONArray base64Data, float dpi, HttpServletResponse response, JSONObject queryParam);
}
