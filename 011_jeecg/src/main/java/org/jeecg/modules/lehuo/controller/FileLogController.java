/*
 * Serves the REST endpoints that read and prune file-operation log rows and report on the file
 * monitor. The list handler builds a query wrapper from optional filters and pages it through the
 * log service. The two statistics handlers return the results of custom mapper queries unchanged,
 * and the monitor-status handler returns the engine's status map. The clear handler deletes rows
 * older than a date cutoff. No state is shared between requests; each handler works only through
 * the injected beans.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.entity.CbaFileLog;
import org.jeecg.modules.lehuo.files.engine.WatchServiceMonitorEngine;
import org.jeecg.modules.lehuo.mapper.CbaFileLogMapper;
import org.jeecg.modules.lehuo.service.ICbaFileLogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件操作日志Controller
 */
@RestController
@RequestMapping("/lehuo/file/log")
@Api(tags = "文件操作日志")
public class FileLogController {

    private static final Logger log = LoggerFactory.getLogger(FileLogController.class);

    @Autowired
    private ICbaFileLogService cbaFileLogService;

    /**
     * The mapper is injected alongside the service because the statistics come from its own query
     * methods, not from the generic service calls.
     */
    @Autowired
    private CbaFileLogMapper cbaFileLogMapper;

    /**
     * Despite the field name, this holds the watch-service monitor engine, and only
     * getMonitorStatus reads it.
     */
    @Autowired
    private WatchServiceMonitorEngine fileMonitorService;

    /**
     * 获取文件操作日志列表（分页）
     */
    @GetMapping("/list")
    @ApiOperation("获取文件操作日志列表")
    public Result<IPage<CbaFileLog>> list(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "20") Integer pageSize,
            @RequestParam(name = "operationType", required = false) String operationType,
            @RequestParam(name = "startTime", required = false) String startTime,
            @RequestParam(name = "endTime", required = false) String endTime,
            @RequestParam(name = "fileName", required = false) String fileName) {

        // MyBatis-Plus pages are 1-based; pageNo and pageSize are passed through without range
        // checks.
        Page<CbaFileLog> page = new Page<>(pageNo, pageSize);
        QueryWrapper<CbaFileLog> queryWrapper = new QueryWrapper<>();

        // 排序
        queryWrapper.orderByDesc("create_time");

        // 操作类型过滤
        if (operationType != null && !operationType.isEmpty()) {
            // Exact match, so the value must be one of the codes such as those listed by
            // getOperationTypes, for example "MOVE".
            queryWrapper.eq("operation_type", operationType);
        }

        // 文件名过滤
        if (fileName != null && !fileName.isEmpty()) {
            // like wraps the value in % on both sides, so "report" matches any file name
            // containing it.
            queryWrapper.like("file_name", fileName);
        }

        // 时间范围过滤
        // (the bounds are bound as timestamps, not text: SQLite, the desktop's database, holds the
        // times as numbers and compares no text with them)
        if (startTime != null && !startTime.isEmpty()) {
            // startTime must be a bare day in yyyy-mm-dd form, which becomes that day at 00:00:00.
            // Any other shape makes Timestamp.valueOf throw IllegalArgumentException.
            queryWrapper.ge("create_time", Timestamp.valueOf(startTime + " 00:00:00"));
        }
        if (endTime != null && !endTime.isEmpty()) {
            // The upper bound is the last whole second of endTime's day and is inclusive (le), so
            // the same day given as both bounds selects that whole day.
            queryWrapper.le("create_time", Timestamp.valueOf(endTime + " 23:59:59"));
        }

        // 禁用count查询优化
        page.setOptimizeCountSql(false);

        // The returned page carries the matching records for the requested page together with the
        // total count.
        IPage<CbaFileLog> pageList = cbaFileLogService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 获取操作类型列表
     */
    @GetMapping("/operation-types")
    @ApiOperation("获取操作类型列表")
    public Result<List<Map<String, String>>> getOperationTypes() {
        // A fixed, ordered list of value/label pairs; each value is a code the list endpoint's
        // operationType filter accepts.
        List<Map<String, String>> types = new ArrayList<>();

        Map<String, String> create = new HashMap<>();
        create.put("value", "CREATE");
        create.put("label", "新增");
        types.add(create);

        Map<String, String> modify = new HashMap<>();
        modify.put("value", "MODIFY");
        modify.put("label", "修改");
        types.add(modify);

        Map<String, String> delete = new HashMap<>();
        delete.put("value", "DELETE");
        delete.put("label", "删除");
        types.add(delete);

        Map<String, String> move = new HashMap<>();
        move.put("value", "MOVE");
        move.put("label", "移动");
        types.add(move);

        Map<String, String> rename = new HashMap<>();
        rename.put("value", "RENAME");
        rename.put("label", "重命名");
        types.add(rename);

        return Result.OK(types);
    }

    /**
     * 获取操作统计
     */
    @GetMapping("/stats")
    @ApiOperation("获取操作统计")
    public Result<List<Map<String, Object>>> getStats(@RequestParam(name = "days", defaultValue = "7") Integer days) {
        // days defaults to 7 and is handed to the mapper unchanged; how it bounds the query is
        // decided by the mapper's SQL.
        List<Map<String, Object>> stats = cbaFileLogMapper.getOperationStats(days);
        return Result.OK(stats);
    }

    /**
     * 获取今日统计
     */
    @GetMapping("/today-stats")
    @ApiOperation("获取今日统计")
    public Result<Map<String, Object>> getTodayStats() {
        Map<String, Object> stats = cbaFileLogMapper.getTodayStats();
        return Result.OK(stats);
    }

    /**
     * 获取监控服务状态
     */
    @GetMapping("/monitor-status")
    @ApiOperation("获取监控服务状态")
    public Result<Map<String, Object>> getMonitorStatus() {
        // The engine's status map is returned as-is inside the Result wrapper.
        Map<String, Object> status = fileMonitorService.getStatus();
        return Result.OK(status);
    }

    /**
     * 清空日志
     */
    @DeleteMapping("/clear")
    @ApiOperation("清空日志")
    public Result<String> clearLogs(@RequestParam(name = "days", defaultValue = "30") Integer days) {
        // 删除早于该日期的日志
        LocalDate cutoffDate = LocalDate.now().minusDays(days);

        QueryWrapper<CbaFileLog> wrapper = new QueryWrapper<>();
        // cutoffDate has no time part, so rows before midnight at the start of that day are
        // deleted. For example, days=30 keeps today and the 30 days before it, and days=0 removes
        // everything older than today.
        // (bound as a date, not text, for the same reason as the list's time range)
        wrapper.lt("create_time", java.sql.Date.valueOf(cutoffDate));

        // MyBatis-Plus remove returns true only when at least one row was deleted, so a call with
        // nothing old enough to delete reports 失败.
        boolean removed = cbaFileLogService.remove(wrapper);
        // The message echoes days, so a client sees which cutoff was applied along with the
        // success flag.
        return Result.OK("已清空" + days + "天前的日志，共" + (removed ? "成功" : "失败"));
    }
}
