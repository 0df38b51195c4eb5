/*
 * HTTP endpoints for stored table metadata: paged listing, sync from a data source as a whole or
 * one table at a time, partial updates of comment, columns JSON, relations JSON and the enabled
 * flag, full save, and a column-name lookup. Each handler reads its inputs, delegates to
 * IC2bTableMetaService, and wraps the outcome in Result; body values are read through getParam,
 * which turns any JSON value into its text form. Exceptions from the service are caught in sync,
 * syncOne and saveOrUpdate and returned as error results. The single-field updates report failure
 * when the service returns zero rows.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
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
 * chat2bi_table_meta 表 Controller
 * <p>
 * 所有接口均要求 admin / lowdeveloper / dbadeveloper 角色之一及 jmreport:ai:tableMeta 权限；
 * 写入接口额外要求签名校验。
 * 路由前缀 {@code /jmreport/ai/tableMeta}。
 */
@Slf4j
@RestController("c2bTableMetaController")
@RequestMapping("/jmreport/ai/tableMeta")
public class TableMetaController {

    @Autowired
    private IC2bTableMetaService service;

    /**
     * 分页查询结构元数据。
     * 支持按 dbSourceType / dbSourceId / tableName 过滤。
     */
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @GetMapping("/page")
    public Result<MiniDaoPage<Chat2biTableMeta>> page(
            @RequestParam(required = false) String dbSourceType,
            @RequestParam(required = false) String dbSourceId,
            @RequestParam(required = false) String tableName,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize) {

        // Absent filters stay null and are passed to the service unchanged; pageNo and pageSize
        // default to 1 and 20.
        Chat2biTableMeta query = new Chat2biTableMeta()
                .setDbSourceType(dbSourceType)
                .setDbSourceId(dbSourceId)
                .setTableName(tableName);
        MiniDaoPage<Chat2biTableMeta> page = service.pageList(query, pageNo, pageSize);
        return Result.OK(page);
    }

    /**
     * 按 body.dbSourceType + body.dbSourceId 触发结构元数据同步。
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/sync")
    public Result<?> sync(@RequestBody Map<String, Object> params) {
        // Both values come through getParam, so an absent key reaches the service as null and a
        // numeric id 5 arrives as "5".
        String type = getParam(params, "dbSourceType");
        String id = getParam(params, "dbSourceId");
        try {
            String summary = service.syncFromSource(type, id);
            return Result.OK(summary);
        } catch (Exception e) {
            // Any exception is logged and returned as an error result carrying its message, so the
            // caller sees the cause as text.
            log.error("chat2bi_table_meta 同步失败", e);
            return Result.error("同步失败: " + e.getMessage());
        }
    }

    /**
     * 单表同步。
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/syncOne")
    public Result<?> syncOne(@RequestBody Map<String, Object> params) {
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
     * 只修改表级 table_comment。
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/comment")
    public Result<?> updateComment(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        // Only id is checked; a missing tableComment arrives as null and goes to the service
        // unchanged.
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        String comment = getParam(params, "tableComment");
        int n = service.updateComment(id, comment);
        // n is the count the service returns; zero becomes an error result.
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败");
    }

    /**
     * 只修改字段级 columns_json。
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/columns")
    public Result<?> updateColumns(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        // columnsJson is taken through getParam and is not parsed or validated here.
        String columnsJson = getParam(params, "columnsJson");
        int n = service.updateColumns(id, columnsJson);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败");
    }

    /**
     * 只修改 relations_json。
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/relations")
    public Result<?> updateRelations(@RequestBody Map<String, Object> params) {
        String id = getParam(params, "id");
        if (OkConvertUtils.isEmpty(id)) {
            return Result.error("id 不能为空");
        }
        String relationsJson = getParam(params, "relationsJson");
        int n = service.updateRelations(id, relationsJson);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败");
    }

    /**
     * 批量更新 is_enabled：
     * body.ids = ["id1","id2",...]
     * body.isEnabled = 0 或 1
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/enabled")
    public Result<?> updateEnabled(@RequestBody Map<String, Object> params) {
        Object idsObj = params == null ? null : params.get("ids");
        Object enabledObj = params == null ? null : params.get("isEnabled");
        // ids must be a JSON array with at least one element; a string or object in its place is
        // rejected.
        if (!(idsObj instanceof List) || ((List<?>) idsObj).isEmpty()) {
            return Result.error("ids 不能为空");
        }
        if (enabledObj == null) {
            return Result.error("isEnabled 不能为空");
        }
        Integer isEnabled;
        try {
            // The value is parsed from its text form: "1" or 1 is accepted, while true or 1.0 fail
            // to parse and get the same 0-or-1 error.
            isEnabled = Integer.valueOf(String.valueOf(enabledObj));
        } catch (NumberFormatException e) {
            return Result.error("isEnabled 必须是 0 或 1");
        }
        // Parsed values other than 0 and 1, such as 2, are rejected here.
        if (isEnabled != 0 && isEnabled != 1) {
            return Result.error("isEnabled 必须是 0 或 1");
        }
        List<String> ids = new ArrayList<String>();
        // Null entries are skipped and the rest are trimmed, with blanks dropped, so [" a ", null,
        // ""] becomes ["a"]; numbers become their text.
        for (Object o : (List<?>) idsObj) {
            if (o != null) {
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) {
                    ids.add(s);
                }
            }
        }
        int n = service.updateEnabledBatch(ids, isEnabled);
        // The message reports the count returned by the service, not the number of ids sent.
        return Result.OK("已更新 " + n + " 条", "");
    }

    /**
     * 新增 / 全量更新一条表元数据。
     */
    @JimuSignature
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @PostMapping("/saveOrUpdate")
    public Result<?> saveOrUpdate(@RequestBody Chat2biTableMeta meta) {
        try {
            // An IllegalArgumentException is returned as its bare message without logging; any
            // other exception is logged and its message is prefixed.
            Chat2biTableMeta saved = service.saveOrUpdate(meta);
            return Result.OK("保存成功", saved);
        } catch (IllegalArgumentException e) {
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("chat2bi_table_meta saveOrUpdate 失败", e);
            return Result.error("保存失败: " + e.getMessage());
        }
    }

