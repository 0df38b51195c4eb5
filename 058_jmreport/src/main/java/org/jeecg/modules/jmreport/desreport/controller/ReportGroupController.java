/*
 * Manages report groups, stored as generic extension-data rows whose bizType is "report_group".
 * Each row's dataValue holds a JSON array of objects carrying a reportId. Listing pages those rows
 * and looks up each referenced report to build a " / "-joined string of names per group. Fetching
 * one row instead builds a comma-joined string of its report ids. Saving forces the bizType and
 * stores "[]" for an empty dataValue, and deleting removes by id. Every endpoint requires the
 * admin or lowdeveloper role plus its own permission, and it turns any exception into an error
 * Result that includes the exception message.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportExtDataService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 报表组管理控制器
 */
@Slf4j
@RestController("jimuReportGroupController")
@RequestMapping("/jmreport/group")
public class ReportGroupController {
    
    /**
     * Stores and loads the group rows themselves.
     */
    @Autowired
    private IJimuReportExtDataService jimuReportExtDataService;
    
    /**
     * Used only in the list view, to resolve referenced report ids to report names.
     */
    @Autowired
    private IJimuReportService jimuReportService;
    
    /**
     * 查询报表组列表（分页）
     */
    @GetMapping("/query")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:reportGroup:list")
    public Result<?> queryPage(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                              @RequestParam(name = "name", required = false) String name) {
        try {
            JimuReportExtData queryParam = new JimuReportExtData();
            // Restricts the page to report-group rows; rows of other bizType values in the same
            // store are left out.
            queryParam.setBizType("report_group");
            
            // 添加名称过滤条件
            if (OkConvertUtils.isNotEmpty(name)) {
                // Wraps the filter in % on both sides, so a name of sales is sent as %sales%. How
                // it is matched depends on pageList.
                queryParam.setName("%" + name + "%");
            }
            
            // The page is a raw JmPage, so its records come back as Object and are cast one by one
            // below.
            JmPage page = jimuReportExtDataService.pageList(queryParam, pageNo, pageSize);
            
            // 为每个组添加报表名称信息
            if (page.getRecords() != null) {
                for (Object obj : page.getRecords()) {
                    // The cast expects pageList to return JimuReportExtData records. Any other
                    // type would throw and end in the outer error result.
                    JimuReportExtData group = (JimuReportExtData) obj;
                    if (OkConvertUtils.isNotEmpty(group.getDataValue())) {
                        try {
                            // A dataValue that is not a JSON array throws here. The inner catch
                            // logs it and leaves reportNames unset for that group only, so the
                            // rest of the page is still returned.
                            JSONArray reportGroups = JSONArray.parseArray(group.getDataValue());
                            List<String> reportNames = new ArrayList<>();
                            
                            // 获取每个报表ID对应的名称
                            for (int i = 0; i < reportGroups.size(); i++) {
                                JSONObject reportData = reportGroups.getJSONObject(i);
                                // Null elements and elements without a reportId are skipped rather
                                // than failing the whole group.
                                if (reportData != null && reportData.containsKey("reportId")) {
                                    String reportId = reportData.getString("reportId");
                                    // One service lookup per referenced report, so a page of 10
                                    // groups with 5 reports each makes 50 lookups.
                                    JimuReport report = jimuReportService.getById(reportId);
                                    if (report != null) {
                                        StringBuilder displayName = new StringBuilder(report.getName());

                                        reportNames.add(displayName.toString());
                                    } else {
                                        // A report id with no matching report is shown as the raw
                                        // id in place of a name.
                                        reportNames.add(reportId);
                                    }
                                }
                            }
                            
                            // 将报表名称列表连接成字符串
                            String reportNamesStr = String.join(" / ", reportNames);
                            // For entries r1 (a report named Sales) and r2 (no matching report)
                            // this sets "Sales / r2". An empty array gives an empty string.
                            group.setReportNames(reportNamesStr);
                        } catch (Exception e) {
                            log.warn("解析报表组数据失败，id: " + group.getId(), e);
                        }
                    }
                }
            }
            
            // The empty first argument is the message; the page with its filled-in reportNames is
            // the data.
            return Result.OK("", page);
        } catch (Exception e) {
            log.error("查询报表组列表失败", e);
            // The exception message is substituted into the {0} placeholder of the localized
            // failure text.
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.groupQueryFail", "查询报表组列表失败：{0}", e.getMessage()));
        }
    }
    
