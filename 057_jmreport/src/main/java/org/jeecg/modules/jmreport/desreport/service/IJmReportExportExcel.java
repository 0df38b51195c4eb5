package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 * excel导出
 */
public interface IJmReportExportExcel {


    /**
     * 导出report的excel
     *
     * @param jimuReport
     * @param parameterMap
     * @param dataList
     */
    Map<String, Object> exportExcel(JimuReport jimuReport, Map<String, String[]> parameterMap, List dataList);
}
