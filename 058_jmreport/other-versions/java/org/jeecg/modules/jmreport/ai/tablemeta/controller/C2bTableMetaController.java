/*
 * Exposes HTTP endpoints to list, synchronise, edit, and enable or disable stored table-metadata
 * records. Every endpoint requires any one of the same three roles plus one permission code, and
 * every POST endpoint also carries the signature annotation. Handlers read loosely typed JSON
 * bodies through getParam, do light validation, and delegate all persistence and synchronisation
 * to the injected service. Each handler wraps its outcome in Result. On sync and save, exceptions
 * are caught, logged and turned into localised error messages rather than propagated. The
 * column-list read returns only the name fields parsed from the stored columnsJson.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.ai.tablemeta.entity.C2bTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Chat2BI 表元数据管理 —— 提供「同步 / 注释编辑 / 字段编辑 / 关联关系编辑 / 启用/禁用 / 单条新增/编辑」接口。
 * <p>权限统一使用编码 {@code jmreport:ai:tableMeta}。</p>
 */
@RestController("c2bTableMetaController")
@RequestMapping("/jmreport/ai/tableMeta")
@Slf4j
public class C2bTableMetaController {

    /**
     * The single collaborator. Each endpoint hands its work to it, so this class holds no state of
     * its own.
     */
    @Autowired
    private IC2bTableMetaService service;

    /** 分页查询，按 dbSourceType/dbSourceId/tableName 过滤 */
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @GetMapping(value = "/page")
    public Result<MiniDaoPage<C2bTableMeta>> listTableMetas(@RequestParam(required = false) String dbSourceType,
                                                            @RequestParam(required = false) String dbSourceId,
                                                            @RequestParam(required = false) String tableName,
                                                            @RequestParam(defaultValue = "1") int pageNo,
                                                            @RequestParam(defaultValue = "20") int pageSize) {
        // Filters omitted from the request arrive as null and are placed on the probe object
        // unchanged. The setters return the entity, which allows the one-line chain. pageNo and
        // pageSize default to 1 and 20.
        C2bTableMeta query = new C2bTableMeta().setDbSourceType(dbSourceType).setDbSourceId(dbSourceId).setTableName(tableName);
        return Result.OK(service.pageList(query, pageNo, pageSize));
    }

