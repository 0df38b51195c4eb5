/*
 * Serves field-value dictionaries through four endpoints: list a datasource's dictionary catalog,
 * preview one dictionary's values, suggest dictionary bindings for table columns, and apply the
 * suggestions a user selected to a domain's tables. Every handler first runs `checkAccess`
 * (logged-in user, then chat2bi permission from token roles). It then rejects the default
 * datasource when tenant isolation is enabled and asks `DatasourceGuard` to approve the
 * datasource. Only after that does it call `DictHelper` or `DictSuggester`. Failures become
 * `Result.error` responses, mostly with generic text, while the details go to the log.
 */
package org.jeecg.modules.chat2bi.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceGuard;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictDetector;
import org.jeecg.modules.chat2bi.meta.dict.DictHelper;
import org.jeecg.modules.chat2bi.meta.dict.DictSuggester;
import org.jeecg.modules.chat2bi.meta.service.IChat2biTableMetaService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 字段值字典：目录、预览、识别建议与应用。
 */
@RestController("chat2biDictController")
@RequestMapping("/jimu/chat2bi/dict")
@Slf4j
public class DictController {

    /**
     * Returned whenever tenant isolation is on and the resolved datasource is null, blank or
     * "default".
     */
    private static final String TENANT_DS_REQUIRED_MSG = "租户隔离模式下必须指定数据源，不允许访问默认库";
    private static final String NO_PERMISSION_MSG = "没有配置权限";

    @Autowired
    private DictHelper dictHelper;

    @Autowired
    private DictSuggester suggester;

    @Autowired
    private Chat2biSaasContext saasContext;

    @Autowired
    private DatasourceGuard dsGuard;

    @Autowired
    private PermissionHelper permHelper;

    @Autowired
    private IChat2biDomainService domainService;

    @Autowired
    private IChat2biTableService tableService;

    @Autowired
    private IChat2biTableMetaService tableMetaService;

