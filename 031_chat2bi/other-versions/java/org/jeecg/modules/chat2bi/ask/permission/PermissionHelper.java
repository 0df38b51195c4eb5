/*
 * Enforces per-agent access policies, stored as a JSON string, on chat2bi queries and their
 * tabular results. Every policy method first checks isAdmin and returns without change for admins,
 * then reads the policy through parsePermJson, where a blank or unparseable policy counts as no
 * policy: access is granted, SQL is untouched and columns stay as they are. Row rules whose role
 * the caller holds become WHERE fragments, and the original SQL is wrapped as a subquery under
 * them. Sensitivity levels and column rules become hide or mask actions, which are applied in
 * place to a column list and its rows. Dynamic rule values come from the optional token service
 * and the request bound to the current thread.
 */
package org.jeecg.modules.chat2bi.ask.permission;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.meta.dict.ColumnAliasResolver;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The only instance state is the lazily injected, optional token service; the static mapper and
 * whitelists are only read.
 */
@Slf4j
@Component("chat2biPermHelper")
public class PermissionHelper {

    /**
     * 可选：用于校验权限编码及从当前登录上下文中读取动态变量。
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /**
     * Shared by parsePermJson and buildAliasMap, and used only to read JSON into plain maps and
     * lists.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** 脱敏遮罩值 */
    private static final String MASK = "***";

    /** 允许的 SQL 操作符白名单 */
    private static final Set<String> ALLOWED_OPERATORS = new LinkedHashSet<>(Arrays.asList(
            "=", "!=", "<>", ">", ">=", "<", "<=", "like", "in"
    ));

    /** 字段名白名单：仅允许字母、数字、下划线 */
    private static final java.util.regex.Pattern IDENTIFIER_PATTERN =
            java.util.regex.Pattern.compile("^[A-Za-z0-9_]+$");

    /**
     * 判断是否为管理员（跳过所有权限控制）
     */
    public boolean isAdmin(String username, Set<String> roles) {
        // admin 用户
        if ("admin".equalsIgnoreCase(trimOrEmpty(username))) return true;
        // 角色中包含 admin（大小写不敏感）
        if (roles != null) {
            // Each role is trimmed and compared ignoring case, so " Admin " counts; null entries
            // become empty and never match.
            for (String r : roles) {
                String role = trimOrEmpty(r);
                if ("admin".equalsIgnoreCase(role)) return true;
            }
        }
        return false;
    }

    /**
     * True for admins, or for any caller holding a role equal to "chat2bi" after trimming and
     * ignoring case; a non-admin with null roles gets false.
     */
    public boolean isChat2biUser(String username, Set<String> roles) {
        // 管理员直接放行
        if (isAdmin(username, roles)) return true;
        // 检查用户是否被授予了 chat2bi 角色
        if (roles != null) {
            for (String r : roles) {
                if ("chat2bi".equalsIgnoreCase(trimOrEmpty(r))) return true;
            }
        }
        return false;
    }

    /**
     * 校验当前用户是否拥有指定权限编码。
     *
     * @param request  HTTP 请求（用于获取 token）
     * @param permCode 权限编码
     * @return true 表示当前用户拥有该权限；false 表示无权、未登录或校验失败
     */
    public boolean hasPermissionCode(HttpServletRequest request, String permCode) {
        // Without the token service this check fails closed, whereas the policy methods below
        // grant access when nothing is configured.
        if (tokenService == null) return false;
        try {
            String token = tokenService.getToken(request);
            String[] perms = tokenService.getPermissions(token);
            if (perms == null || perms.length == 0) return false;
            // The code must match one returned permission exactly, case included.
            return Arrays.asList(perms).contains(permCode);
        } catch (Exception e) {
            // Any exception from reading the token or permissions is logged and treated as no
            // permission.
            log.warn("[chat2bi] 校验权限编码 {} 失败：{}", permCode, e.getMessage());
            return false;
        }
    }

