/*
 * Exposes admin REST endpoints under /jmreport/ai/tableMeta for paging, syncing and hand-editing
 * stored table-metadata records, and for listing the column names held in a record. Every endpoint
 * requires one of the listed roles plus the same permission, and each POST endpoint also carries
 * @JimuSignature. POST bodies arrive as loose maps, and getParam turns their values into strings
 * (or null) before they are handed to IC2bTableMetaService, which does all storage and syncing.
 * Failures and missing input come back as Result.error rather than as exceptions.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.ai.tablemeta.entity.C2bTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * chat2bi_table_meta 管理接口
 * <p>
 * 提供同步、查询、手工编辑注释 / columns / relations / 启用状态的能力。
 */
@RestController("c2bTableMetaController")
@RequestMapping("/jmreport/ai/tableMeta")
public class TableMetaController {

    /**
     * Used only for sync and save failures and for warnings when parsing stored column JSON.
     */
    private static final Logger log = LoggerFactory.getLogger(TableMetaController.class);

    /**
     * The only collaborator; this controller just validates and converts input before delegating.
     */
    @Autowired
    private IC2bTableMetaService service;

    /**
     * Filters left out of the request stay null on the query entity and are passed on as they are;
     * paging defaults to page 1 with 20 rows.
     */
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @GetMapping("/page")
    public Result<MiniDaoPage<C2bTableMeta>> pageTableMeta(
            @RequestParam(required = false) String dbSourceType,
            @RequestParam(required = false) String dbSourceId,
            @RequestParam(required = false) String tableName,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize) {
        // The setters return the entity, so the filter object is built in one chained expression.
        C2bTableMeta query = new C2bTableMeta()
                .setDbSourceType(dbSourceType)
                .setDbSourceId(dbSourceId)
                .setTableName(tableName);
        // The page object from the service is returned without change.
        return Result.OK(service.pageList(query, pageNo, pageSize));
    }