    /**
     * 返回某张表的字段名清单，仅返回字段名数组。
     */
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical= Logical.OR)
    @RequiresPermissions("jmreport:ai:tableMeta")
    @GetMapping("/columns")
    public Result<List<String>> listColumns(
            @RequestParam(required = false) String dbSourceType,
            @RequestParam(required = false) String dbSourceId,
            @RequestParam String tableName) {
        List<String> names = new ArrayList<String>();
        // tableName is required, but an empty value still yields an empty list instead of an
        // error.
        if (OkConvertUtils.isEmpty(tableName)) {
            return Result.OK(names);
        }
        // dbSourceType and dbSourceId may be null and are passed to the unique-key lookup as
        // given.
        Chat2biTableMeta meta = service.getByUniqueKey(dbSourceType, dbSourceId, tableName);
        if (meta == null || OkConvertUtils.isEmpty(meta.getColumnsJson())) {
            return Result.OK(names);
        }
        try {
            // columnsJson is read as a JSON array of objects, and each object's name is collected
            // while null elements and empty names are skipped: [{"name":"id"},{"name":""}] gives
            // ["id"].
            com.alibaba.fastjson.JSONArray arr =
                    com.alibaba.fastjson.JSONArray.parseArray(meta.getColumnsJson());
            for (int i = 0; i < arr.size(); i++) {
                com.alibaba.fastjson.JSONObject c = arr.getJSONObject(i);
                String n = c == null ? null : c.getString("name");
                if (OkConvertUtils.isNotEmpty(n)) {
                    names.add(n);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged at warn level; names gathered before it are still
            // returned, so the call succeeds with a partial or empty list.
            log.warn("columns: 解析 columnsJson 失败 table={}: {}", tableName, e.getMessage());
        }
        return Result.OK(names);
    }

    private String getParam(Map<String, Object> m, String key) {
        // A null map or a missing key gives null; any other value goes through String.valueOf, so
        // 5 becomes "5".
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
