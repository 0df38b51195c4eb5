package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONArray;

import javax.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 * <h>{@link IJmReportExportPdf}</h>
 * <p>
 *     此类主要用于处理导出pdf
 * </p>
 *
 *
 */
public interface IJmReportExportPdf {
    
    /**
     * <h>{@link  IJmReportExportPdf#exportPdf}</h>
     * <p>
     *     该方法主要为了处理导出jimu报表的pdf文件
     * </p>
     *
     * @param response 返回结果，【这里的返回，是返回pdf文件】
     * @param model  当前的jimu报表实体类
     * @param exportParamsList   导出的报表参数
     * @return Map类型
     */
    Map<String, Object> exportPdf(HttpServletResponse response, JimuReport model, List exportParamsList);
    /**
     * Overload that starts from a report and an already built result array instead of export
     * parameters, and returns a map rather than writing to a response.
     */
    Map<String, Object> exportPdf(JimuReport reportData, JSONArray result, float unitPercent);
    /**
     * Same inputs as the overload above, but writes to the response and returns nothing.
     */
    public void exportPdf(JimuReport reportData, JSONArray result, float unitPercent, HttpServletResponse response);
    
}
