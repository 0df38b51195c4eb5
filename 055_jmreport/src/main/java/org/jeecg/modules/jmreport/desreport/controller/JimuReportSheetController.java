/*
 * Exposes REST endpoints under /jmreport/sheet to list, add, delete, rename, reorder and read the
 * sheets of one report. Every handler follows the same path: take the ids and fields from the
 * path, query string or JSON body, reject blank input, load the report through IJimuReportService,
 * then pass that loaded report to IJimuReportSheetService for the sheet work. Only addSheet and
 * deleteSheet write the report back with updateById after the service call. Failures are returned
 * as Result.error carrying a localized message from JimuI18nUtils, and unexpected exceptions are
 * logged before being wrapped.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 报表Sheet管理Controller
 */
@Slf4j
@RestController("jimuReportSheetController")
@RequestMapping("/jmreport/sheet")
public class JimuReportSheetController {

    /**
     * Loads reports by id, and saves the report again after the add and delete operations.
     */
    @Autowired
    private IJimuReportService jmReportDesignService;

    /**
     * Does the sheet work on a report object this controller has already loaded and checked for
     * existence.
     */
    @Autowired
    private IJimuReportSheetService jimuReportSheetService;

    /**
     * 获取报表的所有sheet列表
     *
     * @param reportId 报表ID
     * @return List&lt;Map&gt; sheet列表（包含id、name、order）
     */
    @GetMapping("/getSheetList/{id}")
    public Result<?> getSheetList(@PathVariable("id") String reportId) {
        try {
            JimuReport report = jmReportDesignService.getById(reportId);
            // A missing report gives an error result rather than an exception, so the caller gets
            // the localized reportNotExist message and no log entry.
            if (report == null) {
                return Result.error(JimuI18nUtils.get("jm.api.reportNotExist", "报表不存在"));
            }

            List<JimuReportSheet> sheets = jimuReportSheetService.getAllSheets(report);
            
            // 只返回基本信息，不返回完整的jsonStr
            List<Map<String, Object>> result = new ArrayList<>();
            // Each sheet becomes a map with three keys; a report with two sheets yields a
            // two-element list. An empty sheet list gives an empty data list, not an error.
            for (JimuReportSheet sheet : sheets) {
                Map<String, Object> sheetInfo = new HashMap<>();
                sheetInfo.put("id", sheet.getId());
                sheetInfo.put("name", sheet.getSheetName());
                sheetInfo.put("order", sheet.getSheetOrder());
                result.add(sheetInfo);
            }

            return Result.OK(result);
        } catch (Exception e) {
            log.error("获取sheet列表失败", e);
            // getAndReplace puts the exception message into the {0} slot of the template, so the
            // client sees the cause text after the localized prefix.
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.getSheetsFail", "获取sheet列表失败：{0}", e.getMessage()));
        }
    }

