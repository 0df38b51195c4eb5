/*
 * Serves the HTTP endpoints that list, read, preview, register, update and delete registered
 * tables within a question domain. The list endpoint scopes its results by the SaaS mode, tenant
 * and user that Chat2biSaasContext derives from the request. Preview finds the table's domain to
 * get its datasource id and builds a SELECT from either the stored SQL text or the registered
 * columns in columnsJson. It runs that query through TableQueryHelper and then passes the rows to
 * DictTranslator. Writes need the chat2bi or admin role, and add and edit run the same length
 * checks before setting audit fields from the request.
 */
package org.jeecg.modules.chat2bi.table.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictTranslator;
import org.jeecg.modules.chat2bi.meta.dict.TableQueryHelper;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 已注册表 CRUD + 预览 —— /jimu/chat2bi/table/*。
 * 管理员可写（@RequiresRoles）；普通角色只读。
 */
@Slf4j
@RestController("chat2biTableController")
@RequestMapping("/jimu/chat2bi/table")
public class Chat2biTableController {

    @Autowired private IChat2biTableService tableService;
    @Autowired private Chat2biSaasContext saasContext;
    @Autowired private IChat2biDomainService domainService;
    @Autowired private TableQueryHelper tableMetadataHelper;
    @Autowired private DictTranslator dictHelper;

    /**
     * A single static mapper is shared by registeredSelects and checkLengthLimits to parse
     * columnsJson into a list of maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * 表名称最大显示名称长度
     */
    private static final int MAX_LABEL_LENGTH = 100;

    /**
     * 逻辑字段名称最大显示名称长度
     */
    private static final int MAX_ALIAS_LENGTH = 100;

