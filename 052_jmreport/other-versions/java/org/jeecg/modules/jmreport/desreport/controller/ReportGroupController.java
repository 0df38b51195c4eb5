/*
 * Serves REST endpoints that list, fetch, save and delete report groups, which are stored as
 * extension-data records tagged with the business type report_group. Each group keeps its member
 * reports in dataValue as a JSON array whose elements may carry a reportId. The list endpoint
 * resolves those ids to report names through the report service and joins them for display. The
 * detail endpoint flattens the same ids into a comma-separated string, and save writes the tag
 * plus an empty-array default so both readers find a parsable array. Every endpoint catches its
 * failures and returns an error Result instead of throwing.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportExtDataService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 报表组设置接口
 */
@RestController("jimuReportGroupController")
@RequestMapping("/jmreport/group")
public class ReportGroupController {

    /**
     * Receives per-record parse warnings and the whole-request errors of every endpoint below.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportGroupController.class);

    /**
     * Holds the group records themselves and is used for all paging, reads, writes and deletes.
     */
    @Autowired
    private IJimuReportExtDataService jimuReportExtDataService;
    
    /**
     * Used only by queryGroupPage, to turn stored report ids into display names.
     */
    @Autowired
    private IJimuReportService jimuReportService;

    /**
     * 查询报表组列表
     *
     * @param pageNo 页码
     * @param pageSize 每页条数
     * @param name 报表组名称（可选，模糊查询）
     */
    @GetMapping("/query")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> queryGroupPage(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "name", required = false) String name) {
        try {
            // Setting bizType on the filter restricts the page to group records, so other kinds of
            // extension data never appear in the list.
            JimuReportExtData queryParam = new JimuReportExtData();
            queryParam.setBizType("report_group");
            // A null or empty name leaves the name filter unset; otherwise it is wrapped for a
            // LIKE match, so "sales" becomes "%sales%".
            if (OkConvertUtils.isNotEmpty(name)) {
                // 使用like模糊查询
                queryParam.setName("%" + name + "%");
            }

            // Records come back as untyped Objects and are cast below; reportNames is filled in
            // place on them before the page is returned.
            JmPage page = jimuReportExtDataService.pageList(queryParam, pageNo, pageSize);
            
            // 处理报表组数据，显示包含的报表名称
            if (page.getRecords() != null) {
                for (Object obj : page.getRecords()) {
                    // If a record is not a JimuReportExtData, the cast throws and the outer catch
                    // turns the whole page into an error Result.
                    JimuReportExtData extData = (JimuReportExtData) obj;
                    if (OkConvertUtils.isNotEmpty(extData.getDataValue())) {
                        // The inner try limits a malformed dataValue to a warning: that record
                        // keeps reportNames unset while the remaining records are still processed.
                        try {
                            JSONArray reportDataArray = JSONArray.parseArray(extData.getDataValue());
                            List<String> nameList = new ArrayList<>();
                            
                            for (int i = 0; i < reportDataArray.size(); i++) {
                                JSONObject reportData = reportDataArray.getJSONObject(i);
                                // Null elements and elements without a reportId key are skipped,
                                // so they contribute nothing to the joined names.
                                if (reportData != null && reportData.containsKey("reportId")) {
                                    String reportId = reportData.getString("reportId");
                                    // One report lookup is made per member id, so the cost grows
                                    // with the number of members on the page.
                                    JimuReport report = jimuReportService.getById(reportId);
                                    if (report != null) {
                                        StringBuilder displayName = new StringBuilder(report.getName());
                                        nameList.add(displayName.toString());
                                    } else {
                                        // A missing report falls back to its raw id, so a dangling
                                        // member stays visible in the list.
                                        nameList.add(reportId);
                                    }
                                }
                            }
                            // For [{"reportId":"a"},{"reportId":"b"}] where report a is named
                            // "Sales" and b is missing, this gives "Sales / b"; an empty array
                            // gives "".
                            extData.setReportNames(String.join(" / ", nameList));
                        } catch (Exception e) {
                            logger.warn("解析报表组数据失败，id: " + extData.getId(), e);
                        }
                    }
                }
            }
            
            // The message is empty and the page, with reportNames filled, is the payload.
            return Result.OK("", page);
        } catch (Exception e) {
            logger.error("查询报表组列表失败", e);
            return Result.error("查询报表组列表失败：" + e.getMessage());
        }
    }

    /**
     * 根据ID查询报表组详情
     *
     * @param id 报表组ID
     */
    @GetMapping("/get")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> getGroup(@RequestParam("id") String id) {
        try {
            JimuReportExtData extData = jimuReportExtDataService.getById(id);
            // An unknown id yields an error Result rather than a success with a null payload.
            if (extData == null) {
                return Result.error("报表组不存在");
            }
            // 解析 dataValue，提取 reportId
            if (OkConvertUtils.isNotEmpty(extData.getDataValue())) {
                // A parse failure is only logged, and the record is still returned with reportIds
                // unset.
                try {
                    JSONArray reportDataArray = JSONArray.parseArray(extData.getDataValue());
                    List<String> reportIds = new ArrayList<>();
                    for (int i = 0; i < reportDataArray.size(); i++) {
                        JSONObject reportData = reportDataArray.getJSONObject(i);
                        if (reportData != null && reportData.containsKey("reportId")) {
                            reportIds.add(reportData.getString("reportId"));
                        }
                    }
                    // For [{"reportId":"a"},{"x":1},{"reportId":"b"}] this sets "a,b"; elements
                    // without reportId are dropped.
                    extData.setReportIds(String.join(",", reportIds));
                } catch (Exception e) {
                    logger.warn("解析报表组数据失败，id: " + id, e);
                }
            }
            return Result.OK("", extData);
        } catch (Exception e) {
            logger.error("查询报表组详情失败", e);
            return Result.error("查询报表组详情失败：" + e.getMessage());
        }
    }

    /**
     * 保存报表组
     *
     * @param jimuReportExtData 报表组实体
     */
    @PostMapping("/save")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> saveGroup(@RequestBody JimuReportExtData jimuReportExtData) {
        try {
            // 设置业务类型为 report_group
            jimuReportExtData.setBizType("report_group");
            
            // dataValue 为空时默认为空数组
            if (OkConvertUtils.isEmpty(jimuReportExtData.getDataValue())) {
                // A null or empty dataValue becomes "[]", which the readers parse as a group with
                // no members and an empty name string.
                jimuReportExtData.setDataValue("[]");
            }
            
            // The entity is persisted as received, apart from the two values set above.
            jimuReportExtDataService.save(jimuReportExtData);
            return Result.OK("保存成功", null);
        } catch (Exception e) {
            logger.error("保存报表组失败", e);
            return Result.error("保存报表组失败：" + e.getMessage());
        }
    }

    /**
     * 删除报表组
     *
     * @param id 报表组ID
     */
    @DeleteMapping("/delete")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<?> deleteGroup(@RequestParam("id") String id) {
        try {
            jimuReportExtDataService.deleteById(id);
            // Success is reported whenever deleteById returns without throwing.
            return Result.OK("删除成功", null);
        } catch (Exception e) {
            logger.error("删除报表组失败", e);
            return Result.error("删除报表组失败：" + e.getMessage());
        }
    }
}