    /**
     * 增加新的sheet
     *
     * @param jsonObject 参数对象
     *                   - reportId: 报表ID（必填）
     *                   - sheetName: sheet名称（必填）
     *                   - order: 排序号（可选）
     * @return String sheetId 新增的sheet ID
     */
    @PostMapping("/addSheet")
    public Result<?> addSheet(@RequestBody JSONObject jsonObject) {
        try {
            String reportId = jsonObject.getString("reportId");
            String sheetName = jsonObject.getString("sheetName");
            // getInteger yields null when order is absent from the body, and that null is passed
            // on to the service unchanged.
            Integer order = jsonObject.getInteger("order");

            // Both checks run before any database access; reportId is checked first, so a body
            // missing both fields reports only the id error.
            if (OkConvertUtils.isEmpty(reportId)) {
                return Result.error(JimuI18nUtils.get("jm.api.reportIdRequired", "报表ID不能为空"));
            }
            if (OkConvertUtils.isEmpty(sheetName)) {
                return Result.error(JimuI18nUtils.get("jm.api.sheetNameRequired", "Sheet名称不能为空"));
            }

            JimuReport report = jmReportDesignService.getById(reportId);
            if (report == null) {
                return Result.error(JimuI18nUtils.get("jm.api.reportNotExist", "报表不存在"));
            }

            // The service gets the loaded report instance, which is saved just below with
            // updateById, so changes the service made to that instance are persisted in the same
            // request.
            String sheetId = jimuReportSheetService.addSheet(report, sheetName, order);
            
            // 更新报表
            jmReportDesignService.updateById(report);
            
            // The result data is the id of the new sheet as returned by the service.
            return Result.OK(sheetId);
        } catch (Exception e) {
            log.error("新增sheet失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.addSheetFail", "新增sheet失败：{0}", e.getMessage()));
        }
    }

    /**
     * 删除指定的sheet
     *
     * @param reportId 报表ID
     * @param sheetId  sheet ID
     * @return Result 删除结果
     */
    @DeleteMapping("/deleteSheet")
    public Result<?> deleteSheet(@RequestParam(name = "reportId") String reportId, @RequestParam(name = "sheetId") String sheetId) {
        try {
            // Either id being empty gives the same generic paramRequired message, without saying
            // which one is missing.
            if (OkConvertUtils.isEmpty(reportId) || OkConvertUtils.isEmpty(sheetId)) {
                return Result.error(JimuI18nUtils.get("jm.api.paramRequired", "参数不能为空"));
            }

            JimuReport report = jmReportDesignService.getById(reportId);
            if (report == null) {
                return Result.error(JimuI18nUtils.get("jm.api.reportNotExist", "报表不存在"));
            }

            // As in addSheet, the report instance handed to the service is the one written back by
            // updateById right after.
            jimuReportSheetService.deleteSheet(report, sheetId);
            
            // 更新报表
            jmReportDesignService.updateById(report);
            
            return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess2", "删除成功"), null);
        } catch (JimuReportException e) {
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("删除sheet失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.deleteSheetFail", "删除sheet失败：{0}", e.getMessage()));
        }
    }

    /**
     * 重命名sheet
     *
     * @param jsonObject 参数对象
     *                   - reportId: 报表ID（必填）
     *                   - sheetId: sheet ID（必填）
     *                   - newName: 新名称（必填）
     * @return Result 操作结果
     */
    @PostMapping("/renameSheet")
    public Result<?> renameSheet(@RequestBody JSONObject jsonObject) {
        try {
            String reportId = jsonObject.getString("reportId");
            String sheetId = jsonObject.getString("sheetId");
            String newName = jsonObject.getString("newName");

            // All three fields are required; a blank newName is rejected here before the report is
            // loaded.
            if (OkConvertUtils.isEmpty(reportId) || OkConvertUtils.isEmpty(sheetId) 
                    || OkConvertUtils.isEmpty(newName)) {
                return Result.error(JimuI18nUtils.get("jm.api.paramRequired", "参数不能为空"));
            }

            JimuReport report = jmReportDesignService.getById(reportId);
            if (report == null) {
                return Result.error(JimuI18nUtils.get("jm.api.reportNotExist", "报表不存在"));
            }

            // Unlike add and delete, no updateById follows this call, so the rename is stored only
            // through whatever the service itself saves.
            jimuReportSheetService.renameSheet(report, sheetId, newName);
            
            return Result.OK(JimuI18nUtils.get("jm.api.renameSuccess", "重命名成功"), null);
        } catch (JimuReportException e) {
            // Service-raised errors pass their own message straight through, the same as in
            // deleteSheet.
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("重命名sheet失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.renameSheetFail", "重命名sheet失败：{0}", e.getMessage()));
        }
    }

    /**
     * 调整sheet顺序
     *
     * @param jsonObject 参数对象
     *                   - reportId: 报表ID（必填）
     *                   - sheetIds: 按新顺序排列的sheet ID列表（必填）
     * @return Result 操作结果
     */
    @PostMapping("/reorderSheets")
    public Result<?> reorderSheets(@RequestBody JSONObject jsonObject) {
        try {
            String reportId = jsonObject.getString("reportId");
            // If the sheetIds key is absent, getJSONArray gives null and the chained toJavaList
            // call throws, which lands in the generic catch below; the emptiness check that
            // follows handles an empty array.
            List<String> sheetIds = jsonObject.getJSONArray("sheetIds").toJavaList(String.class);

            if (OkConvertUtils.isEmpty(reportId) || sheetIds == null || sheetIds.isEmpty()) {
                return Result.error(JimuI18nUtils.get("jm.api.paramRequired", "参数不能为空"));
            }

            JimuReport report = jmReportDesignService.getById(reportId);
            if (report == null) {
                return Result.error(JimuI18nUtils.get("jm.api.reportNotExist", "报表不存在"));
            }

            // The list order is the new sheet order, for example ids [b, a] put sheet b first; no
            // updateById follows, so storage is left to the service.
            jimuReportSheetService.reorderSheets(report, sheetIds);
            
            return Result.OK(JimuI18nUtils.get("jm.api.reorderSuccess", "调整顺序成功"), null);
        } catch (Exception e) {
            log.error("调整顺序失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.reorderFail", "调整顺序失败：{0}", e.getMessage()));
        }
    }

    /**
     * 获取指定sheet的数据
     *
     * @param reportId 报表ID
     * @param sheetId  sheet ID
     * @return JSONObject sheet的JSON数据
     */
    @GetMapping("/getSheetData")
    public Result<?> getSheetData(@RequestParam(name = "reportId") String reportId, @RequestParam(name = "sheetId") String sheetId) {
        try {
            // Both ids are required because the sheet is looked up inside one specific report.
            if (OkConvertUtils.isEmpty(reportId) || OkConvertUtils.isEmpty(sheetId)) {
                return Result.error(JimuI18nUtils.get("jm.api.paramRequired", "参数不能为空"));
            }

            JimuReport report = jmReportDesignService.getById(reportId);
            if (report == null) {
                return Result.error(JimuI18nUtils.get("jm.api.reportNotExist", "报表不存在"));
            }

            // Returns the full JSON content of the one sheet, the part that getSheetList leaves
            // out of its summary maps.
            JSONObject sheetData = jimuReportSheetService.getSheetJsonStr(report, sheetId);
            
            return Result.OK(sheetData);
        } catch (Exception e) {
            log.error("获取sheet数据失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.getSheetDataFail", "获取sheet数据失败：{0}", e.getMessage()));
        }
    }
}
