/*
 * Enforces per-Ask access, column hiding and masking, and row-level filtering, all driven by a
 * permission JSON parsed with Jackson. Most public checks start with isAdmin, which means no
 * restriction, then parsePerm, where blank or unparseable JSON means no configuration. Row rules
 * become SQL conditions in buildCondition, using runtime values from buildDynamicVars and output
 * aliases taken from the SQL, and applyRowRules wraps the original query in a subquery filtered by
 * them. Column rules merge sensitivity levels and role-matched colRules into one field-to-action
 * map, which applyColumnRulesWithNames, touchesColumns and getRestrictedFields share, matching
 * result columns through table alias metadata.
 */
package org.jeecg.modules.chat2bi.ask.support;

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
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.mongo.CalciteSqlHelper;
import org.jeecg.modules.chat2bi.common.Chat2biGuardMode;
import org.jeecg.modules.chat2bi.meta.dict.SqlAliasParser;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 字段脱敏（按角色 + sensitivity 级联）+ 行级权限 SQL 改写（支持动态变量）。
 * <p>bean 名固定为 {@code chat2biPermHelper}。</p>
 * <p>权限主体按 username 匹配（非 userId）。</p>
 */
@Slf4j
@Component("chat2biPermHelper")
public class PermissionHelper {

    /**
     * Optional and resolved lazily; when it is absent, hasPermission returns false and
     * buildDynamicVars supplies only sys_user_code and sys_date.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /**
     * One shared Jackson mapper parses both the permission JSON and each table's columnsJson; it
     * is only used for reads here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    // 脱敏占位符
    private static final String maskValue = "***";
    // 行级规则合法操作符白名单（已归一化的小写形式）
    private static final Set<String> allowedOperators = new LinkedHashSet<>(Arrays.asList(
            "=", "!=", "<>", ">", ">=", "<", "<=", "like", "in", "not in", "contains"));

    /** 把 UI 下拉框别名归一为标准 SQL 操作符（≥→>= 等），其余合并连续空白后返回。 */
    private static String normalizeOperator(String op) {
        // Receives the trimmed, lower-cased op from buildCondition; e.g. "not   in" collapses to
        // "not in", which is whitelisted, while an unknown op comes back unchanged and is rejected
        // later.
        switch (op) {
            case "≠": return "<>";
            case "≥": return ">=";
            case "≤": return "<=";
            case "包含": return "contains";
            default: return op.replaceAll("\\s+", " ");
        }
    }
    // 行级规则字段名合法性：仅允许字母/数字/下划线，防止注入
    private static final Pattern fieldNamePattern = Pattern.compile("^[A-Za-z0-9_]+$");
    /**
     * Message carried by every IllegalStateException from buildCondition; describeBadRule may
     * append the offending field name to it.
     */
    static final String invalidRuleMessage =
            "行级数据权限规则配置不合法，已拒绝执行，请联系管理员检查权限配置";

    /**
     * The username "admin" matches after trimming, in any case; a null username counts as empty
     * and a null role set is skipped.
     */
    public boolean isAdmin(String username, Set<String> roles) {
        if ("admin".equalsIgnoreCase(trimOrEmpty(username))) return true;
        if (roles != null) {
            for (String r : roles) {
                String role = trimOrEmpty(r).toLowerCase();
                // Only the role "admin" counts (trimmed, any case), like the username check above.
                if (role.equals("admin")) return true;
            }
        }
        return false;
    }

    /**
     * 判断用户是否拥有 chat2bi 智能取数权限。
     * 管理员始终放行；普通用户需拥有名为 chat2bi 的系统角色才可使用。
     */
    public boolean canUseChat2bi(String username, Set<String> roles) {
        // Admins pass first; otherwise any role equal to chat2bi, trimmed and case-insensitive,
        // grants use, and a null role set denies.
        if (isAdmin(username, roles)) return true;
        if (roles != null) {
            for (String r : roles) {
                if ("chat2bi".equalsIgnoreCase(trimOrEmpty(r))) return true;
            }
        }
        return false;
    }