    /**
     * 同步整个数据源
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/sync")
    public Result<?> syncAll(@RequestBody Map<String, Object> params) {
        // getParam stringifies whatever JSON value was sent, so 5 becomes "5", and a missing key
        // becomes null, which reaches the service unchanged.
        String type = getParam(params, "dbSourceType");
        String id = getParam(params, "dbSourceId");
        // Any exception from the sync is logged with its stack trace and turned into an error
        // result carrying its message, so the client never gets a raw 500 from here.
        try {
            String summary = service.syncFromSource(type, id);
            return Result.OK(summary);
        } catch (Exception e) {
            log.error("chat2bi_table_meta 同步失败", e);
            return Result.error("同步失败: " + e.getMessage());
        }
    }

    /**
     * 单表同步
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/syncOne")
    public Result<?> syncOne(@RequestBody Map<String, Object> params) {
        // Same conversion as syncAll plus the table name; none of the three values is checked for
        // emptiness before the service call.
        String type = getParam(params, "dbSourceType");
        String id = getParam(params, "dbSourceId");
        String tableName = getParam(params, "tableName");
        try {
            String summary = service.syncOneTable(type, id, tableName);
            return Result.OK(summary);
        } catch (Exception e) {
            log.error("chat2bi_table_meta 单表同步失败", e);
            return Result.error("同步失败: " + e.getMessage());
        }
    }

    /**
     * 更新表级注释（可手工编辑）
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/comment")
    public Result<?> updateComment(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        // Only id is required; a missing tableComment is passed as null.
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        String comment = getParam(params, "tableComment");
        // A count of zero means the service updated nothing, for example because no record has
        // that id, and is reported as a failure.
        int n = service.updateComment(id, comment);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败");
    }

    /**
     * 更新字段级注释（columns_json，可手工编辑，需 JimuSignature 签名）
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/columns")
    public Result<?> updateColumns(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        // The JSON text is forwarded as-is; this method does no JSON parsing or validation.
        String columnsJson = getParam(params, "columnsJson");
        int n = service.updateColumns(id, columnsJson);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败");
    }

    /**
     * 更新 relations（可手工编辑，需 JimuSignature 签名）
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/relations")
    public Result<?> updateRelations(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        String relationsJson = getParam(params, "relationsJson");
        // Same contract as updateColumns: a non-empty id is required, and a zero row count becomes
        // an error.
        int n = service.updateRelations(id, relationsJson);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败");
    }

    /**
     * 批量更新 isEnabled（启用/禁用）
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/enabled")
    public Result<?> updateEnabled(@RequestBody Map<String, Object> params) {
        // A null body is tolerated here and falls through to the "ids" error below.
        Object idsObj = params == null ? null : params.get("ids");
        Object enabledObj = params == null ? null : params.get("isEnabled");
        // ids must arrive as a JSON array with at least one element; a single string or an empty
        // array is rejected.
        if (!(idsObj instanceof List) || ((List<?>) idsObj).isEmpty()) {
            return Result.error("ids 不能为空");
        }
        if (enabledObj == null) {
            return Result.error("isEnabled 不能为空");
        }
        Integer isEnabled;
        try {
            // Going through String.valueOf accepts both 1 and "1", while true or 1.0 become "true"
            // or "1.0" and fail to parse.
            isEnabled = Integer.valueOf(String.valueOf(enabledObj));
        } catch (NumberFormatException nfe) {
            return Result.error("isEnabled 必须是 0 或 1");
        }
        // Comparing the Integer with the int literals unboxes it, so this is a numeric test, not a
        // reference test.
        if (isEnabled != 0 && isEnabled != 1) {
            return Result.error("isEnabled 必须是 0 或 1");
        }
        // Nulls and blank entries are dropped and the rest trimmed, so ["a", null, " ", " b "]
        // becomes ["a", "b"]; if every entry is dropped, an empty list still reaches the service.
        List<String> ids = new ArrayList<String>();
        for (Object o : (List<?>) idsObj) {
            if (o == null) continue;
            String s = String.valueOf(o).trim();
            if (!s.isEmpty()) ids.add(s);
        }
        int n = service.updateEnabledBatch(ids, isEnabled);
        // The message reports the count returned by the service, which can be lower than the
        // number of ids sent.
        return Result.OK("已更新 " + n + " 条", "");
    }

    /**
     * 手工新增或更新
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/saveOrUpdate")
    public Result<?> saveOrUpdate(@RequestBody C2bTableMeta meta) {
        // IllegalArgumentException messages are returned to the client without logging or a
        // prefix; any other exception is logged and prefixed.
        try {
            C2bTableMeta saved = service.saveOrUpdate(meta);
            return Result.OK("保存成功", saved);
        } catch (IllegalArgumentException e) {
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("chat2bi_table_meta saveOrUpdate 失败", e);
            return Result.error("保存失败: " + e.getMessage());
        }
    }

    /**
     * 取某张表的字段名列表（读 chat2bi_table_meta.columns_json，不读数据库实况）。
     * 表未同步 / columns_json 为空 → 返回空列表。
     */
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @GetMapping("/columns")
    public Result<List<String>> listColumnNames(
            @RequestParam(required = false) String dbSourceType,
            @RequestParam(required = false) String dbSourceId,
            @RequestParam String tableName) {
        // Every early exit returns this empty list, so callers get an empty list rather than an
        // error when the table is unknown or has no column data.
        List<String> names = new ArrayList<>();
        if (OkConvertUtils.isEmpty(tableName)) return Result.OK(names);
        // The lookup uses the stored record only; the type and id filters may be null.
        C2bTableMeta meta = service.getByUniqueKey(dbSourceType, dbSourceId, tableName);
        if (meta == null || OkConvertUtils.isEmpty(meta.getColumnsJson())) {
            return Result.OK(names);
        }
        try {
            // Entries without a non-empty "name" are skipped, so
            // [{"name":"id"},{"name":""},{"type":"int"}] yields ["id"]; on a parse error the names
            // collected so far are still returned.
            JSONArray arr = JSONArray.parseArray(meta.getColumnsJson());
            for (int i = 0; i < arr.size(); i++) {
                JSONObject c = arr.getJSONObject(i);
                String n = c == null ? null : c.getString("name");
                if (OkConvertUtils.isNotEmpty(n)) names.add(n);
            }
        } catch (Exception e) {
            log.warn("columns: 解析 columnsJson 失败 table={}: {}", tableName, e.getMessage());
        }
        return Result.OK(names);
    }

    /**
     * Returns null for a null map or a missing key, and otherwise the value's String.valueOf form.
     */
    private String getParam(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
