package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONArray;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IJmReportExportService {


    /**
     * 报表导出
     *
     * @param response
     * @param request
     * @param ids
     * @param type
     */
    void exportReport(HttpServletResponse response, HttpServletRequest request, String ids, String type);

    /**
     * 导出文件夹
     * @param  ids: 要导出的文件夹ID
     * @param type: 导出类型
     */
    void exportMore(JSONArray ids, HttpServletRequest request, HttpServletResponse response, String type);

}
