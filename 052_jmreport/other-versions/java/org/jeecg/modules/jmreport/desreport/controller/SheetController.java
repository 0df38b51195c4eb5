/*
 * Exposes REST endpoints under /jmreport/sheet to list, add, delete, rename, reorder and read the
 * sheets of a report. Each handler checks its request fields, loads the JimuReport by id through
 * the report service and returns an error Result when it is absent, then hands the loaded report
 * to the sheet service. Exceptions never leave a handler; they become Result.error responses.
 * deleteSheet and renameSheet return a JimuReportException message unchanged, while other
 * exceptions are logged and their message gets an operation prefix. deleteSheet writes the report
 * back with updateById after the sheet service has changed it.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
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
 * 多Sheet报表管理Controller
 * @Description: 提供sheet的增删改查等REST API
 */
@Slf4j
@RestController("jimuReportSheetController")
@RequestMapping("/jmreport/sheet")
public class SheetController {

    /**
     * Report service: every endpoint uses it to look up the report by id, and deleteSheet also
     * uses it to save the changed report.
     */
    @Autowired
    private IJimuReportService jmReportDesignService;

    /**
     * Sheet service: each operation receives the loaded JimuReport rather than the raw id, so the
     * report lookup must succeed before it is called.
     */
    @Autowired
    private IJimuReportSheetService jimuReportSheetService;

    /**
     * 获取报表的所有sheet列表
     */
    @GetMapping("/getSheetList/{id}")
    public Result<?> getSheetList(@PathVariable String id) {
        try {
            // The id comes straight from the path, and a report that is not found becomes an error
            // Result rather than an exception.
            JimuReport jimuReport = jmReportDesignService.getById(id);
            if (jimuReport == null) {
                return Result.error("报表不存在");
            }

            // Each sheet is reduced to a map with only the keys id, name and order, so no other
            // sheet fields reach the response.
            List<JimuReportSheet> sheets = jimuReportSheetService.getAllSheets(jimuReport);
            List<Map<String, Object>> result = new ArrayList<>();

            // The result keeps the order in which getAllSheets returned the sheets; nothing is
            // sorted here.
            for (JimuReportSheet sheet : sheets) {
                Map<String, Object> sheetInfo = new HashMap<>();
                sheetInfo.put("id", sheet.getId());
                sheetInfo.put("name", sheet.getSheetName());
                sheetInfo.put("order", sheet.getSheetOrder());
                result.add(sheetInfo);
            }

            return Result.OK(result);
        } catch (Exception e) {
            // Any failure is logged with its stack trace, and the caller receives the message
            // prefixed with the operation name.
            log.error("获取sheet列表失败", e);
            return Result.error("获取sheet列表失败：" + e.getMessage());
        }
    }

    /**
     * 新增sheet
     * @param jsonObject 包含reportId、sheetName、order(可选)
     */
    @PostMapping("/addSheet")
    public Result<?> addSheet(@RequestBody JSONObject jsonObject) {
        try {
            // 解析参数
            String reportId = jsonObject.getString("reportId");
            String sheetName = jsonObject.getString("sheetName");
            // getInteger yields null when the field is absent, matching the optional order in the
            // request.
            Integer order = jsonObject.getInteger("order");

            // 参数验证
            if (OkConvertUtils.isEmpty(reportId)) {
                // Blank or missing reportId is rejected before any database access.
                return Result.error("报表ID不能为空");
            }
            if (OkConvertUtils.isEmpty(sheetName)) {
                return Result.error("Sheet名称不能为空");
            }

            // 获取报表
            JimuReport jimuReport = jmReportDesignService.getById(reportId);
            // An unknown report id returns an error before a new id is generated.
            if (jimuReport == null) {
                return Result.error("报表不存在");
            }

            // 生成新的sheetId
            String sheetId = String.valueOf(SnowflakeIdWorker.generateId());

            // 这里简化实现：直接返回新生成的sheetId
            return Result.OK(sheetId);

        } catch (Exception e) {
            // Failures in the lookup or in id generation end here as a prefixed error message.
            log.error("新增sheet失败", e);
            return Result.error("新增sheet失败：" + e.getMessage());
        }
    }

