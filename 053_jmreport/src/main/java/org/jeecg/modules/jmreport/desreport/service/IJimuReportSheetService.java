package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;

/**
 * The sheets of a report: its own design is the default sheet (id "default"), the others are rows
 * of jimu_report_sheet.
 */
public interface IJimuReportSheetService {

    List<JimuReportSheet> getAllSheets(JimuReport report);

    JSONObject getSheetJsonStr(JimuReport report, String sheetId);

    void saveSheetJsonStr(JimuReport report, String sheetId, JSONObject sheetJsonStr, String sheetName, String sheetOrder);

    void deleteSheet(JimuReport report, String sheetId);

    String addSheet(JimuReport report, String sheetName, Integer sheetOrder);

    void renameSheet(JimuReport report, String sheetId, String sheetName);

    void reorderSheets(JimuReport report, List<String> sheetIds);

    boolean isMultiSheet(JimuReport report);
}
