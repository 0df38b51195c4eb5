package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * excel导出
 */
public interface IJmReportExportExcel {


    /**
     * 导出report的excel
     *
     * @param excelConfigId
     * @param queryParam
     * @param echartBase
     * @param bigDataMode
     * @param sheetId
     */
    Map<String, Object> exportExcel(String excelConfigId, JSONObject queryParam, List echartBase, Boolean bigDataMode, String sheetId);
}