    /** 按问答域下的已注册表列表 */
    @GetMapping("/list")
    public Result<List<Chat2biTable>> list(@RequestParam String domainId,
                                           HttpServletRequest request) {
        return Result.OK(tableService.listBySaas(domainId,
                saasContext.getSaasMode(), saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    /**
     * 实时数据预览：
     *  - 表模式：按已注册字段（用别名输出）取样，未注册字段时取 *
     *  - SQL 模式：使用虚拟表定义的 SQL
     * 结果中的字典字段由 DictTranslator 处理。
     */
    @GetMapping("/preview")
    public Result<Map<String, Object>> preview(@RequestParam String id,
                                               @RequestParam(required = false, defaultValue = "20") int limit) {
        Chat2biTable t = tableService.getById(id);
        if (t == null) return Result.error("注册表不存在");
        // If the domain row is missing, the datasource id stays null and the query is still
        // attempted with it.
        Chat2biDomain d = domainService.getById(t.getDomainId());
        String datasourceId = (d == null) ? null : d.getDatasourceId();

        String sql;
        // The mode is compared case-insensitively, and any other value, including null, takes the
        // table branch.
        if ("sql".equalsIgnoreCase(t.getMode())) {
            sql = t.getSqlText();
            if (sql == null || sql.trim().isEmpty()) return Result.error("SQL 虚拟表未定义 SQL");
        } else {
            // 已注册字段用 原字段名 AS "别名"；未设别名则用原字段名作别名
            List<String> selects = registeredSelects(t.getColumnsJson());
            // For example, [{"col":"user_name","alias":"用户"},{"col":"age"}] with table t_user
            // gives SELECT user_name AS "用户", age AS "age" FROM t_user. Empty or unparsable JSON
            // gives SELECT * FROM t_user.
            String cols = selects.isEmpty() ? "*" : String.join(", ", selects);
            sql = "SELECT " + cols + " FROM " + t.getName();
        }
        try {
            // A limit of zero or less falls back to the default of 20 rows.
            Map<String, Object> qr = tableMetadataHelper.query(datasourceId, sql, limit > 0 ? limit : 20);
            // The result map is expected to hold "columns" and "rows" keys. The rows are
            // translated in place against this single table's registration before being returned.
            @SuppressWarnings("unchecked") List<String> columns = (List<String>) qr.get("columns");
            @SuppressWarnings("unchecked") List<Map<String, Object>> rows = (List<Map<String, Object>>) qr.get("rows");
            dictHelper.translate(columns, rows, Collections.singletonList(t));
            return Result.OK(qr);
        } catch (Exception e) {
            log.error("预览表[{}]数据失败", t.getName(), e);
            return Result.error("预览失败：" + e.getMessage());
        }
    }

    /** 已注册字段 → "原字段名 AS \"别名\"" 列表 */
    private List<String> registeredSelects(String columnsJson) {
        List<String> out = new ArrayList<>();
        // Null or blank JSON yields an empty list, so the preview falls back to *.
        if (columnsJson == null || columnsJson.trim().isEmpty()) return out;
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> cols = (List<Map<String, Object>>) JSON.readValue(columnsJson, List.class);
            for (Map<String, Object> c : cols) {
                Object colObj = c.get("col");
                // Entries without "col" are skipped, and a blank alias falls back to the column
                // name, so every output column has a quoted name.
                if (colObj == null) continue;
                String col = String.valueOf(colObj);
                Object aliasObj = c.get("alias");
                String alias = (aliasObj == null || String.valueOf(aliasObj).trim().isEmpty())
                        ? col : String.valueOf(aliasObj);
                out.add(col + " AS \"" + alias + "\"");
            }
        } catch (Exception e) {
            log.warn("解析 columnsJson 失败：{}", e.getMessage());
        }
        return out;
    }

    @GetMapping("/get")
    public Result<Chat2biTable> get(@RequestParam String id) {
        // An unknown id still returns OK, with null data.
        return Result.OK(tableService.getById(id));
    }

    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Chat2biTable table, HttpServletRequest request) {
        // The domain and the name are required only here. Edit does not recheck them.
        if (isBlank(table.getDomainId())) return Result.error("domainId 不能为空");
        if (isBlank(table.getName()))     return Result.error("表名不能为空");
        Result<?> lengthCheck = checkLengthLimits(table);
        if (lengthCheck != null) {
            return lengthCheck;
        }
        // createBy and tenantId are overwritten from the request, so any client-supplied values
        // are ignored.
        String username = saasContext.getUsername(request);
        table.setCreateBy(username);
        table.setTenantId(saasContext.getTenantId(request));
        return Result.OK("注册成功", tableService.save(table));
    }

    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biTable table, HttpServletRequest request) {
        if (isBlank(table.getId())) return Result.error("id 不能为空");
        Result<?> lengthCheck = checkLengthLimits(table);
        if (lengthCheck != null) {
            return lengthCheck;
        }
        // Only updateBy is stamped here. The row count from the service decides whether the update
        // succeeded.
        table.setUpdateBy(saasContext.getUsername(request));
        int n = tableService.edit(table);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // The id comes from the JSON body and is converted with String.valueOf, so a numeric id
        // becomes its string form.
        String id = str(params, "id");
        if (isBlank(id)) return Result.error("id 不能为空");
        int n = tableService.removeById(id);
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    /**
     * Returns null when every check passes, or else the first error Result. A 101-character label
     * is rejected, while 100 characters passes. Aliases are checked one by one in order and stop
     * at the first one over the limit. Lengths count UTF-16 chars.
     */
    private Result<?> checkLengthLimits(Chat2biTable table) {
        if (table.getLabel() != null && table.getLabel().length() > MAX_LABEL_LENGTH) {
            return Result.error("显示名称不能超过" + MAX_LABEL_LENGTH + "个字符");
        }
        String columnsJson = table.getColumnsJson();
        if (columnsJson == null || columnsJson.trim().isEmpty()) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> cols = (List<Map<String, Object>>) JSON.readValue(columnsJson, List.class);
            for (Map<String, Object> c : cols) {
                Object aliasObj = c.get("alias");
                if (aliasObj != null && String.valueOf(aliasObj).length() > MAX_ALIAS_LENGTH) {
                    String col = c.get("col") == null ? "" : String.valueOf(c.get("col"));
                    return Result.error("字段「" + col + "」的显示名称不能超过" + MAX_ALIAS_LENGTH + "个字符");
                }
            }
        } catch (Exception e) {
            log.warn("校验 columnsJson 失败：{}", e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for a null map or a missing key.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
