/*
 * These REST endpoints under /jimu/chat2bi/table-meta read, edit, enable or disable, delete and
 * resync table metadata records, and each one hands its work to the table-meta service. When the
 * SaaS context reports tenant isolation, list, page, searchPickable and syncTables refuse a
 * missing, blank or "default" data source before calling the service. queryById, edit, delete,
 * setEnabled and syncColumns make no such check. The write endpoints require either the chat2bi or
 * the admin role, and they read loose JSON maps through str. syncTables answers with a
 * server-sent-event stream instead of a Result.
 */
package org.jeecg.modules.chat2bi.meta.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.chat2bi.meta.service.IChat2biTableMetaService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 表元数据管理接口
 */
@Slf4j
@RestController("chat2biTableMetaController")
@RequestMapping("/jimu/chat2bi/table-meta")
public class Chat2biTableMetaController {

    @Autowired
    private IChat2biTableMetaService tableMetaService;

    /**
     * Its isEnabled() decides whether requests aimed at the default data source are refused.
     */
    @Autowired
    private Chat2biSaasContext saasContext;

    /**
     * Shared refusal text for list, page and searchPickable; syncTables sends its own message.
     */
    private static final String SAAS_DATASOURCE_REQUIRED = "租户隔离模式下必须指定数据源，不允许访问默认库";

    /**
     * 判断数据源是否为'默认库'（空/null/default 都视为默认）
     */
    private boolean isDefaultSource(String dbSourceId) {
        // The null test comes first so trim() never sees null, and trimming makes "  default " and
        // "   " count as the default source too.
        return dbSourceId == null || dbSourceId.trim().isEmpty() || "default".equals(dbSourceId.trim());
    }

    /**
     * 按数据源查询表清单（可按表名、启用状态过滤）
     */
    @GetMapping("/list")
    public Result<List<Chat2biTableMeta>> list(@RequestParam(required = false) String dbSourceId,
                                               @RequestParam(required = false) String tableName,
                                               @RequestParam(required = false) Integer onlyEnabled) {
        // The guard runs before the service call, so a refused request queries nothing.
        if (saasContext.isEnabled() && isDefaultSource(dbSourceId)) {
            return Result.error(SAAS_DATASOURCE_REQUIRED);
        }
        List<Chat2biTableMeta> out = tableMetaService.listBySourceFiltered(dbSourceId, tableName, onlyEnabled);
        return Result.OK(out);
    }

    /**
     * 表元数据分页查询
     */
    @GetMapping("/page")
    public Result<MiniDaoPage<Chat2biTableMeta>> page(@RequestParam(required = false) String dbSourceId,
                                                      @RequestParam(required = false) String tableName,
                                                      @RequestParam(required = false) Integer onlyEnabled,
                                                      @RequestParam(defaultValue = "1") int pageNo,
                                                      @RequestParam(defaultValue = "30") int pageSize) {
        if (saasContext.isEnabled() && isDefaultSource(dbSourceId)) {
            return Result.error(SAAS_DATASOURCE_REQUIRED);
        }
        // pageNo and pageSize are passed on as given, 1 and 30 when absent, with no range check
        // here.
        return Result.OK(tableMetaService.pageList(dbSourceId, tableName, onlyEnabled, pageNo, pageSize));
    }

    /**
     * 查询可选的表清单（按表名过滤，默认最多 20 条）
     * 租户隔离模式下 dbSourceId 不能为空/不能为默认库
     */
    @GetMapping("/searchPickable")
    public Result<List<Chat2biTableMeta>> searchPickable(@RequestParam(required = false) String dbSourceId,
                                                         @RequestParam(required = false) String tableName,
                                                         @RequestParam(required = false, defaultValue = "20") Integer limit) {
        // 租户隔离模式 + 默认库 → 拒绝
        if (saasContext.isEnabled() && isDefaultSource(dbSourceId)) {
            return Result.error(SAAS_DATASOURCE_REQUIRED);
        }
        // defaultValue already supplies 20 for a missing or empty parameter; the null check keeps
        // 20 when the method is called directly with null.
        return Result.OK(tableMetaService.searchPickable(dbSourceId, tableName, limit == null ? 20 : limit));
    }

