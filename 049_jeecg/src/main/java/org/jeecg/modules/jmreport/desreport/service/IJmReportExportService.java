package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONArray;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IJmReportExportService {

    /**
     * Writes a single export to the response; exportMore below packs several into one archive
     * named by fileName.
     */
    public void exportReport(HttpServletResponse response, HttpServletRequest request, String reportId, String chartId);

    /**
     * <h3>{@link IJmReportExportService#exportMore}</h3>
     * <p>
     *    该方法用于处理报表的批量导出
     * </p>
     *
     * @param exportDataList 这个参数是代表将要被导出的数据集
     * @param request
     * @param response
     * @param fileName 导出后的压缩包文件名字
     */
    public void exportMore(JSONArray exportDataList, HttpServletRequest request, HttpServletResponse response, String fileName);
}