    /**
     * 根据ID查询报表组详情
     */
    @GetMapping("/get")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:reportGroup:detail")
    public Result<?> getGroup(@RequestParam("id") String id) {
        try {
            JimuReportExtData group = jimuReportExtDataService.getById(id);
            // An unknown id yields an error result rather than a success carrying null.
            if (group == null) {
                return Result.error(JimuI18nUtils.get("jm.api.groupNotExist", "报表组不存在"));
            }
            
            // 解析报表数据并获取报表ID列表
            if (OkConvertUtils.isNotEmpty(group.getDataValue())) {
                try {
                    // Parses the same array as the list view, but only collects ids and does not
                    // look up any reports.
                    JSONArray reportGroups = JSONArray.parseArray(group.getDataValue());
                    List<String> reportIds = new ArrayList<>();
                    
                    // 获取每个报表ID
                    for (int i = 0; i < reportGroups.size(); i++) {
                        JSONObject reportData = reportGroups.getJSONObject(i);
                        if (reportData != null && reportData.containsKey("reportId")) {
                            String reportId = reportData.getString("reportId");
                            reportIds.add(reportId);
                        }
                    }
                    
                    // 将报表ID列表连接成字符串
                    String reportIdsStr = String.join(",", reportIds);
                    // Entries r1 and r2 give "r1,r2". If parsing fails, reportIds keeps its loaded
                    // value and the group is still returned.
                    group.setReportIds(reportIdsStr);
                } catch (Exception e) {
                    log.warn("解析报表组数据失败，id: " + id, e);
                }
            }
            
            return Result.OK("", group);
        } catch (Exception e) {
            log.error("查询报表组详情失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.groupGetFail", "查询报表组详情失败：{0}", e.getMessage()));
        }
    }
    
    /**
     * 保存报表组
     */
    @PostMapping("/save")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:reportGroup:save")
    public Result<?> saveGroup(@RequestBody JimuReportExtData jimuReportExtData) {
        try {
            // 设置业务类型为报表组
            jimuReportExtData.setBizType("report_group");

            // 报表数据为空时使用空JSON数组
            if (OkConvertUtils.isEmpty(jimuReportExtData.getDataValue())) {
                // Stores an empty JSON array instead of an empty or null value, so the saved row
                // always holds a parseable array.
                jimuReportExtData.setDataValue("[]");
            }

            // 保存报表组
            jimuReportExtDataService.save(jimuReportExtData);

            // 保存成功后不返回id
            return Result.OK(JimuI18nUtils.get("jm.api.saveSuccess", "保存成功"), (String) null);
        } catch (Exception e) {
            // Failures are logged, and their message is returned inside the localized save-failed
            // text.
            log.error("保存报表组失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.groupSaveFail", "保存报表组失败：{0}", e.getMessage()));
        }
    }
    
    /**
     * 删除报表组
     */
    @DeleteMapping("/delete")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:reportGroup:delete")
    public Result<?> deleteGroup(@RequestParam("id") String id) {
        try {
            // An exception from the delete is caught and returned with its message. On success the
            // localized text is returned with null data.
            jimuReportExtDataService.deleteById(id);
            return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess2", "删除成功"), (String) null);
        } catch (Exception e) {
            log.error("删除报表组失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.groupDeleteFail", "删除报表组失败：{0}", e.getMessage()));
        }
    }
}