    /* 触发同步：按 dbSourceType / dbSourceId 同步表元数据 */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/sync")
    public Result<?> sync(@RequestBody Map<String, Object> params) {
        // getParam maps a missing key to null and any other value to its String.valueOf form, so a
        // JSON number 5 becomes "5". Neither value is checked here before it reaches the service.
        String type = getParam(params, "dbSourceType");
        String id = getParam(params, "dbSourceId");
        // Any exception from the service, checked or not, is logged with its stack trace and
        // returned as an error Result. The message puts the exception text into the localised
        // sync-failed template, so the HTTP call itself still completes normally.
        try {
            String summary = service.syncFromSource(type, id);
            return Result.OK(summary);
        } catch (Exception e) {
            log.error("chat2bi_table_meta 同步失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.syncFail", "同步失败: {0}", e.getMessage()));
        }
    }

    /* 仅同步单张表：按 dbSourceType / dbSourceId / tableName 定位 */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/syncOne")
    public Result<?> syncOne(@RequestBody Map<String, Object> params) {
        String type = getParam(params, "dbSourceType");
        String id = getParam(params, "dbSourceId");
        // tableName is not checked for emptiness here, and a missing key reaches syncOneTable as
        // null.
        String tableName = getParam(params, "tableName");
        try {
            String summary = service.syncOneTable(type, id, tableName);
            return Result.OK(summary);
        } catch (Exception e) {
            log.error("chat2bi_table_meta 单表同步失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.syncFail", "同步失败: {0}", e.getMessage()));
        }
    }

    /* 仅修改 tableComment */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/comment")
    public Result<?> updateComment(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        // Only id is mandatory. A missing tableComment is passed on as null.
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        String comment = getParam(params, "tableComment");
        // Success depends on the affected-row count. Zero, for example when no row has that id,
        // yields the localised update-failed error. Any positive count yields success with an
        // empty data payload.
        int n = service.updateComment(id, comment);
        return n > 0 ? Result.OK(JimuI18nUtils.get("jm.api.updateSuccess", "更新成功"), "")
                : Result.error(JimuI18nUtils.get("jm.api.updateFail", "更新失败"));
    }

    /* 字段编辑：整体覆写 columns_json */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/columns")
    public Result<?> updateColumns(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        // The JSON text is forwarded as-is and is not parsed or validated in this method. The
        // stored value replaces the whole column list, not individual entries.
        String columnsJson = getParam(params, "columnsJson");
        int n = service.updateColumns(id, columnsJson);
        return n > 0 ? Result.OK(JimuI18nUtils.get("jm.api.updateSuccess", "更新成功"), "")
                : Result.error(JimuI18nUtils.get("jm.api.updateFail", "更新失败"));
    }

    /* 关联关系编辑：整体覆写 relations_json */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/relations")
    public Result<?> updateRelations(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        // The text is forwarded unparsed, like columnsJson above, and replaces the whole relation
        // list.
        String relationsJson = getParam(params, "relationsJson");
        int n = service.updateRelations(id, relationsJson);
        return n > 0 ? Result.OK(JimuI18nUtils.get("jm.api.updateSuccess", "更新成功"), "")
                : Result.error(JimuI18nUtils.get("jm.api.updateFail", "更新失败"));
    }

    /* 启用/禁用：批量接口，body 形如 {ids:[1,2,3], isEnabled:0/1} */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/enabled")
    @SuppressWarnings("unchecked")
    public Result<?> updateEnabled(@RequestBody Map<String, Object> params) {
        // A null body is tolerated, and both values then count as absent.
        Object idsObj = params == null ? null : params.get("ids");
        Object enabledObj = params == null ? null : params.get("isEnabled");
        // ids must be a non-empty JSON array. A missing key, a string, or an empty array all fall
        // through to the ids-empty error at the bottom.
        if (idsObj instanceof List && !((List<?>) idsObj).isEmpty()) {
            if (enabledObj == null) {
                return Result.error("isEnabled 不能为空");
            }
            Integer isEnabled;
            try {
                // Going through String.valueOf accepts both the number 1 and the string "1".
                // Values such as true or 1.0 throw NumberFormatException and receive the same
                // message as an out-of-range number.
                isEnabled = Integer.valueOf(String.valueOf(enabledObj));
            } catch (NumberFormatException e) {
                return Result.error("isEnabled 必须是 0 或 1");
            }
            if (isEnabled != 0 && isEnabled != 1) {
                return Result.error("isEnabled 必须是 0 或 1");
            }
            // Entries are normalised to trimmed strings, and null or blank ones are dropped. For
            // example, [1, " 2 ", null, ""] becomes ["1", "2"]. Duplicates are kept. If every
            // entry is blank, an empty list still goes to the service.
            List<String> ids = new ArrayList<>();
            for (Object o : (List<Object>) idsObj) {
                if (o != null) {
                    String s = String.valueOf(o).trim();
                    if (!s.isEmpty()) {
                        ids.add(s);
                    }
                }
            }
            int n = service.updateEnabledBatch(ids, isEnabled);
            // The reported count is whatever the service returns, so it can be smaller than the
            // number of ids sent.
            return Result.OK(JimuI18nUtils.getAndReplace("jm.api.updatedCount", "已更新 {0} 条", n), "");
        }
        return Result.error("ids 不能为空");
    }

    /* 单条新增 / 编辑：前端表单传完整 C2bTableMeta */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping(value = "/saveOrUpdate")
    public Result<?> saveTableMeta(@RequestBody C2bTableMeta meta) {
        // IllegalArgumentException is caught first, so its message reaches the client verbatim and
        // unlogged. Every other exception is logged and wrapped in the generic save-failed
        // template. On success the saved entity returned by the service is sent back.
        try {
            C2bTableMeta saved = service.saveOrUpdate(meta);
            return Result.OK(JimuI18nUtils.get("jm.api.saveSuccess", "保存成功"), saved);
        } catch (IllegalArgumentException e) {
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("chat2bi_table_meta saveOrUpdate 失败", e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.saveFailMsg", "保存失败: {0}", e.getMessage()));
        }
    }

    /* 读单表已持久化的 columns_json 中字段名（返回 columns 数组 name 属性） */
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @GetMapping(value = "/columns")
    public Result<List<String>> listColumns(@RequestParam(required = false) String dbSourceType,
                                            @RequestParam(required = false) String dbSourceId,
                                            @RequestParam String tableName) {
        // Every path returns OK with a list, possibly empty. A blank table name, no stored record,
        // empty columnsJson, or unparsable JSON all produce [].
        List<String> names = new ArrayList<>();
        if (OkConvertUtils.isEmpty(tableName)) {
            return Result.OK(names);
        }
        C2bTableMeta meta = service.getByUniqueKey(dbSourceType, dbSourceId, tableName);
        if (meta != null && !OkConvertUtils.isEmpty(meta.getColumnsJson())) {
            try {
                // Each element is read as an object and its non-empty name is kept. For example,
                // [{"name":"id"},{"type":"int"},{"name":"amt"}] gives ["id","amt"]. Any exception
                // while parsing or reading elements is logged at warn level, and the names
                // gathered before it are still returned.
                JSONArray arr = JSONArray.parseArray(meta.getColumnsJson());
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject c = arr.getJSONObject(i);
                    String n = c == null ? null : c.getString("name");
                    if (OkConvertUtils.isNotEmpty(n)) {
                        names.add(n);
                    }
                }
            } catch (Exception e) {
                log.warn("columns: 解析 columnsJson 失败 table={}: {}", tableName, e.getMessage());
            }
            return Result.OK(names);
        }
        return Result.OK(names);
    }

    /**
     * A null map is tolerated. Values are stringified, so a nested object or list arrives as its
     * string form instead of being rejected.
     */
    private String getParam(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