    /**
     * 根据 id 查询表元数据
     */
    @GetMapping("/queryById")
    public Result<Chat2biTableMeta> queryById(@RequestParam String id) {
        // No tenant or data-source check applies here, and a null from the service becomes an
        // error Result.
        Chat2biTableMeta m = tableMetaService.getById(id);
        return m == null ? Result.error("未找到对应数据") : Result.OK(m);
    }

    /**
     * 编辑
     */
    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biTableMeta meta, HttpServletRequest request) {
        // The id must be present because the update matches rows by id alone; a blank id could
        // never match.
        if (meta.getId() == null || meta.getId().trim().isEmpty()) {
            return Result.error("id 不能为空");
        }
        // n is the affected-row count from the update, so 0 means no row had this id.
        int n = tableMetaService.edit(meta);
        return n > 0 ? Result.OK("编辑成功", "") : Result.error("编辑失败，记录不存在");
    }

    /**
     * 删除
     */
    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (id == null || id.trim().isEmpty()) {
            return Result.error("id 不能为空");
        }
        // The delete count is not checked, so an unknown id still reports success.
        tableMetaService.removeById(id);
        return Result.OK("删除成功", "");
    }

    /**
     * 启用/禁用（body: ids + isEnabled）
     */
    @PostMapping("/setEnabled")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> setEnabled(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // The ids value is forwarded to the service as a single string.
        String ids = str(params, "ids");
        Object en = params == null ? null : params.get("isEnabled");
        if (ids == null || ids.trim().isEmpty() || en == null) {
            return Result.error("ids 和 isEnabled 不能为空");
        }
        // The value goes through its string form: JSON 1 or "1" becomes 1, but true or 1.5 throws
        // NumberFormatException, which is not caught here.
        tableMetaService.setEnabled(ids, Integer.valueOf(String.valueOf(en)));
        return Result.OK("操作成功", "");
    }

    /**
     * 单数据源同步表（SSE）
     * body: { dbSourceId }
     */
    @PostMapping(value = "/syncTables", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Object syncTables(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String dbSourceId = str(params, "dbSourceId");
        // 租户隔离模式 + 空/null/"default" → 拒绝
        if (saasContext.isEnabled() && (dbSourceId == null || dbSourceId.trim().isEmpty() || "default".equals(dbSourceId))) {
            // A timeout of 0 means no timeout. Sending the refusal as one JSON event and then
            // completing lets stream clients receive it the same way as sync output.
            SseEmitter emitter = new SseEmitter(0L);
            try {
                Result errorResult = Result.error("租户隔离模式下不允许同步应用默认库，请先配置数据源");
                emitter.send(SseEmitter.event().data(errorResult, MediaType.APPLICATION_JSON));
                emitter.complete();
            } catch (Exception e) {
                // If sending fails, the stream is closed with that exception instead of being left
                // open.
                emitter.completeWithError(e);
            }
            return emitter;
        }
        // The service creates and feeds the emitter for a real sync.
        return tableMetaService.syncTablesSse(dbSourceId);
    }

    /**
     * 按表同步字段
     */
    @PostMapping("/syncColumns")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> syncColumns(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (id == null || id.trim().isEmpty()) {
            return Result.error("id 不能为空");
        }
        // Failures are logged with the stack trace and returned as an error Result carrying the
        // exception message, rather than propagating.
        try {
            tableMetaService.syncColumns(id);
            return Result.OK("同步成功", "");
        } catch (Exception e) {
            log.error("同步字段失败", e);
            return Result.error("同步失败：" + e.getMessage());
        }
    }

    /**
     * Any value becomes its string form, so 123 becomes "123". A null map or an absent key yields
     * null, which callers treat as missing.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