    /**
     * Optional; without it `currentRoles` is empty, so the permission decision rests on the
     * username alone.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /** 读取数据源内可用字典目录 */
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/catalog")
    public Result<List<Map<String, Object>>> catalog(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String datasourceId,
            HttpServletRequest req) {
        Result<List<Map<String, Object>>> denied = checkAccess(req);
        if (denied != null) {
            return denied;
        }
        // The raw query parameter is checked, so an omitted datasourceId counts as the default
        // datasource.
        if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
            return Result.error(TENANT_DS_REQUIRED_MSG);
        }
        String dsDenied = dsGuard.validateAccess(datasourceId, null, req);
        if (dsDenied != null) {
            return Result.error(dsDenied);
        }
        try {
            return Result.OK(dictHelper.listCatalog(keyword, datasourceId, 50));
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 读取字典目录失败：{}", e.getMessage());
            return Result.error("读取字典目录失败");
        }
    }

    /** 字典预览，读取字典值 */
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @PostMapping("/preview")
    public Result<Map<String, Object>> preview(@RequestBody Map<String, Object> body,
                                                HttpServletRequest req) {
        Result<Map<String, Object>> denied = checkAccess(req);
        if (denied != null) {
            return denied;
        }
        // A missing datasourceId becomes "", which `isDefaultDatasource` treats as the default.
        String ds = getTrimmedString(body, "datasourceId");
        if (saasContext.isEnabled() && isDefaultDatasource(ds)) {
            return Result.error(TENANT_DS_REQUIRED_MSG);
        }
        String dsDenied = dsGuard.validateAccess(ds, null, req);
        if (dsDenied != null) {
            return Result.error(dsDenied);
        }
        try {
            return Result.OK(dictHelper.previewDict(getTrimmedString(body, "dict"), ds));
        } catch (IllegalArgumentException e) {
            return Result.error(e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 字典预览失败：{}", e.getMessage());
            return Result.error("字典预览失败");
        }
    }

    /**
     * 字典识别建议：
     * A) body{domainId,ai} 从数据域已存的表；
     * B) body{datasourceId,tables:[表名],ai} 从指定表现扫。
     */
    @SuppressWarnings("unchecked")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @PostMapping("/suggest")
    public Result<List<Map<String, Object>>> suggest(@RequestBody Map<String, Object> body,
                                                     HttpServletRequest req) {
        Result<List<Map<String, Object>>> denied = checkAccess(req);
        if (denied != null) {
            return denied;
        }
        // body.ai 缺省视为开；只有显式传 false/"false" 才关
        boolean useAi = !(Boolean.FALSE.equals(body.get("ai")) || "false".equals(getTrimmedString(body, "ai")));
        try {
            String domainId = getTrimmedString(body, "domainId");
            String ds;
            List<Chat2biTable> tables;
            // A missing domainId arrives as "", so the request takes the
            // datasource-plus-table-names branch.
            if (!domainId.isEmpty()) {
                Chat2biDomain d = domainService.getById(domainId);
                if (d == null) {
                    return Result.error("数据域不存在");
                }
                // In the domain branch the datasource comes from the stored domain record, and the
                // tables are those visible under the current SaaS mode, tenant and user.
                ds = d.getDatasourceId();
                tables = tableService.listBySaas(domainId, saasContext.getSaasMode(),
                        saasContext.getTenantId(req), saasContext.getUsername(req));
            } else {
                ds = getTrimmedString(body, "datasourceId");
                // Checked before any column metadata is read, because the loop below reads live
                // columns from this datasource.
                String earlyDenied = dsGuard.validateAccess(ds, null, req);
                if (earlyDenied != null) {
                    return Result.error(earlyDenied);
                }
                Object names = body.get("tables");
                if (!(names instanceof List) || ((List<?>) names).isEmpty()) {
                    return Result.error("请指定数据域，或数据源与表名列表");
                }
                tables = new ArrayList<>();
                Set<String> seen = new LinkedHashSet<>();
                for (Object n : (List<?>) names) {
                    String name = n == null ? "" : String.valueOf(n).trim();
                    // Names are compared case-insensitively, and blank names are skipped before
                    // they are counted. Every new name still enters `seen`, so once 60 distinct
                    // names are taken, the 61st and all later ones push the size above 60 and are
                    // skipped.
                    if (name.isEmpty() || !seen.add(name.toLowerCase()) || seen.size() > 60) {
                        continue;
                    }
                    // Builds an in-memory table of mode "table" whose columns JSON is read from
                    // the datasource, so the suggester can treat it like a stored domain table.
                    Chat2biTable t = new Chat2biTable();
                    t.setName(name);
                    t.setMode("table");
                    t.setColumnsJson(new ObjectMapper().writeValueAsString(
                            tableMetaService.listColumnsForPick(ds, name)));
                    tables.add(t);
                }
            }
            // Runs after either branch has resolved the datasource, which covers the domain branch
            // whose datasource was not checked earlier.
            if (saasContext.isEnabled() && isDefaultDatasource(ds)) {
                return Result.error(TENANT_DS_REQUIRED_MSG);
            }
            String dsDenied = dsGuard.validateAccess(ds, null, req);
            if (dsDenied != null) {
                return Result.error(dsDenied);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            // Each suggestion is converted to a map for the JSON response.
            for (DictDetector.DictMatch s : suggester.suggest(ds, tables, useAi)) {
                out.add(s.toMap());
            }
            return Result.OK(out);
        } catch (Exception e) {
            log.warn("[chat2bi] 字典识别失败：{}", e.getMessage(), e);
            return Result.error("字典识别失败，请稍后重试");
        }
    }

    /** 应用勾选的字典建议 */
    @SuppressWarnings("unchecked")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @PostMapping("/apply")
    public Result<Map<String, Object>> apply(@RequestBody Map<String, Object> body,
                                             HttpServletRequest req) {
        Result<Map<String, Object>> denied = checkAccess(req);
        if (denied != null) {
            return denied;
        }
        String domainId = getTrimmedString(body, "domainId");
        Object items = body.get("items");
        // A blank domainId or an "items" value that is not a list is rejected before any lookup.
        if (domainId.isEmpty() || !(items instanceof List)) {
            return Result.error("参数不完整：需要 domainId 和 items");
        }
        Chat2biDomain d = domainService.getById(domainId);
        if (d == null) {
            return Result.error("数据域不存在");
        }
        // The domain's own datasource is checked, not any datasourceId in the body.
        if (saasContext.isEnabled() && isDefaultDatasource(d.getDatasourceId())) {
            return Result.error(TENANT_DS_REQUIRED_MSG);
        }
        String dsDenied = dsGuard.validateAccess(d.getDatasourceId(), null, req);
        if (dsDenied != null) {
            return Result.error(dsDenied);
        }
        try {
            List<Chat2biTable> tables = tableService.listBySaas(domainId,
                    saasContext.getSaasMode(), saasContext.getTenantId(req), saasContext.getUsername(req));
            List<Map<String, Object>> list = new ArrayList<>();
            // Items that are not maps are dropped without error; the cast to a String-keyed map is
            // unchecked.
            for (Object o : (List<?>) items) {
                if (o instanceof Map) {
                    list.add((Map<String, Object>) o);
                }
            }
            // Suggestions are applied against the domain tables visible to the current tenant and
            // user, and the username is passed along with them.
            return Result.OK(suggester.applyItems(d.getDatasourceId(), tables, list, saasContext.getUsername(req)));
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 应用字典建议失败：{}", e.getMessage(), e);
            return Result.error("应用失败，请稍后重试");
        }
    }

    /**
     * Returns null when access is allowed; otherwise it returns a 401 error for a blank username
     * or a 403 error when `PermissionHelper` refuses. It is generic so that any handler can return
     * the denial directly.
     */
    private <T> Result<T> checkAccess(HttpServletRequest req) {
        String user = saasContext.getUsername(req);
        if (user == null || user.trim().isEmpty()) {
            return Result.error(401, "未登录或登录态失效");
        }
        if (!permHelper.canUseChat2bi(user, currentRoles(req))) {
            return Result.error(403, NO_PERMISSION_MSG);
        }
        return null;
    }

    /**
     * Token roles are trimmed, with blanks dropped and duplicates collapsed in first-seen order; a
     * failure to read the token or roles is logged and gives an empty set.
     */
    private Set<String> currentRoles(HttpServletRequest req) {
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) {
            return roles;
        }
        try {
            String[] rs = tokenService.getRoles(tokenService.getToken(req));
            if (rs != null) {
                for (String r : rs) {
                    if (r != null && !r.trim().isEmpty()) {
                        roles.add(r.trim());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    /**
     * True for null, blank or "default" after trimming, so " default " also counts as the default
     * datasource.
     */
    private boolean isDefaultDatasource(String datasourceId) {
        return datasourceId == null || datasourceId.trim().isEmpty()
                || "default".equals(datasourceId.trim());
    }

    // 取值并去除首尾空白，缺省为空串
    private static String getTrimmedString(Map<String, Object> m, String key) {
        // A null map or a missing key gives "", so callers can use `isEmpty()` without a null
        // check.
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }
}
