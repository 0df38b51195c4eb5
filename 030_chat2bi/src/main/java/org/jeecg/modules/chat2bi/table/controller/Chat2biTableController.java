/*
 * REST endpoints under /jimu/chat2bi/table list, preview, fetch, register, edit and delete table
 * registrations that belong to a data domain. Preview resolves the table's domain to a datasource,
 * applies the tenant-isolation and datasource access checks, builds SQL with TableSqlBuilder, runs
 * it with a clamped row limit and translates cell values through dictionaries. Add and edit first
 * pass checkLengthLimits, which also validates per-column dictionary configs. Every successful
 * write then clears the dictionary cache of the datasource behind the affected domain, so
 * translations pick up the changed column config.
 */
package org.jeecg.modules.chat2bi.table.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biGuardMode;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceGuard;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictConfigValidator;
import org.jeecg.modules.chat2bi.meta.dict.DictHelper;
import org.jeecg.modules.chat2bi.meta.dict.TableMetadataHelper;
import org.jeecg.modules.chat2bi.table.preview.TableSqlBuilder;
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

@Slf4j
@RestController("chat2biTableController")
@RequestMapping("/jimu/chat2bi/table")
public class Chat2biTableController {

    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private Chat2biSaasContext saasContext;
    @Autowired
    private DatasourceGuard dsGuard;
    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private TableMetadataHelper tableMetadataHelper;
    @Autowired
    private DictHelper dictHelper;

    /**
     * Shared mapper used only to parse columnsJson in checkLengthLimits; the instance is reused
     * across requests and only reads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** 表显示名称最大长度 */
    private static final int MAX_LABEL_LENGTH = 100;

    /** 字段显示名称（alias）最大长度 */
    private static final int MAX_ALIAS_LENGTH = 100;