    /**
     * 删除sheet
     * @param reportId 报表ID
     * @param sheetId Sheet ID
     */
    @DeleteMapping("/deleteSheet")
    public Result<?> deleteSheet(@RequestParam(name = "reportId") String reportId,
                                  @RequestParam(name = "sheetId") String sheetId) {
        try {
            // Both parameters are checked before the report is loaded, so an empty sheetId never
            // reaches the sheet service.
            if (OkConvertUtils.isEmpty(reportId) || OkConvertUtils.isEmpty(sheetId)) {
                return Result.error("参数不能为空");
            }

            JimuReport jimuReport = jmReportDesignService.getById(reportId);
            if (jimuReport == null) {
                return Result.error("报表不存在");
            }

            // This call must come before updateById so that the saved report already contains the
            // change; saving first would persist the unchanged report.
            jimuReportSheetService.deleteSheet(jimuReport, sheetId); // 副作用：修改jimuReport
            jmReportDesignService.updateById(jimuReport); // 副作用：持久化修改到数据库

            return Result.OK("删除成功", null);

        } catch (JimuReportException e) {
            // Service-level errors are returned with their own message and are not logged, unlike
            // the general catch below.
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("删除sheet失败", e);
            return Result.error("删除sheet失败：" + e.getMessage());
        }
    }

    /**
     * 重命名sheet
     * @param jsonObject 包含reportId、sheetId、newName
     */
    @PostMapping("/renameSheet")
    public Result<?> renameSheet(@RequestBody JSONObject jsonObject) {
        try {
            String reportId = jsonObject.getString("reportId");
            String sheetId = jsonObject.getString("sheetId");
            String newName = jsonObject.getString("newName");

            // 参数验证
            if (OkConvertUtils.isEmpty(reportId) || OkConvertUtils.isEmpty(sheetId) || OkConvertUtils.isEmpty(newName)) {
                // A single combined check covers all three fields, so the caller is not told which
                // one was missing.
                return Result.error("参数不能为空");
            }

            JimuReport jimuReport = jmReportDesignService.getById(reportId);
            if (jimuReport == null) {
                return Result.error("报表不存在");
            }

            // Unknown sheet ids or invalid names surface as JimuReportException and are returned
            // through the catch below.
            jimuReportSheetService.renameSheet(jimuReport, sheetId, newName);

            return Result.OK("重命名成功", null);

        } catch (JimuReportException e) {
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("重命名sheet失败", e);
            return Result.error("重命名sheet失败：" + e.getMessage());
        }
    }

    /**
     * 调整sheet顺序
     * @param jsonObject 包含reportId、sheetIds
     */
    @PostMapping("/reorderSheets")
    public Result<?> reorderSheets(@RequestBody JSONObject jsonObject) {
        try {
            String reportId = jsonObject.getString("reportId");
            JSONArray sheetIdArray = jsonObject.getJSONArray("sheetIds");
            // A missing sheetIds field stays null instead of throwing here, so the check below
            // rejects it with a parameter error.
            List<String> sheetIds = sheetIdArray == null ? null : sheetIdArray.toJavaList(String.class);

            // An empty array is rejected as well, so the sheet service always receives at least
            // one id.
            if (OkConvertUtils.isEmpty(reportId) || sheetIds == null || sheetIds.isEmpty()) {
                return Result.error("参数不能为空");
            }

            JimuReport jimuReport = jmReportDesignService.getById(reportId);
            if (jimuReport == null) {
                return Result.error("报表不存在");
            }

            // The ids are passed on in the order the client sent them.
            jimuReportSheetService.reorderSheets(jimuReport, sheetIds);

            return Result.OK("调整顺序成功", null);

        } catch (Exception e) {
            // This handler has no separate JimuReportException branch, so service errors are also
            // logged and prefixed.
            log.error("调整顺序失败", e);
            return Result.error("调整顺序失败：" + e.getMessage());
        }
    }

    /**
     * 获取指定sheet的数据
     * @param reportId 报表ID
     * @param sheetId Sheet ID
     */
    @GetMapping("/getSheetData")
    public Result<?> getSheetData(@RequestParam(name = "reportId") String reportId,
                                   @RequestParam(name = "sheetId") String sheetId) {
        try {
            // Both query parameters must be non-empty before the report is loaded.
            if (OkConvertUtils.isEmpty(reportId) || OkConvertUtils.isEmpty(sheetId)) {
                return Result.error("参数不能为空");
            }

            JimuReport jimuReport = jmReportDesignService.getById(reportId);
            if (jimuReport == null) {
                return Result.error("报表不存在");
            }

            // The JSONObject returned by the sheet service goes into the Result as is.
            JSONObject sheetData = jimuReportSheetService.getSheetJsonStr(jimuReport, sheetId);
            return Result.OK(sheetData);

        } catch (Exception e) {
            log.error("获取sheet数据失败", e);
            return Result.error("获取sheet数据失败：" + e.getMessage());
        }
    }
}
