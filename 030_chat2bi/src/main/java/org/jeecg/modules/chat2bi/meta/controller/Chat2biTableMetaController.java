/*
 * REST endpoints under /jimu/chat2bi/table-meta that manage stored table metadata rows: list,
 * page, search, read, edit, delete, toggle enabled state, and sync tables and columns. Each
 * handler requires role chat2bi or admin and runs an access check before calling
 * IChat2biTableMetaService. Handlers keyed by source reject the default source in SaaS mode and
 * then ask DatasourceGuard. Handlers keyed by row id go through metaDenied, which loads the row to
 * find its source. A non-null string from any check becomes the error message; table sync streams
 * over SSE, so its rejections are sent as a one-event stream.
 */
package org.jeecg.modules.chat2bi.meta.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceGuard;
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
 * 元数据表管理：同步表/列
 */
@Slf4j
@RestController("chat2biTableMetaController")
@RequestMapping("/jimu/chat2bi/table-meta")
public class Chat2biTableMetaController {

    @Autowired
    private IChat2biTableMetaService tableMetaService;

    @Autowired
    private Chat2biSaasContext saasContext;

    @Autowired
    private DatasourceGuard dsGuard;

    /**
     * Shared rejection message used whenever SaaS isolation is on and the target source counts as
     * the default one.
     */
    private static final String SAAS_DATASOURCE_REQUIRED =
            "租户隔离模式下必须指定数据源，不允许访问默认库";

    /**
     * 校验：dbSourceId 对应数据源是否对当前用户可见 —— 直接委托 {@link DatasourceGuard}。
     */
    private String sourceDenied(String dbSourceId, HttpServletRequest request) {
        // A null return means access is allowed and any non-null string is the denial text; the
        // second argument is always null here.
        return dsGuard.validateAccess(dbSourceId, null, request);
    }

    /** 校验：meta 表行对应数据源是否可访问；SaaS 模式拒绝"默认数据源"（dbSourceId 为空/default）。 */
    private String metaDenied(String metaId, HttpServletRequest request) {
        // A blank or missing id passes this check, so callers that need an id must reject blanks
        // themselves.
        if (metaId == null || metaId.trim().isEmpty()) return null;
        Chat2biTableMeta m = tableMetaService.getById(metaId.trim());
        // An unknown id is not denied here, which lets queryById report "not found" and edit
        // report its own failure.
        if (m == null) return null;
        // The default-source rule is applied to the source stored on the row, not to anything sent
        // in the request.
        if (saasContext.isEnabled() && isDefaultSource(m.getDbSourceId())) {
            return SAAS_DATASOURCE_REQUIRED;
        }
        return sourceDenied(m.getDbSourceId(), request);
    }

    /**
     * Null, blank, or "default" after trimming all count as the default source; for example "
     * default " matches.
     */
    private boolean isDefaultSource(String dbSourceId) {
        return dbSourceId == null || dbSourceId.trim().isEmpty()
                || "default".equals(dbSourceId.trim());
    }

    /** 查询列表：按源、表名子串、状态 */
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/list")
    public Result<List<Chat2biTableMeta>> list(@RequestParam(required = false) String dbSourceId,
                                               @RequestParam(required = false) String tableName,
                                               @RequestParam(required = false) Integer onlyEnabled,
                                               HttpServletRequest request) {
        // The SaaS check runs before DatasourceGuard, so when both would deny, the SaaS message is
        // the one returned.
        if (saasContext.isEnabled() && isDefaultSource(dbSourceId)) {
            return Result.error(SAAS_DATASOURCE_REQUIRED);
        }
        String denied = sourceDenied(dbSourceId, request);
        if (denied != null) return Result.error(denied);
        List<Chat2biTableMeta> out = tableMetaService.listBySourceFiltered(dbSourceId, tableName, onlyEnabled);
        return Result.OK(out);
    }

    /** 分页查询 */
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/page")
    public Result<MiniDaoPage<Chat2biTableMeta>> page(@RequestParam(required = false) String dbSourceId,
                                                      @RequestParam(required = false) String tableName,
                                                      @RequestParam(required = false) Integer onlyEnabled,
                                                      @RequestParam(defaultValue = "1") int pageNo,
                                                      @RequestParam(defaultValue = "30") int pageSize,
                                                      HttpServletRequest request) {
        if (saasContext.isEnabled() && isDefaultSource(dbSourceId)) {
            return Result.error(SAAS_DATASOURCE_REQUIRED);
        }
        String denied = sourceDenied(dbSourceId, request);
        if (denied != null) return Result.error(denied);
        MiniDaoPage<Chat2biTableMeta> page = tableMetaService.pageList(dbSourceId, tableName, onlyEnabled, pageNo, pageSize);
        return Result.OK(page);
    }