    /**
     * 校验当前请求主体是否被授予指定权限编码。
     *
     * <p>实现细节：</p>
     * <ul>
     *   <li>以 {@link JmReportTokenServiceI#getToken} 取当前登录 token，再以
     *       {@link JmReportTokenServiceI#getPermissions} 取完整权限编码数组；</li>
     *   <li>tokenService 未注入、权限数组为空或任意异常一律视为「无权限」；</li>
     *   <li><b>不</b>短路放行管理员：管理员能力由 {@link #isAdmin} 单独判定。</li>
     * </ul>
     *
     * @param request  当前 HTTP 请求（含 token，用于反查权限）
     * @param permCode 待校验的权限编码
     * @return {@code true} 表示该用户被授予该编码
     */
    public boolean hasPermission(HttpServletRequest request, String permCode) {
        // With no token service no permission codes can be looked up, so the answer is false
        // rather than an exception.
        if (tokenService == null) return false;
        try {
            String token = tokenService.getToken(request);
            String[] perms = tokenService.getPermissions(token);
            if (perms == null || perms.length == 0) return false;
            // Exact, case-sensitive comparison of permCode against each returned code.
            return Arrays.asList(perms).contains(permCode);
        } catch (Exception e) {
            log.warn("[chat2bi] 校验权限编码 {} 失败：{}", permCode, e.getMessage());
            return false;
        }
    }

    /**
     * 判断用户是否有权使用该 Ask。
     * permJson 中 grantRoles / grantUsers 均为空 → 不限制。
     * 管理员始终放行。
     */
    public boolean isGranted(String permJson, String username, Set<String> roles) {
        if (isAdmin(username, roles)) return true;
        Map<String, Object> perm = parsePerm(permJson);
        if (perm == null) return true; // 无权限配置 = 公开
        // Missing or non-list values become empty lists, so e.g. {"grantRoles":[]} with no
        // grantUsers makes the Ask public.
        List<String> grantRoles = toStringList(perm.get("grantRoles"));
        List<String> grantUsers = toStringList(perm.get("grantUsers"));
        if (grantRoles.isEmpty() && grantUsers.isEmpty()) return true;
        // Users match on the exact username and roles on exact strings, both case-sensitive; a
        // null role set skips the role check.
        if (username != null && grantUsers.contains(username)) return true;
        if (roles != null) for (String r : grantRoles) if (roles.contains(r)) return true;
        return false;
    }