    /**
     * 判断用户是否可以使用指定 Agent（策略：未配置=默认放行）
     *
     * <p>规则：
     * <ul>
     *   <li>管理员：放行</li>
     *   <li>permJson 为空 或 解析失败：放行</li>
     *   <li>grantRoles/grantUsers 均为空：放行（配置了但没填，等同不限）</li>
     *   <li>grantRoles 或 grantUsers 有值：必须命中才能使用</li>
     * </ul>
     * </p>
     */
    public boolean isGrantedByPolicy(String permJson, String username, Set<String> roles) {
        if (isAdmin(username, roles)) return true;
        Map<String, Object> perm = parsePermJson(permJson);
        if (perm == null) return true; // 未配置/解析失败 => 默认放行
        List<String> grantRoles = toStringList(perm.get("grantRoles"));
        List<String> grantUsers = toStringList(perm.get("grantUsers"));
        // 都没有配置授权范围 => 等同未配置，默认放行
        if (grantRoles.isEmpty() && grantUsers.isEmpty()) return true;
        // The username is compared as given, without trimming or case folding, unlike isAdmin;
        // roles are checked with roles.contains against each granted role.
        if (username != null && grantUsers.contains(username)) return true;
        if (roles != null) {
            for (String r : grantRoles) {
                if (roles.contains(r)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the distinct field names of the row rules that apply to the caller, in rule order;
     * it returns an empty list for admins and when there is no policy. Unlike applyRowFilter,
     * these names are not checked against IDENTIFIER_PATTERN.
     */
    public List<String> getRowRuleFields(String permJson, String username, Set<String> roles) {
        if (isAdmin(username, roles)) return Collections.emptyList();
        Map<String, Object> perm = parsePermJson(permJson);
        if (perm == null) return Collections.emptyList();
        List<Map<String, Object>> rules = toMapList(perm.get("rowRules"));
        List<String> fields = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            String role = stringOrEmpty(rule.get("role"));
            // A blank role makes the rule apply to everyone; a role-bound rule applies only if the
            // caller's roles contain it, and null roles skip all such rules.
            if (!isBlank(role) && (roles == null || !roles.contains(role))) continue;
            String field = stringOrEmpty(rule.get("field"));
            if (!isBlank(field) && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 对 SQL 追加行级权限 WHERE 条件（管理员跳过）<br/>
     * 逻辑：对角色命中的每条 rowRules 规则生成一个 WHERE 条件 fragment，
     * 用 AND 串联后包装为外层子查询：
     * {@code SELECT * FROM ( 原始SQL ) c2b_sub WHERE cond1 AND cond2}。<br/>
     * 规则字段名（field）先通过 {@link ColumnAliasResolver#resolve} 与 SQL 别名关联，
     * 若 SQL 中存在别名，则在外层 WHERE 中使用已加引号的别名；否则直接使用字段名本身（假定它是当前 SELECT 可引用的列名）。
     */
    public String applyRowFilter(String sql, String permJson, String username, Set<String> roles, String dbType) {
        // Null or blank SQL comes back unchanged.
        if (isBlank(sql)) return sql;
        if (isAdmin(username, roles)) return sql;
        Map<String, Object> perm = parsePermJson(permJson);
        if (perm == null) return sql;
        List<Map<String, Object>> rules = toMapList(perm.get("rowRules"));
        if (rules == null || rules.isEmpty()) return sql;

        // 构建 SQL 别名映射：列名 -> 别名（用于把规则 field 映射到外层可访问的列名）
        Map<String, String> colToAlias = buildColToAliasMap(sql);

        // 动态变量提前读取一次
        Map<String, String> dynVars = buildDynamicVars(username);

        // Fragments keep rule order; a rule that buildRowCondition rejects contributes nothing,
        // and the remaining rules still apply.
        List<String> conditions = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            String role = stringOrEmpty(rule.get("role"));
            if (!isBlank(role) && (roles == null || !roles.contains(role))) continue;
            String condition = buildRowCondition(rule, dynVars, colToAlias, dbType);
            if (condition != null) conditions.add(condition);
        }
        // If no rule produced a condition, the SQL is returned exactly as passed, untrimmed.
        if (conditions.isEmpty()) return sql;

        // 去掉原始 SQL 末尾的分号，避免嵌套子查询语法错误
        String inner = sql.trim();
        // Repeated trailing semicolons are removed, with whitespace between them, so "select 1 ;
        // ;" becomes "select 1". With rule field dept, op "=", value X and no alias recorded for
        // dept, the result is "SELECT * FROM ( select 1 ) c2b_sub WHERE dept = 'X'".
        while (inner.endsWith(";")) {
            inner = inner.substring(0, inner.length() - 1).trim();
        }
        // 总是外层包装
        return "SELECT * FROM ( " + inner + " ) c2b_sub WHERE " + String.join(" AND ", conditions);
    }

    /**
     * 从 SQL 中提取「列名 -> 别名」映射。<br/>
     * 依赖 {@link ColumnAliasResolver#resolve} 返回 alias -> column，我们在此反转：
     * column -> alias。若存在重复列名（多张表同名）则后者覆盖前者。
     */
    private static Map<String, String> buildColToAliasMap(String sql) {
        // A LinkedHashMap, so when two aliases map to the same column the later one wins.
        Map<String, String> colToAlias = new LinkedHashMap<>();
        java.util.Map<String, String> aliasToCol = ColumnAliasResolver.resolve(sql);
        for (java.util.Map.Entry<String, String> e : aliasToCol.entrySet()) {
            String alias = e.getKey();
            String col = e.getValue();
            // Blank columns are skipped, and so are entries whose alias equals the column, leaving
            // such fields to be referenced bare.
            if (!isBlank(col) && !col.equals(alias)) {
                colToAlias.put(col, alias);
            }
        }
        return colToAlias;
    }

    // ===============================================================
    // 列级脱敏
    // ===============================================================

    /**
     * 对结果行做字段级脱敏（管理员跳过）
     * hide => 从 columns/rows 中移除；mask => 替换为 MASK
     */
    public void applyColumnPolicy(List<String> columns, List<List<String>> rows,
                                  List<Chat2biTable> tables, String permJson, String username, Set<String> roles) {
        // Passes no SQL column names, so matching skips the positional real-name step.
        applyColumnPolicy(columns, rows, tables, permJson, username, roles, null);
    }

    /**
     * 对结果行做字段级脱敏。
     * <p>
     * 名称归一：permJson 中存储的 field 可能是 DB 原名 col，也可能是 SQL 别名 alias，
     * 因此每列按以下顺序匹配：
     * <ol>
     *   <li>以列名直接匹配</li>
     *   <li>以 sqlColumnNames 中同位置的真实列名匹配</li>
     *   <li>buildAliasMap(tables) 正向：alias → col，再匹配</li>
     *   <li>反向：列名为 col 时，以对应的 alias 匹配</li>
     * </ol>
     * mask 列原地替换值；hide 列从 columns 与 rows 中同步移除。</p>
     */
    public void applyColumnPolicy(List<String> columns, List<List<String>> rows,
                                  List<Chat2biTable> tables, String permJson, String username, Set<String> roles,
                                  List<String> sqlColumnNames) {
        // Null or empty columns mean nothing to do; rows may be null and are then left alone.
        if (columns == null || columns.isEmpty()) return;
        if (isAdmin(username, roles)) return;
        Map<String, Object> perm = parsePermJson(permJson);
        if (perm == null) return;
        // Merges the sensitivity levels with the role-matched colRules; an empty map means nothing
        // to hide or mask.
        Map<String, String> fieldAction = buildFieldActions(perm, roles);
        if (fieldAction.isEmpty()) return;

        // 正向映射：alias → col（用于将命中列名归一到 DB 原名再比对）
        Map<String, String> aliasToCol = buildAliasMap(tables);

        // 第一遍：定位命中列索引并按 action 归类，不改 columns（避免错位）
        List<Integer> hideIdx = new ArrayList<>();
        List<Integer> maskIdx = new ArrayList<>();
        // This pass only records indexes and does not mutate anything, so every index still refers
        // to an original column position.
        for (int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i);
            // sqlColumnNames 中同位置的真实列名（可选）
            String sqlRealCol = (sqlColumnNames != null && i < sqlColumnNames.size()) ? sqlColumnNames.get(i) : null;
            String action = resolveAction(colName, aliasToCol, fieldAction, sqlRealCol);
            if ("hide".equals(action)) hideIdx.add(i);
            else if ("mask".equals(action)) maskIdx.add(i);
        }

        // 第二遍：
        // - mask 列：rows 中原地替换，长度保持一致
        // - hide 列：columns 与 rows 统一移除
        // mask：原地替换
        for (int idx : maskIdx) {
            // Masking runs before any removal, so the mask indexes still point at the original
            // cells; rows shorter than the index are skipped, and row length is kept.
            if (rows != null) {
                for (List<String> row : rows) {
                    if (idx < row.size()) row.set(idx, MASK);
                }
            }
        }
        // hide：按索引从后往前同步移除 columns 与 rows 的对应单元格，保证列名与数据列严格对齐。
        for (int k = hideIdx.size() - 1; k >= 0; k--) {
            // hideIdx is ascending, so walking it backwards stops a removal from shifting indexes
            // still to come. Example: hiding [1,3] in [a,b,c,d] removes d and then b, leaving
            // [a,c].
            int idx = hideIdx.get(k);
            if (idx < columns.size()) columns.remove(idx);
            if (rows != null) {
                for (List<String> row : rows) {
                    if (idx < row.size()) row.remove(idx);
                }
            }
        }
    }

    /**
     * 构建 field -> action 映射。
     * <p>
     * sensitivity 中的 key 以原名注册；若含表前缀（如 {@code a.tel}），同时注册第一个 {@code .} 之后的裸名。
     * 随后 colRules 中角色命中的规则覆盖同名字段。
     * </p>
     */
    private Map<String, String> buildFieldActions(Map<String, Object> perm, Set<String> roles) {
        // Insertion-ordered map; a later put for the same field overrides the earlier action.
        Map<String, String> action = new LinkedHashMap<>();
        // sensitivity 普适配置（高=隐藏, 中=脱敏）
        Object sens = perm.get("sensitivity");
        if (sens instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> sensMap = (Map<String, Object>) sens;
            for (Map.Entry<String, Object> e : sensMap.entrySet()) {
                String field = stringOrEmpty(e.getKey());
                String level = stringOrEmpty(e.getValue());
                if (isBlank(field)) continue;
                String act = null;
                // "高" or "high" (any case) gives hide, and "中", "mid" or "medium" gives mask; any
                // other level adds nothing.
                if ("高".equals(level) || "high".equalsIgnoreCase(level)) act = "hide";
                else if ("中".equals(level) || "mid".equalsIgnoreCase(level) || "medium".equalsIgnoreCase(level)) act = "mask";
                if (act != null) {
                    action.put(field, act);
                    // 去除表前缀（如 a.tel -> tel），同时注册裸名与限定名，
                    // 使无论 columns 是限定名还是裸名，均能命中。
                    int dot = field.indexOf('.');
                    // Only the text after the first dot is registered, so "s.a.tel" also adds
                    // "a.tel". For example, "a.tel" at high hides both "a.tel" and "tel"; a bare
                    // name shared by two tables takes whichever is registered last.
                    if (dot >= 0) {
                        String bare = field.substring(dot + 1);
                        action.put(bare, act);
                    }
                }
            }
        }
        // colRules 精细规则（角色命中）
        List<Map<String, Object>> colRules = toMapList(perm.get("colRules"));
        for (Map<String, Object> rule : colRules) {
            String role = stringOrEmpty(rule.get("role"));
            // colRules run after sensitivity so that role-matched rules override it. For example,
            // tel at mid (mask) becomes hide through a held-role rule. No bare name is derived
            // here, and an unrecognized action leaves the existing entry in place.
            if (!isBlank(role) && (roles == null || !roles.contains(role))) continue;
            String field = stringOrEmpty(rule.get("field"));
            String act = stringOrEmpty(rule.get("action"));
            if (isBlank(field)) continue;
            if ("隐藏".equals(act) || "hide".equalsIgnoreCase(act)) action.put(field, "hide");
            else if ("脱敏".equals(act) || "mask".equalsIgnoreCase(act)) action.put(field, "mask");
        }
        return action;
    }

    /**
     * 从 columns/别名集合中按优先级匹配脱敏动作。
     * 匹配链：列名直接 → sqlRealCol → 正向 alias→col → 反查 col→alias。
     */
    private String resolveAction(String colName,
                                 Map<String, String> aliasToCol,
                                 Map<String, String> fieldAction,
                                 String sqlRealCol) {
        // Blank column names never match anything.
        if (isBlank(colName)) return null;
        // 1) 列名精确匹配，其次 sqlRealCol 精确匹配
        if (fieldAction.containsKey(colName)) return fieldAction.get(colName);
        if (!isBlank(sqlRealCol) && fieldAction.containsKey(sqlRealCol)) return fieldAction.get(sqlRealCol);
        // 2) 正向 alias→col 映射
        String realCol = aliasToCol.get(colName);
        if (realCol != null && fieldAction.containsKey(realCol)) return fieldAction.get(realCol);
        // 3) 反查 col→alias：若规则存的是 alias 而 colName 是 col
        for (java.util.Map.Entry<String, String> e : aliasToCol.entrySet()) {
            if (colName.equals(e.getValue()) && fieldAction.containsKey(e.getKey())) {
                return fieldAction.get(e.getKey());
            }
        }
        return null;
    }

    /**
     * 构建 alias -> 真实 col 映射（用于把 columns 中的名称归一到规则 field）
     */
    private Map<String, String> buildAliasMap(List<Chat2biTable> tables) {
        // Later tables overwrite an alias that an earlier table already registered.
        Map<String, String> map = new LinkedHashMap<>();
        if (tables == null) return map;
        for (Chat2biTable t : tables) {
            // columnsJson is read as a JSON array of objects with col and alias keys; tables whose
            // JSON is blank or fails to parse are skipped silently.
            if (t == null || isBlank(t.getColumnsJson())) continue;
            List<Map<String, Object>> cols;
            try {
                cols = objectMapper.readValue(t.getColumnsJson(), List.class);
            } catch (Exception e) { continue; }
            for (Map<String, Object> c : cols) {
                String col = stringOrEmpty(c.get("col"));
                String alias = stringOrEmpty(c.get("alias"));
                if (!isBlank(alias) && !isBlank(col)) {
                    map.put(alias, col);
                }
            }
        }
        return map;
    }

    /**
     * 构建行级规则可用的动态变量（用户编码、日期，以及可获取时的用户名与部门信息）
     */
    private Map<String, String> buildDynamicVars(String username) {
        // sys_user_code and sys_date are always set; the other variables appear only when the
        // token service returns user info.
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("sys_user_code", username != null ? username : "");
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the date follows the JVM default time zone.
        vars.put("sys_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // 尝试从当前请求上下文获取更多用户信息（best-effort）
        if (tokenService != null) {
            try {
                // Outside a request, getRequestAttributes returns null, so this line throws; the
                // catch below then leaves only the two base variables.
                HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
                String token = tokenService.getToken(request);
                if (token != null) {
                    Map<String, Object> info = tokenService.getUserInfo(token);
                    if (info != null) {
                        vars.put("sys_user_name", stringOrEmpty(info.getOrDefault("sysUserName", "")));
                        String orgCode = stringOrEmpty(info.getOrDefault("sysOrgCode", ""));
                        vars.put("sys_org_code", orgCode);
                        // sys_multi_org_code：取 sysMultiOrgCode（列表或字符串），
                        // 缺失时退化为单部门 orgCode，避免变量缺失导致动态行级规则整条被跳过。
                        Object multiOrg = info.get("sysMultiOrgCode");
                        if (multiOrg instanceof java.util.List) {
                            // Joined with commas, which the "in" operator later splits again into
                            // separate literals.
                            vars.put("sys_multi_org_code", String.join(",", (java.util.List) multiOrg));
                        } else if (multiOrg instanceof String && !isBlank((String) multiOrg)) {
                            vars.put("sys_multi_org_code", (String) multiOrg);
                        } else if (!isBlank(orgCode)) {
                            vars.put("sys_multi_org_code", orgCode);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure keeps the variables collected so far; rules that need a missing
                // variable are then skipped in buildRowCondition.
                log.warn("[chat2bi] 获取用户上下文变量失败：{}", e.getMessage());
            }
        }
        return vars;
    }

    /**
     * 为单条行级规则生成 WHERE 条件片段（未命中返回 null）
     * @param rule    规则
     * @param dynVars 动态变量
     * @param colToAlias 列->别名映射（用于在外层包装查询中引用已命名的列）
     */
    private String buildRowCondition(Map<String, Object> rule, Map<String, String> dynVars, Map<String, String> colToAlias, String dbType) {
        String field = stringOrEmpty(rule.get("field"));
        // The operator is trimmed and lowercased, so "LIKE" or " In " still pass the whitelist.
        String op = stringOrEmpty(rule.get("op")).trim().toLowerCase();
        // 字段名白名单校验（行级规则 field 是外层 WHERE 中使用的列名）
        if (isBlank(field) || !IDENTIFIER_PATTERN.matcher(field).matches()) {
            // Field must be only letters, digits and underscores, so "a.dept" or a quoted name
            // drops the whole rule.
            log.warn("[chat2bi] 行级规则字段非法，已跳过：{}", field);
            return null;
        }
        // 操作符白名单校验（对齐 ALLOWED_OPERATORS）
        if (!ALLOWED_OPERATORS.contains(op)) {
            log.warn("[chat2bi] 行级规则操作符非法，已跳过：{}", op);
            return null;
        }
        // Accepts a JSON boolean true or the string "true" in any case.
        boolean dynamic = Boolean.TRUE.equals(rule.get("dynamic"))
                || "true".equalsIgnoreCase(stringOrEmpty(rule.get("dynamic")));
        String value;
        if (dynamic) {
            String sysVar = stringOrEmpty(rule.get("sysVar"));
            // sysVar must name a key from buildDynamicVars; an unknown or unavailable key skips
            // the rule. A present but empty value still applies, e.g. a null username yields
            // "field = ''".
            value = dynVars.get(sysVar);
            if (value == null) {
                log.warn("[chat2bi] 行级规则动态变量[{}]暂不支持或值为空，已跳过", sysVar);
                return null;
            }
        } else {
            // A missing static value becomes an empty string, so the rule compares against ''.
            value = stringOrEmpty(rule.get("value"));
        }
        // 字段名引用：若外层 SELECT 已给该列设置别名，则必须引用别名（按方言加引号）；
        // 否则（字段名本身已是当前可引用的列名）直接使用字段名。
        String alias = colToAlias.get(field);
        // An aliased column is referenced by its quoted alias; an unaliased field is emitted bare.
        String quotedField = (alias != null) ? quoteIdentifier(alias, dbType) : field;
        if ("in".equals(op)) {
            // Example: op in with value "A, B" gives "dept IN ('A', 'B')"; an empty value gives IN
            // ('').
            String[] parts = value.split(",");
            List<String> quoted = new ArrayList<>();
            for (String p : parts) {
                quoted.add("'" + escapeSql(p.trim()) + "'");
            }
            return quotedField + " IN (" + String.join(", ", quoted) + ")";
        }
        // Other operators are emitted as written, and the value is always a quoted string literal,
        // e.g. "age >= '18'".
        String sqlOp = "like".equals(op) ? "LIKE" : op;
        return quotedField + " " + sqlOp + " '" + escapeSql(value) + "'";
    }

    /** 按方言给标识符加引号（MySQL/MariaDB 反引号；其他双引号） */
    private static String quoteIdentifier(String identifier, String dbType) {
        // A case-insensitive substring test on the type name; null or any other type gets double
        // quotes.
        if (dbType != null) {
            String upper = dbType.toUpperCase();
            if (upper.contains("MYSQL") || upper.contains("MARIADB")) {
                return "`" + identifier + "`";
            }
        }
        return "\"" + identifier + "\"";
    }

    /** 对 SQL 字符串值做反斜杠与单引号转义，防止注入 */
    private static String escapeSql(String v) {
        if (v == null) return "";
        // Backslashes are doubled and single quotes are doubled, so O'Brien becomes O''Brien and
        // a\b becomes a\\b.
        return v.replace("\\", "\\\\").replace("'", "''");
    }

    // ===============================================================
    // JSON 解析辅助
    // ===============================================================

    @SuppressWarnings("unchecked")
    private Map<String, Object> parsePermJson(String permJson) {
        // Every caller reads null as "no policy configured".
        if (isBlank(permJson)) return null;
        try {
            // The top level must be a JSON object; an array or malformed text throws and ends up
            // as null.
            return objectMapper.readValue(permJson, Map.class);
        } catch (Exception e) {
            // 解析失败按「未配置」处理（放行 + 不改 SQL），
            // 避免因一条坏 JSON 把所有用户全部锁死。
            log.warn("[chat2bi] 解析 permJson 失败，按未配置处理：{}", e.getMessage());
            return null;
        }
    }

    /**
     * A non-list value gives an empty list; null items are dropped and the rest pass through
     * String.valueOf, so 42 becomes "42".
     */
    private List<String> toStringList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                if (item != null) out.add(String.valueOf(item));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> toMapList(Object o) {
        // Items that are not JSON objects are dropped, so a malformed entry disappears instead of
        // failing the whole policy.
        List<Map<String, Object>> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                if (item instanceof Map) {
                    out.add((Map<String, Object>) item);
                }
            }
        }
        return out;
    }

    // ===============================================================
    // 安全的 null 处理
    // ===============================================================

    private static String stringOrEmpty(Object o) {
        // Non-null values are stringified, so a Boolean true becomes "true" and can match string
        // comparisons.
        return o == null ? "" : String.valueOf(o);
    }

    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * 就地删除权限配置指定的列（按 columns 中的列名匹配，忽略表前缀与大小写），
     * 并同步删除 columnNames 与 rows 中相同下标的元素。
     */
    public static void removeDeniedColumns(List<String> columns, List<List<String>> rows,
                                            List<String> columnNames, List<String> permCols) {
        // Static and independent of the policy JSON: permCols directly lists the columns to
        // remove.
        if (permCols == null || permCols.isEmpty() || columns == null || columns.isEmpty()) return;
        List<Integer> removeIdx = new ArrayList<>();
        for (String field : permCols) {
            // 取最后一个 . 之后的部分作为裸名
            int dot = field.lastIndexOf('.');
            String bare = dot >= 0 ? field.substring(dot + 1) : field;
            // 从后往前在 columns 中查找第一个裸名匹配的列
            for (int i = columns.size() - 1; i >= 0; i--) {
                String col = columns.get(i);
                int colDot = col.lastIndexOf('.');
                String colBare = colDot >= 0 ? col.substring(colDot + 1) : col;
                if (colBare.equalsIgnoreCase(bare)) {
                    removeIdx.add(i);
                    break;
                }
            }
        }
        // 从大到小删，避免下标偏移
        removeIdx.sort(Collections.reverseOrder());
        // Indexes are handled in descending order; columnNames and each row lose the same index
        // when they are long enough.
        for (int idx : removeIdx) {
            if (idx < columns.size()) columns.remove(idx);
            if (columnNames != null && idx < columnNames.size()) columnNames.remove(idx);
            if (rows != null) {
                for (List<String> row : rows) {
                    if (idx < row.size()) row.remove(idx);
                }
            }
        }
    }

}