    /** 可选表搜索：返回条数最多 100 */
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/searchPickable")
    public Result<List<Chat2biTableMeta>> searchPickable(@RequestParam(required = false) String dbSourceId,
                                                         @RequestParam(required = false) String tableName,
                                                         @RequestParam(required = false, defaultValue = "20") Integer limit,
                                                         HttpServletRequest request) {
        if (saasContext.isEnabled() && isDefaultSource(dbSourceId)) {
            return Result.error(SAAS_DATASOURCE_REQUIRED);
        }
        String denied = sourceDenied(dbSourceId, request);
        if (denied != null) return Result.error(denied);
        // Caps the row count: null gives 20, 500 gives 100, 50 stays 50; there is no lower bound,
        // so 0 or negatives pass through.
        int rows = limit == null ? 20 : Math.min(limit.intValue(), 100);
        return Result.OK(tableMetaService.searchPickable(dbSourceId, tableName, rows));
    }

    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/queryById")
    public Result<Chat2biTableMeta> queryById(@RequestParam String id, HttpServletRequest request) {
        String denied = metaDenied(id, request);
        if (denied != null) return Result.error(denied);
        // Looks the row up again by the id as given, while metaDenied looked it up by the trimmed
        // id.
        Chat2biTableMeta m = tableMetaService.getById(id);
        return m == null ? Result.error("未找到对应数据") : Result.OK(m);
    }

    @PostMapping("/edit")
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biTableMeta meta, HttpServletRequest request) {
        // The id is required up front because metaDenied lets blank ids through.
        if (meta.getId() == null || meta.getId().trim().isEmpty()) {
            return Result.error("id 不能为空");
        }
        String denied = metaDenied(meta.getId(), request);
        if (denied != null) return Result.error(denied);
        // The service returns the affected row count, so 0 means no row matched the id.
        int n = tableMetaService.edit(meta);
        return n > 0 ? Result.OK("编辑成功", "") : Result.error("编辑失败，记录不存在");
    }

    @PostMapping("/delete")
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (id == null || id.trim().isEmpty()) {
            return Result.error("id 不能为空");
        }
        String denied = metaDenied(id, request);
        if (denied != null) return Result.error(denied);
        tableMetaService.removeById(id);
        return Result.OK("删除成功", "");
    }

    @PostMapping("/setEnabled")
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> setEnabled(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String ids = str(params, "ids");
        Object en = params == null ? null : params.get("isEnabled");
        if (ids == null || ids.trim().isEmpty() || en == null) {
            return Result.error("ids 和 isEnabled 不能为空");
        }
        // Every comma-separated id is checked before any update, so one denied id rejects the
        // whole batch and nothing changes; metaDenied trims each piece.
        for (String one : ids.split(",")) {
            String denied = metaDenied(one, request);
            if (denied != null) return Result.error(denied);
        }
        // isEnabled goes through its string form, so both 1 and "1" give 1, while a non-numeric
        // value throws NumberFormatException.
        tableMetaService.setEnabled(ids, Integer.valueOf(String.valueOf(en)));
        return Result.OK("操作成功", "");
    }

    @PostMapping(value = "/syncTables", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    public Object syncTables(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String dbSourceId = str(params, "dbSourceId");
        // SaaS 模式下不允许同步应用数据库（dbSourceId 为空或 default）
        if (saasContext.isEnabled() && (dbSourceId == null || dbSourceId.trim().isEmpty()
                || "default".equals(dbSourceId))) {
            return errorEmitter("租户隔离模式下不允许同步应用默认库，请先配置数据源");
        }
        String denied = sourceDenied(dbSourceId, request);
        if (denied != null) return errorEmitter(denied);
        return tableMetaService.syncTablesSse(dbSourceId);
    }

    /**
     * A timeout of 0 means no timeout. The stream sends one JSON Result error event and then
     * completes, so SSE clients get the same error shape as other endpoints; if sending fails, the
     * stream completes with that exception.
     */
    private static SseEmitter errorEmitter(String message) {
        SseEmitter emitter = new SseEmitter(0L);
        try {
            Result<?> errorResult = Result.error(message);
            emitter.send(SseEmitter.event().data(errorResult, MediaType.APPLICATION_JSON));
            emitter.complete();
        } catch (Exception e) {
            emitter.completeWithError(e);
        }
        return emitter;
    }

    @PostMapping("/syncColumns")
    @RequiresRoles(value= {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> syncColumns(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (id == null || id.trim().isEmpty()) {
            return Result.error("id 不能为空");
        }
        String denied = metaDenied(id, request);
        if (denied != null) return Result.error(denied);
        try {
            // Exceptions from column sync are caught and their message is returned as the error
            // text; the other handlers let service exceptions propagate.
            tableMetaService.syncColumns(id);
            return Result.OK("同步成功", "");
        } catch (Exception e) {
            log.error("同步字段失败", e);
            return Result.error("同步失败：" + e.getMessage());
        }
    }

    /**
     * Converts the value with String.valueOf, so numbers become strings; a null map or a missing
     * key gives null.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