    /**
     * 取该用户对应的所有行级规则字段（去重、有序）。
     * 与 {@link #applyRowRules} 共享同一角色匹配逻辑；管理员返回空 list。
     */
    public List<String> getRowRuleFields(String permJson, String username, Set<String> roles) {
        if (isAdmin(username, roles)) return Collections.emptyList();
        Map<String, Object> perm = parsePerm(permJson);
        if (perm == null) return Collections.emptyList();
        List<Map<String, Object>> rules = toMapList(perm.get("rowRules"));
        List<String> fields = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            String role = toStringOrEmpty(rule.get("role"));
            // A rule with a blank role applies to everyone; a rule with a role applies only when
            // the caller's set holds that exact string, and a null set skips every role-bound
            // rule.
            if (!isBlank(role) && (roles == null || !roles.contains(role))) continue;
            String field = toStringOrEmpty(rule.get("field"));
            // List.contains keeps first-seen order without duplicates; unlike applyRowRules, field
            // names are not validated here.
            if (!isBlank(field) && !fields.contains(field)) fields.add(field);
        }
        return fields;
    }

    /**
     * 把 permJson 中当前用户匹配的 rowRules 注入到 SQL：用子查询包装 + WHERE 后拼条件。
     * <pre>
     *   原：SELECT c2b_201_202_5 FROM products WHERE orders_num &gt; 1
     *   新：SELECT * FROM (
     *           SELECT c2b_201_202_5 FROM products WHERE orders_num &gt; 1
     *        ) c2b_sub WHERE c2b_201_202_5 &lt; 200000
     * </pre>
     * 好处：①原 SQL 内部 GROUP BY/ORDER BY/LIMIT 完全保留；
     *      ②条件引用 SELECT 输出列的别名。
     * 包装前先剥掉原 SQL 尾部分号。
     */
    public String applyRowRules(String sql, String permJson, String username, Set<String> roles, String dbType) {
        // Blank SQL and admins get the SQL back unchanged, as do a missing config and an empty
        // rowRules list.
        if (isBlank(sql) || isAdmin(username, roles)) return sql;
        Map<String, Object> perm = parsePerm(permJson);
        if (perm == null) return sql;
        List<Map<String, Object>> rules = toMapList(perm.get("rowRules"));
        if (rules.isEmpty()) return sql;

        // 物理列 → 输出别名映射：行级 field 是物理列名，子查询里 WHERE 引用须用输出别名（c2b_xxx）
        Map<String, String> colToAlias = buildColToAlias(sql);
        // Built once per call, so every rule in this query sees the same sys_date and the same
        // token lookup.
        Map<String, String> dynVars = buildDynamicVars(username);
        List<String> conditions = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            String role = toStringOrEmpty(rule.get("role"));
            if (!isBlank(role) && (roles == null || !roles.contains(role))) continue;
            String condition;
            try {
                // buildCondition throws IllegalStateException for a bad field name, a bad operator
                // or an unavailable dynamic variable; in strict guard mode it propagates and the
                // query is refused.
                condition = buildCondition(rule, dynVars, colToAlias, dbType);
            } catch (IllegalStateException e) {
                // strict 模式直接拒绝；否则跳过该条规则并告警
                if (Chat2biGuardMode.isStrict()) throw e;
                log.warn("[chat2bi] 兼容模式：行级规则不合法，已跳过该条（设置 jeecg.chat2bi.guard-mode=strict 可改为拒绝执行）{}",
                        describeBadRule(rule));
                continue;
            }
            if (condition != null) conditions.add(condition);
        }
        // When no rule matched or every matching rule was skipped, the SQL is returned unwrapped.
        if (conditions.isEmpty()) return sql;
        // e.g. "SELECT 1;;" becomes "SELECT 1", so no semicolon ends up inside the wrapping
        // parentheses.
        String inner = sql.trim();
        while (inner.endsWith(";")) inner = inner.substring(0, inner.length() - 1).trim();
        // Conditions are joined with AND, so every matching rule must hold; e.g. two rules give
        // SELECT * FROM ( <sql> ) c2b_sub WHERE a = 'x' AND b IN ('1', '2').
        return "SELECT * FROM ( " + inner + " ) c2b_sub WHERE " + String.join(" AND ", conditions);
    }

    /** 收集 SQL SELECT 输出中 物理列 -> 别名 的映射，供行级 WHERE 引用 SELECT 列。 */
    private static Map<String, String> buildColToAlias(String sql) {
        // SqlAliasParser yields alias to column; entries with a blank column or an alias equal to
        // the column are dropped, and the map is inverted so buildCondition can look up the alias
        // from a physical column. If two aliases share a column, the one iterated last wins.
        Map<String, String> colToAlias = new LinkedHashMap<>();
        Map<String, String> aliasToCol = SqlAliasParser.parseAliases(sql);
        for (Map.Entry<String, String> e : aliasToCol.entrySet()) {
            String alias = e.getKey(), col = e.getValue();
            if (!isBlank(col) && !col.equals(alias)) colToAlias.put(col, alias);
        }
        return colToAlias;
    }

    /**
     * 对 SQL 查询结果应用列级权限（隐藏整列 / 脱敏数据值）。
     *
     * <p>逻辑：</p>
     * <ol>
     *   <li>管理员直接放行；permJson 为空放行；</li>
     *   <li>从 permJson 构建列级规则（字段名 → hide/mask）：
     *       先取 sensitivity（高→hide、中→mask），
     *       再取 colRules 中与当前用户匹配的规则；同字段后者覆盖前者；</li>
     *   <li>建立列别名 → 真实列名映射（使用 tables.columnsJson 中的 col/alias）；</li>
     *   <li>遍历 columns 索引，对每列根据规则决定处置；</li>
     *   <li>隐藏 → 记录索引，最后倒序删整列（倒序避免索引偏移）；</li>
     *   <li>脱敏 → 把 rows 中该列字段值替换为 {@code ***}。</li>
     * </ol>
     */
    public void applyColumnRules(List<String> columns, List<List<String>> rows,
                                 List<Chat2biTable> tables,
                                 String permJson, String username, Set<String> roles) {
        // Passes no output column names, so the SQL-column step of resolveColumnAction never
        // fires.
        applyColumnRulesWithNames(columns, rows, tables, permJson, username, roles, null);
    }

    /**
     * 同 {@link #applyColumnRules}，但额外接受 {@code columnNames}（SQL 结果的输出列名）。
     *
     * <p>当结果列名无法经 {@link #buildAliasToColumnMap(List)} 的别名映射反查时，
     * columnNames 提供原始 SQL 输出列名，可直接用于权限字段匹配。</p>
     */
    public void applyColumnRulesWithNames(List<String> columns, List<List<String>> rows,
                                 List<Chat2biTable> tables,
                                 String permJson, String username, Set<String> roles,
                                 List<String> columnNames) {
        // Columns and rows stay untouched for empty columns, admins, missing config, or when no
        // field ends up with an action.
        if (columns == null || columns.isEmpty()) return;
        if (isAdmin(username, roles)) return;
        Map<String, Object> perm = parsePerm(permJson);
        if (perm == null) return;

        Map<String, String> fieldAction = buildFieldActions(perm, roles);
        if (fieldAction.isEmpty()) return;

        Map<String, String> aliasToCol = buildAliasToColumnMap(tables);
        List<Integer> hideIdx = new ArrayList<>();
        List<Integer> maskIdx = new ArrayList<>();
        // Every column is decided first on its original index before anything changes; columnNames
        // is aligned with columns by index and may be shorter.
        for (int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i);
            String sqlRealCol = (columnNames != null && i < columnNames.size()) ? columnNames.get(i) : null;
            String action = resolveColumnAction(colName, aliasToCol, fieldAction, sqlRealCol);
            if ("hide".equals(action)) hideIdx.add(i);
            else if ("mask".equals(action)) maskIdx.add(i);
        }

        // 脱敏：替换值
        for (int idx : maskIdx) {
            if (rows == null) continue;
            for (List<String> row : rows) {
                // Rows shorter than the index are left as they are.
                if (idx < row.size()) row.set(idx, maskValue);
            }
        }
        // 隐藏：倒序删列（保证前面的索引先删不影响后面）
        for (int k = hideIdx.size() - 1; k >= 0; k--) {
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
     * 结果列中是否含被 hide/mask 的字段（匹配口径同 applyColumnRules 的 resolveColumnAction）。
     */
    public boolean touchesColumns(List<String> columns, List<Chat2biTable> tables,
                                  String permJson, String username, Set<String> roles,
                                  List<String> columnNames) {
        // Same early exits and per-column matching as applyColumnRulesWithNames, but it returns
        // true at the first column with any action and changes nothing.
        if (columns == null || columns.isEmpty()) return false;
        if (isAdmin(username, roles)) return false;
        Map<String, Object> perm = parsePerm(permJson);
        if (perm == null) return false;
        Map<String, String> fieldAction = buildFieldActions(perm, roles);
        if (fieldAction.isEmpty()) return false;
        Map<String, String> aliasToCol = buildAliasToColumnMap(tables);
        for (int i = 0; i < columns.size(); i++) {
            String sqlRealCol = (columnNames != null && i < columnNames.size()) ? columnNames.get(i) : null;
            if (resolveColumnAction(columns.get(i), aliasToCol, fieldAction, sqlRealCol) != null) return true;
        }
        return false;
    }

    /**
     * 取该用户所有受限字段名（hide/mask 都算：敏感级 + colRules 结果）。
     * 键含字段名、物理列名、别名。
     * 管理员/无配置返空集（不限制）。
     */
    public Set<String> getRestrictedFields(String permJson, List<Chat2biTable> tables, String username, Set<String> roles) {
        // LinkedHashSet：保序 + 去重
        Set<String> out = new LinkedHashSet<>();
        if (isAdmin(username, roles)) return out;
        Map<String, Object> perm = parsePerm(permJson);
        if (perm == null) return out;
        Map<String, String> fieldAction = buildFieldActions(perm, roles);
        if (fieldAction.isEmpty()) return out;
        Map<String, String> aliasToCol = buildAliasToColumnMap(tables);
        // e.g. sensitivity high on "t.price" yields keys "t.price" and "price"; if table metadata
        // maps alias "p" to column "price", "p" is added too. These lookups are case-sensitive,
        // unlike resolveColumnAction.
        for (String fieldName : fieldAction.keySet()) {
            out.add(fieldName);
            if (aliasToCol.containsKey(fieldName)) out.add(aliasToCol.get(fieldName)); // 别名 → 物理列
            for (Map.Entry<String, String> e : aliasToCol.entrySet()) {
                if (fieldName.equals(e.getValue())) out.add(e.getKey());               // 物理列 → 别名
            }
        }
        return out;
    }

    /**
     * 构建 字段名 → hide/mask 的合并映射。
     *
     * <p>来源：</p>
     * <ul>
     *   <li>{@code sensitivity}：高→hide，中→mask，其它不处理；</li>
     *   <li>{@code colRules}：与用户匹配的规则；同字段后者覆盖前者。</li>
     * </ul>
     */
    private Map<String, String> buildFieldActions(Map<String, Object> perm, Set<String> roles) {
        // Sensitivity entries go in first and colRules after, so a matching colRule on the same
        // key replaces the sensitivity action, and among colRules the last matching one wins.
        Map<String, String> action = new LinkedHashMap<>();
        // 1) sensitivity（高→hide，中→mask）
        Object sens = perm.get("sensitivity");
        if (sens instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) sens).entrySet()) {
                String field = toStringOrEmpty(e.getKey());
                String level = toStringOrEmpty(e.getValue());
                if (isBlank(field)) continue;
                String act = null;
                // Other levels, such as low, add no action.
                if ("高".equals(level) || "high".equalsIgnoreCase(level)) act = "hide";
                else if ("中".equals(level) || "mid".equalsIgnoreCase(level) || "medium".equalsIgnoreCase(level)) act = "mask";
                if (act != null) {
                    action.put(field, act);
                    // 字段含 . 时，同时登记第一个点之后的部分
                    int dot = field.indexOf('.');
                    // e.g. "orders.amount" marked high registers "orders.amount" and "amount" as
                    // hide; "a.b.c" also registers "b.c".
                    if (dot >= 0) action.put(field.substring(dot + 1), act);
                }
            }
        }
        // 2) colRules（按角色匹配）
        for (Map<String, Object> rule : toMapList(perm.get("colRules"))) {
            String role = toStringOrEmpty(rule.get("role"));
            // Same role matching as for row rules: blank role means everyone, otherwise an exact
            // role in the caller's set.
            if (!isBlank(role) && (roles == null || !roles.contains(role))) continue;
            String field = toStringOrEmpty(rule.get("field"));
            String act = toStringOrEmpty(rule.get("action"));
            if (isBlank(field)) continue;
            // An unrecognised action is ignored and does not clear an earlier sensitivity action
            // for that field.
            if ("隐藏".equals(act) || "hide".equalsIgnoreCase(act)) action.put(field, "hide");
            else if ("脱敏".equals(act) || "mask".equalsIgnoreCase(act)) action.put(field, "mask");
        }
        return action;
    }

    /**
     * 解析结果列名作为权限字段键，按多种命中顺序找匹配：
     * <ol>
     *   <li>colName 直接命中 fieldAction；</li>
     *   <li>sqlRealCol（SQL 输出列名）直接命中；</li>
     *   <li>colName 经 aliasToCol 反查得到 realCol，realCol 命中；</li>
     *   <li>aliasToCol 反向遍历：colName 等于某物理列时，用其别名对着 fieldAction 命中；</li>
     * </ol>
     * 任一命中返回 action（hide/mask），全未命中返回 null（不处理）。
     */
    private String resolveColumnAction(String colName,
                                       Map<String, String> aliasToCol,
                                       Map<String, String> fieldAction,
                                       String sqlRealCol) {
        // A blank result column name never matches any rule.
        if (isBlank(colName)) return null;
        // 1) 结果列名直接命中
        String hit = lookupAction(fieldAction, colName);
        if (hit != null) return hit;
        // 2) SQL 真实列名直接命中
        if (!isBlank(sqlRealCol)) {
            hit = lookupAction(fieldAction, sqlRealCol);
            if (hit != null) return hit;
        }
        // 3) aliasToCol 正向反查
        String realCol = aliasToCol.get(colName);
        if (realCol != null) {
            hit = lookupAction(fieldAction, realCol);
            if (hit != null) return hit;
        }
        // 4) 反向：colName 是物理列时经别名对着 fieldAction 命中
        for (Map.Entry<String, String> e : aliasToCol.entrySet()) {
            // e.g. result column "PRICE" with metadata alias "p" for column "price" picks up a
            // rule on "p"; when several aliases share the column, the first in map order that has
            // an action wins.
            if (colName.equalsIgnoreCase(e.getValue())) {
                hit = lookupAction(fieldAction, e.getKey());
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** 大小写敏感优先；退化为忽略大小写（兼容部分库/驱动返回的列名大小写不一致）。 */
    private static String lookupAction(Map<String, String> fieldAction, String key) {
        // Exact match first; the fallback returns the first case-insensitive key in insertion
        // order, so keys differing only by case resolve to the earlier one.
        String exact = fieldAction.get(key);
        if (exact != null) return exact;
        for (Map.Entry<String, String> e : fieldAction.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return null;
    }

    /** 从 tables.columnsJson 建别名 → 真实列名映射。 */
    private Map<String, String> buildAliasToColumnMap(List<Chat2biTable> tables) {
        // Skips null tables, blank or unparseable columnsJson, and entries lacking either col or
        // alias; a later table's duplicate alias overwrites an earlier one.
        Map<String, String> map = new LinkedHashMap<>();
        if (tables == null) return map;
        for (Chat2biTable t : tables) {
            if (t == null || isBlank(t.getColumnsJson())) continue;
            List<Map<String, Object>> cols;
            try { cols = mapper.readValue(t.getColumnsJson(), List.class); }
            catch (Exception e) { continue; }
            for (Map<String, Object> colDef : cols) {
                String col = toStringOrEmpty(colDef.get("col"));
                String alias = toStringOrEmpty(colDef.get("alias"));
                if (!isBlank(alias) && !isBlank(col)) map.put(alias, col);
            }
        }
        return map;
    }

    /**
     * 取当前用户的运行时变量（用于 rowRules 的 dynamic 取值）。
     *
     * <p>sys_user_code、sys_date 总是可用；sys_user_name / sys_org_code / sys_multi_org_code
     * 在取不到请求或 tokenService 异常时缺失，引用它们的行级规则会被判为不合法
     * （见 {@link #applyRowRules}）。</p>
     */
    private Map<String, String> buildDynamicVars(String username) {
        // A null username gives an empty sys_user_code, so a dynamic rule on it then compares
        // against ''.
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("sys_user_code", username != null ? username : "");
        // Current date in yyyy-MM-dd form, using the JVM default time zone.
        vars.put("sys_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        if (tokenService != null) {
            try {
                // 无请求上下文时取 request 会抛异常，落入下方 catch（warn 日志）
                HttpServletRequest request =
                        ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
                // A null token or null user info leaves the name and organisation variables unset,
                // so rules using them are rejected.
                String token = tokenService.getToken(request);
                if (token != null) {
                    Map<String, Object> info = tokenService.getUserInfo(token);
                    if (info != null) {
                        // Missing keys become empty strings, so these two variables are present
                        // but may be blank.
                        vars.put("sys_user_name", toStringOrEmpty(info.getOrDefault("sysUserName", "")));
                        String orgCode = toStringOrEmpty(info.getOrDefault("sysOrgCode", ""));
                        vars.put("sys_org_code", orgCode);
                        Object multiOrg = info.get("sysMultiOrgCode");
                        // A list is comma-joined, e.g. [A01, A02] becomes "A01,A02", which an in
                        // rule splits back apart; otherwise a non-blank string is used, and
                        // failing that the single org code when it is not blank.
                        if (multiOrg instanceof List) {
                            vars.put("sys_multi_org_code", String.join(",", (List<String>) multiOrg));
                        } else if (multiOrg instanceof String && !isBlank((String) multiOrg)) {
                            vars.put("sys_multi_org_code", (String) multiOrg);
                        } else if (!isBlank(orgCode)) {
                            vars.put("sys_multi_org_code", orgCode);
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("[chat2bi] 获取用户上下文变量失败：{}", e.getMessage());
            }
        }
        return vars;
    }

    /** 日志/报错辅助：规则不合法时仅在字段名安全时附上该字段名，否则返回空串。 */
    private static String describeBadRule(Map<String, Object> rule) {
        // Only a field of at most 64 letters, digits, underscores or dots is echoed; anything else
        // gives an empty suffix, so other rule text stays out of the message.
        String field = rule == null ? "" : toStringOrEmpty(rule.get("field"));
        return (field == null || field.isEmpty() || field.length() > 64
                || !field.matches("^[\\p{L}\\p{N}_.]+$"))
                ? "" : "（出错规则的字段：" + field + "）";
    }

    /**
     * 拼一条行级条件。
     * <ul>
     *   <li>规则字段名须字母/数字/下划线；不合法 → 抛拒绝异常。</li>
     *   <li>操作符大小写不敏感（兼容别名 ≥/≤/≠/包含），须在白名单内；否则拒绝执行。</li>
     *   <li>命中输出别名时按方言给别名加引号（MySQL/Calcite 反引号、其它双引号）；值做转义。</li>
     * </ul>
     */
    private String buildCondition(Map<String, Object> rule, Map<String, String> dynVars, Map<String, String> colToAlias,
                                   String dbType) {
        // Field and operator are checked before the value is read, so either one being bad rejects
        // the rule whatever its value.
        String field = toStringOrEmpty(rule.get("field"));
        String op = normalizeOperator(toStringOrEmpty(rule.get("op")).trim().toLowerCase());
        // 字段名仅允许字母/数字/下划线，防注入；不合法 → 拒绝执行
        if (isBlank(field) || !fieldNamePattern.matcher(field).matches()) {
            log.warn("[chat2bi] 行级规则字段非法，已拒绝执行：{}", field);
            throw new IllegalStateException(invalidRuleMessage + describeBadRule(rule));
        }
        if (!allowedOperators.contains(op)) {
            log.warn("[chat2bi] 行级规则操作符非法，已拒绝执行：{}", op);
            throw new IllegalStateException(invalidRuleMessage + describeBadRule(rule));
        }
        // dynamic may be a JSON boolean or the string "true" in any case; anything else uses the
        // static value.
        boolean dynamic = Boolean.TRUE.equals(rule.get("dynamic"))
                || "true".equalsIgnoreCase(toStringOrEmpty(rule.get("dynamic")));
        String value;
        if (dynamic) {
            String sysVar = toStringOrEmpty(rule.get("sysVar"));
            // A sysVar name that buildDynamicVars did not set causes rejection instead of a
            // comparison against an empty value.
            value = dynVars.get(sysVar);
            if (value == null) {
                log.warn("[chat2bi] 行级规则动态变量[{}]暂不支持或取不到值，已拒绝执行", sysVar);
                throw new IllegalStateException(invalidRuleMessage + describeBadRule(rule));
            }
        } else {
            // A missing static value becomes an empty string, so e.g. op = gives field = ''.
            value = toStringOrEmpty(rule.get("value"));
        }
        // 行级规则 field 是物理列名；子查询包装下须引用其在 SELECT 里的输出别名，未命中退化原名。
        String alias = colToAlias.get(field);
        // Without an alias the bare field is used unquoted; the earlier pattern check limits it to
        // letters, digits and underscores.
        String quotedField = alias != null ? quoteIdentifier(alias, dbType) : field;
        if ("in".equals(op) || "not in".equals(op)) {
            // e.g. value "A01, A02" with in gives field IN ('A01', 'A02'); each part is trimmed
            // and escaped, and an empty value gives IN ('').
            String[] parts = value.split(",");
            List<String> quoted = new ArrayList<>();
            for (String p : parts) quoted.add("'" + escapeValue(p.trim(), dbType) + "'");
            return quotedField + ("in".equals(op) ? " IN (" : " NOT IN (") + String.join(", ", quoted) + ")";
        }
        if ("contains".equals(op)) {
            // Value is wrapped in % on both sides for a substring match, e.g. contains "bj" gives
            // field LIKE '%bj%'.
            return quotedField + " LIKE '%" + escapeValue(value, dbType) + "%'";
        }
        // Remaining whitelisted operators are emitted unchanged apart from like being upper-cased;
        // e.g. >= 100 becomes field >= '100', always with a quoted literal.
        String sqlOp = "like".equals(op) ? "LIKE" : op;
        return quotedField + " " + sqlOp + " '" + escapeValue(value, dbType) + "'";
    }

    /** 按方言给标识符加引号：MySQL/MariaDB/Calcite 用反引号，其它用双引号。 */
    private static String quoteIdentifier(String identifier, String dbType) {
        // A null dbType or any other database gets double quotes; the check is a substring test on
        // the upper-cased type name.
        if (dbType != null) {
            String upper = dbType.toUpperCase();
            if (upper.contains("MYSQL") || upper.contains("MARIADB") || CalciteSqlHelper.isCalcite(dbType)) {
                return "`" + identifier + "`";
            }
        }
        return "\"" + identifier + "\"";
    }

    /**
     * SQL 字面量转义防注入：
     * <ul>
     *   <li>Calcite：只把单引号转为两个单引号。</li>
     *   <li>其它方言：反斜杠翻倍，单引号转为两个单引号。</li>
     * </ul>
     */
    private static String escapeValue(String v, String dbType) {
        // A null value becomes an empty literal. In every dialect a single quote is doubled;
        // outside Calcite each backslash is also doubled.
        if (v == null) return "";
        if (CalciteSqlHelper.isCalcite(dbType)) {
            // ANSI 风格:只转单引号
            return v.replace("'", "''");
        }
        // 反斜杠 → \\ + 单引号 → ''
        return v.replace("\\", "\\\\").replace("'", "''");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parsePerm(String permJson) {
        // Blank or malformed JSON yields null, which every caller treats as no configuration at
        // all.
        if (isBlank(permJson)) return null;
        try { return mapper.readValue(permJson, Map.class); }
        catch (Exception e) {
            log.warn("[chat2bi] 解析 permJson 失败，按未配置处理：{}", e.getMessage());
            return null;
        }
    }

    private List<String> toStringList(Object o) {
        // Non-list input gives an empty list; null items are dropped and the rest turned into
        // strings, so numbers compare as their text.
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) if (item != null) out.add(String.valueOf(item));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> toMapList(Object o) {
        // Entries that are not JSON objects are dropped without a warning.
        List<Map<String, Object>> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                if (item instanceof Map) out.add((Map<String, Object>) item);
            }
        }
        return out;
    }

    /**
     * 从 columns/rows/columnNames 中删除指定列。
     * 支持带限定前缀（xxx.col）和裸列名两种格式，按最后一个点之后的列名忽略大小写匹配。
     *
     * @param columns     列头
     * @param rows        数据行（可为 null）
     * @param columnNames SQL 真实列名（可为 null）
     * @param permCols    需删除的列标识列表
     */
    public static void removePermColumns(List<String> columns,
                                         List<List<String>> rows,
                                         List<String> columnNames,
                                         List<String> permCols) {
        // Static and independent of roles or permJson; it only removes columns by name.
        if (permCols == null || permCols.isEmpty() || columns == null || columns.isEmpty()) return;
        List<Integer> removeIdx = new ArrayList<>();
        for (String field : permCols) {
            // e.g. "t.Price" reduces to "Price" and matches columns "price" or "x.PRICE".
            String bare = field.lastIndexOf('.') >= 0 ? field.substring(field.lastIndexOf('.') + 1) : field;
            // The scan runs from the right and stops at the first match not taken yet, so each
            // permCol removes at most one column, the rightmost matching one still left.
            for (int i = columns.size() - 1; i >= 0; i--) {
                String col = columns.get(i);
                String colBare = col.lastIndexOf('.') >= 0 ? col.substring(col.lastIndexOf('.') + 1) : col;
                if (colBare.equalsIgnoreCase(bare) && !removeIdx.contains(i)) {
                    removeIdx.add(i);
                    break;
                }
            }
        }
        // Descending order keeps lower indices valid while removing; columns, columnNames and rows
        // lose the same positions so they stay aligned.
        removeIdx.sort(Collections.reverseOrder());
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

    private static String toStringOrEmpty(Object o) { return o == null ? "" : String.valueOf(o); }
    private static String trimOrEmpty(String s) { return s == null ? "" : s.trim(); }
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