    @GetMapping("/list")
    public Result<List<Chat2biTable>> list(@RequestParam String domainId, HttpServletRequest request) {
        // Scoping comes entirely from the request: SaaS mode, tenant id and username are all
        // resolved per call.
        return Result.OK(tableService.listBySaas(domainId, saasContext.getSaasMode(),
                saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    /**
     * 数据预览：按注册字段展示真实数据。
     * - 默认返回 {@value TableSqlBuilder#DEFAULT_LIMIT} 行，最多 {@value TableSqlBuilder#MAX_LIMIT} 行；
     * - 仅角色 {@code chat2bi}/{@code admin} 可访问。
     */
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/preview")
    public Result<Map<String, Object>> preview(@RequestParam String id,
                                               @RequestParam(required = false, defaultValue = "20") int limit,
                                               HttpServletRequest request) {
        Chat2biTable t = tableService.getById(id);
        if (t == null) {
            return Result.error("注册表不存在");
        }
        // 预览读真实业务库：先按所属数据域的数据源做服务端访问校验，无权访问直接拒绝。
        Chat2biDomain d = domainService.getById(t.getDomainId());
        // A missing domain yields a null datasource id, which still goes through both checks
        // below.
        String datasourceId = d == null ? null : d.getDatasourceId();
        // The tenant-isolation check runs before the generic access check, so in isolation mode
        // the default datasource is refused even for users the guard would otherwise allow.
        if (saasContext.isEnabled() && DatasourceGuard.isDefaultDatasource(datasourceId)) {
            return Result.error("租户隔离模式下必须指定数据源，不允许访问默认库");
        }
        // The guard returns null when access is allowed and an error message otherwise.
        String denied = dsGuard.validateAccess(datasourceId, null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        String sql;
        try {
            // The database type is looked up so identifier quoting matches the dialect; the
            // builder's IllegalArgumentException messages are shown to the caller as-is.
            sql = TableSqlBuilder.buildPreviewSql(t, tableMetadataHelper.getDbType(datasourceId));
        } catch (IllegalArgumentException e) {
            return Result.error(e.getMessage());
        }
        try {
            // The limit is clamped here: 0 becomes 20, 500 becomes 100, 50 stays 50. The result
            // map is read back through its "columns" and "rows" entries.
            Map<String, Object> r = tableMetadataHelper.queryRows(datasourceId, sql, TableSqlBuilder.normalizeLimit(limit));
            @SuppressWarnings("unchecked")
            List<String> columns = (List<String>) r.get("columns");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) r.get("rows");
            // 按字段字典配置翻译单元格值
            dictHelper.applyDictionaries(columns, rows, Collections.singletonList(t));
            return Result.OK(r);
        } catch (Exception e) {
            // 完整堆栈写日志，前端只返回异常消息
            log.error("预览表[{}]数据失败", t.getName(), e);
            return Result.error("预览失败：" + e.getMessage());
        }
    }

    @GetMapping("/get")
    public Result<Chat2biTable> get(@RequestParam String id) {
        // Returns OK with whatever getById yields, including null for an unknown id.
        return Result.OK(tableService.getById(id));
    }

    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Chat2biTable table, HttpServletRequest request) {
        // Checks run in order domainId, name, then lengths, and the first failure is returned.
        if (isBlank(table.getDomainId())) return Result.error("domainId 不能为空");
        if (isBlank(table.getName()))     return Result.error("表名不能为空");
        Result<?> lengthCheck = checkLengthLimits(table);
        if (lengthCheck != null) return lengthCheck;
        String username = saasContext.getUsername(request);
        // Creator and tenant are stamped from the request and override any values sent in the
        // body.
        table.setCreateBy(username);
        table.setTenantId(saasContext.getTenantId(request));
        Chat2biTable saved = tableService.save(table);
        clearDictCache(saved.getDomainId());
        return Result.OK("注册成功", saved);
    }

    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biTable table, HttpServletRequest request) {
        // Only id is required, so domainId and name may be omitted from an edit.
        if (isBlank(table.getId())) return Result.error("id 不能为空");
        Result<?> lengthCheck = checkLengthLimits(table);
        if (lengthCheck != null) return lengthCheck;
        table.setUpdateBy(saasContext.getUsername(request));
        int n = tableService.edit(table);
        if (n > 0) {
            Chat2biTable cur = tableService.getById(table.getId());
            // When the body omits domainId, the domain is taken from the record reloaded after the
            // update; otherwise the body's domainId is used for the cache clear.
            clearDictCache(isBlank(table.getDomainId()) && cur != null ? cur.getDomainId() : table.getDomainId());
        }
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) return Result.error("id 不能为空");
        // The old record is read before removal because its domain id is needed to clear the cache
        // after the row is gone.
        Chat2biTable old = tableService.getById(id);
        int n = tableService.removeById(id);
        if (n > 0 && old != null) clearDictCache(old.getDomainId());
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    /** 后端兜底校验显示名称长度与字典配置；通过返回 null */
    private Result<?> checkLengthLimits(Chat2biTable table) {
        if (table.getLabel() != null && table.getLabel().length() > MAX_LABEL_LENGTH) {
            return Result.error("显示名称不能超过" + MAX_LABEL_LENGTH + "个字符");
        }
        String columnsJson = table.getColumnsJson();
        // With no columnsJson only the label limit applies.
        if (columnsJson == null || columnsJson.trim().isEmpty()) return null;
        try {
            // Expects a JSON array of objects; malformed JSON or non-object elements end up in the
            // outer catch, which lets the save proceed.
            List<Map> cols = JSON.readValue(columnsJson, List.class);
            for (Map c : cols) {
                Object aliasObj = c.get("alias");
                if (aliasObj != null && String.valueOf(aliasObj).length() > MAX_ALIAS_LENGTH) {
                    String col = c.get("col") == null ? "" : String.valueOf(c.get("col"));
                    return Result.error("字段「" + col + "」的显示名称不能超过" + MAX_ALIAS_LENGTH + "个字符");
                }
                // 字段绑定的字典配置：写入即校验
                Object dictObj = c.get("dict");
                if (dictObj != null && !String.valueOf(dictObj).trim().isEmpty()) {
                    try {
                        DictConfigValidator.validate(String.valueOf(dictObj));
                    } catch (IllegalArgumentException e) {
                        String col = c.get("col") == null ? "" : String.valueOf(c.get("col"));
                        // 非严格模式只告警并放行保存；严格模式拦截不落库
                        if (!Chat2biGuardMode.isStrict()) {
                            log.warn("字段[{}]的字典配置不规范（保存放行，翻译时按旧方式处理）：{}", col, e.getMessage());
                            // In non-strict mode, continue moves on to the next column, so later
                            // aliases and dicts are still checked.
                            continue;
                        }
                        return Result.error("字段「" + col + "」的字典配置不正确：" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // 解析失败不阻塞保存
            log.warn("校验 columnsJson 失败：{}", e.getMessage());
        }
        return null;
    }

    /** 注册表变更后清除所属数据源的字典缓存；读取数据域失败时按 null 数据源清除 */
    private void clearDictCache(String domainId) {
        // ds stays null when the lookup fails or the domain is missing, and the cache is then
        // cleared for a null datasource.
        String ds = null;
        try {
            Chat2biDomain d = isBlank(domainId) ? null : domainService.getById(domainId);
            ds = d == null ? null : d.getDatasourceId();
        } catch (RuntimeException e) {
            log.debug("清字典缓存：读取数据域失败：{}", e.getMessage());
        }
        DictHelper.clearCache(ds);
    }

    /**
     * Any value type is turned into text, e.g. a numeric id 42 becomes "42".
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
