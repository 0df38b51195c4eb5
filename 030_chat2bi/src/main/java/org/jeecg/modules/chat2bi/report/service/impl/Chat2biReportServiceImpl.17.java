package org.jeecg.modules.chat2bi.report.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.common.Chat2biSqlInjectionUtil;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.ReportText;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.analysis.SqlGuard;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";
    /** 文本块 kind。 */
    private static final String TEXT_KIND = "text";

    /** 地图类图表类型。 */
    private static final java.util.Set<String> MAP_CHART_TYPES = java.util.Set.of("map", "map3d", "bar3d");
    /** 支持的版式。 */
    private static final java.util.Set<String> REPORT_STYLES = java.util.Set.of("dashboard", "monthly", "screen", "print");

    private static final int MAX_ROWS = 500;
    /** 一次性取数的单元格总数（行×列）上限。 */
    private static final int MAX_CELLS2 = 1000000;
    /** 行数收缩阶梯。 */
    private static final int[] ROW_LIMITS = {200, 100, 50};
    private static final int CELL_TEXT_LIMIT = 50;
    private static final int MAX_ITEM_ROWS = 500;

    @Autowired
    private IChat2biAskService askService;
    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private PermissionHelper permHelper;

    // ============ 内部数据结构 ============

    /** 作用于报告及其分析项列表的回调。 */
    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport r, List<Map<String, Object>> items);
    }

    private static class ItemDraft {
        String title;
        String key;
        String style;
        String domainId;
        String chartType;
        String domainId2;
        String chart;
        String request;
        String aiSql;
        String question;
        Map<String, Object> data;
        String chartType2;
        Map<String, Object> meta;
        boolean detail;
        Map<String, Object> spec;
        Map<String, Object> extra;
        String note;
        String label;
        String source;
        String target;
        String reason;
        boolean visible = true;
    }

    /** 单条结果：item 成功 / message 失败（二者有其一）。 */
    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    private static class SqlItem {
        String key;
        String title;
        String sql;
        boolean detail;
        Map<String, Object> data;
    }

    // ============ 问数消息入版 ============

    /** 列名像日期/时间维度的判定。 */
    private static final java.util.regex.Pattern DATE_HINT_PATTERN = java.util.regex.Pattern.compile(
            "(?i)(date|time|month|year|week|quarter|日期|时间|年月|月份|年份|季度|[年月日周]$)");

    private Map<String, Object> buildItemFromSql(String title, String question, String domainId, String sql,
                                                 Map<String, Object> m, String username, Set<String> roles) {
        try {
            Chat2biSqlInjectionUtil.filterForParseSql(sql);   // 入版前再校一次 SQL
        } catch (RuntimeException e) {
            // The validator's own message is dropped; the user sees only this fixed sentence.
            throw new RuntimeException("这条消息的 SQL 未通过安全校验，不能加入报告");
        }
        Map<String, Object> out;
        try {
            out = askService.rerunSql(domainId, sql, new ArrayList<>(), username, roles);  // 入版时重新取一次数
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 问数消息加入报表时重跑 SQL 失败：{}", e.getMessage());
            // The raw message goes only to the log. The user sees text from
            // ReportText.fallbackIfUnsafe, with the fixed hint as the fallback.
            throw new RuntimeException(ReportText.fallbackIfUnsafe(e.getMessage(),
                    "重新取数失败，请回到对话重新提问后再加入"));
        }
        // Copied so the projection below never reassigns or edits the list inside the service
        // result.
        List<String> cols = new ArrayList<>((List<String>) out.get("columns"));
        List<List<String>> rows = out.get("data") instanceof List ? (List<List<String>>) out.get("data") : new ArrayList<>();

        // 结果列多于消息列且包含全部消息列时，按消息 columns 投影，只保留消息里的列。
        List<String> msgCols = toStringList(m.get("columns"));
        // Projects only when the rerun returned extra columns and still has every message column.
        // For example, result [a,b,c] with message [c,a] gives keep=[2,0]. indexOf takes the first
        // duplicate, and a short row yields null instead of failing.
        if (cols.size() > msgCols.size() && cols.containsAll(msgCols)) {
            List<Integer> keep = new ArrayList<>();
            for (String c : msgCols) keep.add(cols.indexOf(c));
            List<List<String>> projected = new ArrayList<>(rows.size());
            for (List<String> row : rows) {
                List<String> r = new ArrayList<>(keep.size());
                for (int idx : keep) r.add(idx < row.size() ? row.get(idx) : null);
                projected.add(r);
            }
            cols = new ArrayList<>(msgCols);
            rows = projected;
        }

        boolean detail = Boolean.TRUE.equals(m.get("detail"));   // 问数消息的细节标记（明细行 vs 数字/汇总）
        String msgChart = stringOf(m.get("chartType"));
        // An explicit chart=true always shows a chart. A chartType other than "table" shows one
        // only when the chart key is absent, so chart=false overrides any chartType.
        boolean showChart = Boolean.TRUE.equals(m.get("chart"))
                || (!isBlank(msgChart) && !"table".equals(msgChart) && m.get("chart") == null);
        String kind;
        // A KPI needs no detail flag, exactly one row, at most two columns, and a last cell that
        // parses as a number. An empty first row counts as non-numeric.
        if (!detail && rows.size() == 1 && cols.size() <= 2 && parseDecimal(rows.get(0).isEmpty()
                ? null : rows.get(0).get(rows.get(0).size() - 1)) != null) {
            kind = "kpi";
        } else if (!detail && showChart) {
            kind = "chart";
        } else {
            kind = "table";
        }

        Map<String, Object> item = copyPlanFields(buildPlanItem("i1", title, question, kind, sizeCode(kind), domainId));
        List<String> sumCols = intersectColumns(toStringList(m.get("sumCols")), cols);
        List<List<String>> merged = collapseKpiRows(kind, cols, rows, sumCols, sql, detail);

        item.put("status", STATUS_OK);
        item.put("error", null);
        item.put("domainId", domainId);
        item.put("aiSql", sql);
        item.put("permCols", new ArrayList<>());
        item.put("columns", cols);
        item.put("sumCols", sumCols);
        item.put("detail", detail);
        // The limit-hit mark is kept only when rows were not collapsed. A merged list no longer
        // maps one-to-one to the truncated query rows.
        putLimit(item, out.get("queryLimit"), Boolean.TRUE.equals(out.get("limitHit")) && merged == rows);
        // Reference comparison: a list object other than rows from collapseKpiRows is taken to
        // mean rows were merged.
        if (merged != rows) {
            item.put("collapsedFrom", rows.size());   // 合并前的行数
        }
        String pref = chooseChartType(kind, "", msgChart, showChart, cols, merged);
        item.put("prefChartType", pref);
        item.put("chartType", resolveChartType(pref, cols, merged));
        putInsightAndData(item, cols, merged, detail);
        item.put("dataTime", formatDateTime(new Date()));
        return item;
    }

    // ============ 取数公共链路 ============

    /** 错误信息中需要遮蔽的连接串、IP 地址与类名。 */
    private static final java.util.regex.Pattern SENSITIVE_TEXT_PATTERN = java.util.regex.Pattern.compile(
            "(?i)jdbc:\\S+|\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?\\b|\\b(com|org|java|javax)\\.[\\w.$]+");

    /** 值形如年月的判定：形如 2026-07 / 2026年7月。 */
    private static final java.util.regex.Pattern YEAR_MONTH_PATTERN = java.util.regex.Pattern.compile("^\\d{4}[-/年]\\d{1,2}.*");

    /** 无权限与停用统一为这一句。 */
    private static final String NO_DOMAIN_ACCESS_MSG = "你已没有该分析项所用数据域的访问权限（或数据域已停用）";

    /** 用户可见消息长度上限（按字符数）。 */
    private static final int MAX_MESSAGE_LENGTH = 100;

    /** 数据域的权限上下文（每次取数现算）。 */
    private static final class DomainContext {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> columns;          // 行过滤用可见字段
        Set<String> columnSet;         // 可见字段集（供校验器）
    }

    /** 按当前用户计算一个数据域的表与权限上下文。 */
    private DomainContext buildDomainContext(Chat2biDomain domain, String username, Set<String> roles) {
        DomainContext s = new DomainContext();
        s.domain = domain;
        List<Chat2biTable> ts = tableService.listByDomain(domain.getId());
        // A null table list becomes empty, so the guard always receives a list.
        s.tables = ts == null ? new ArrayList<>() : ts;
        s.columns = permHelper.rowFilterFields(domain.getPermJson(), username, roles);
        s.columnSet = permHelper.visibleColumnSet(domain.getPermJson(), s.tables, username, roles);
        return s;
    }

    /** 取数域解析：未指定时仅在唯一可用域时取它；指定时只认可用域集合里的 id。 */
    private static Chat2biDomain requireDomain(String domainId, List<Chat2biDomain> domains) {
        // With no id, a single accessible domain is chosen implicitly. None gives "no accessible
        // domain", and several require an explicit choice.
        if (isBlank(domainId)) {
            if (domains.size() == 1) return domains.get(0);
            throw new SqlGuard.GuardException(domains.isEmpty() ? "助理没有可访问的数据域" : "请先选择 SQL 所用的数据域");
        }
        for (Chat2biDomain d : domains) {
            // Only the id is trimmed; matching is exact and limited to the domains passed in.
            if (domainId.trim().equals(d.getId())) return d;
        }
        throw new SqlGuard.GuardException("所选数据域不可用或无权访问");
    }

    /** 分析项自带 domainId 时先校其仍可访问再解析；否则按传入的 domainId 解析。 */
    private static Chat2biDomain requireItemDomain(Map<String, Object> item, String paramDomainId, List<Chat2biDomain> domains) {
        String saved = stringOf(item.get("domainId"));
        if (!isBlank(saved)) {
            // A saved domain takes precedence and the passed id is ignored. Lost permission and a
            // disabled domain give the same message.
            if (isBlank(resolveDomainId(saved, domains))) {
                throw new SqlGuard.GuardException(NO_DOMAIN_ACCESS_MSG);
            }
            return requireDomain(saved, domains);
        }
        return requireDomain(paramDomainId, domains);
    }

    /** 手写 SQL 执行：校验并注入权限 → 执行 → 错误清洗。 */
    private Map<String, Object> rerunScopedSql(DomainContext sc, String sql, String username, Set<String> roles,
                                               String[] cleanOut) {
        SqlGuard.GuardResult v = SqlGuard.guardWithRules(sql, sc.tables, sc.columns, sc.columnSet);
        // The guarded SQL is handed back before execution, so the caller has it even if execution
        // throws.
        cleanOut[0] = v.getSql();
        // Slot 0 holds the result and slot 1 the exception. The exception is caught inside the
        // callback and rethrown here, so wrapSqlError always runs in this method.
        Object[] box = new Object[2];
        runLimited(() -> {
            try {
                box[0] = askService.rerunSql(sc.domain.getId(), v.getSql(), new ArrayList<>(), username, roles);
            } catch (RuntimeException e) {
                box[1] = e;
            }
        });
        if (box[1] != null) {
            throw wrapSqlError((RuntimeException) box[1]);
        }
        // 只有拿到带 columns 的结果才算取数完成
        if (!(box[0] instanceof Map) || !(((Map<?, ?>) box[0]).get("columns") instanceof List)) {
            throw new SqlGuard.GuardException("取数未完成，请重试");
        }
        return (Map<String, Object>) box[0];
    }

    /** 把 SQL 执行异常收口成对用户安全的提示（遮蔽连接串、IP 与类名）。 */
    private static RuntimeException wrapSqlError(RuntimeException e) {
        // Guard errors are already user-facing and pass through unchanged.
        if (e instanceof SqlGuard.GuardException) {
            return e;
        }
        String m = e.getMessage() == null ? "" : e.getMessage();
        log.warn("[chat2bi] 手写 SQL 执行失败：{}", m);
        if (m.startsWith("执行SQL失败：")) {
            String clean = SENSITIVE_TEXT_PATTERN.matcher(m.substring("执行SQL失败：".length())).replaceAll("…")
                    .replaceAll("\\s+", " ").trim();   // 空白折为单个空格
            return new SqlGuard.GuardException("SQL 执行失败：" + limitText(clean, 180));
        }
        // Domain-level failures keep their wording, capped at 100 characters.
        if (m.contains("访问权限") || m.contains("已停用") || m.contains("数据域不存在")) {
            return new SqlGuard.GuardException(limitText(m, MAX_MESSAGE_LENGTH));   // 域级错误原样提示
        }
        // Anything else becomes a generic hint, so driver text never reaches the user.
        return new SqlGuard.GuardException("SQL 执行失败，请检查表名、字段名与语法");
    }

    /** 判定 SQL 是否带分组或聚合语义。 */
    private static boolean hasGroupingOrAggregate(String sql) {
        return java.util.regex.Pattern.compile("(?i)\\bgroup\\s+by\\b|\\b(sum|count|avg|max|min)\\s*\\(|\\bdistinct\\b")
                .matcher(sql).find();
    }

    /** 图表类型推荐：首列像时间 → 折线，否则柱状。 */
    private static String suggestChartType(List<String> cols, List<List<String>> rows) {
        // No rows gives "bar". Rows with fewer than two columns cannot form a series, so they give
        // "table".
        if (rows.isEmpty() || cols.size() < 2) {
            return rows.isEmpty() ? "bar" : "table";
        }
        List<String> first = rows.get(0);
        // Time is detected from the first column name, or from the first cell starting like a
        // year-month. For example, "2026-07" and "2026年7月" match, and "07-2026" does not.
        boolean time = DATE_HINT_PATTERN.matcher(cols.get(0)).find()
                || (!first.isEmpty() && first.get(0) != null && YEAR_MONTH_PATTERN.matcher(first.get(0)).find());
        return time ? "line" : "bar";
    }

    /** 手写 SQL 重跑后把执行结果刷进分析项。 */
    private static void refreshItem(Map<String, Object> item, String sql, Map<String, Object> out) {
        List<String> cols = new ArrayList<>((List<String>) out.get("columns"));
        List<List<String>> rows = out.get("data") instanceof List ? (List<List<String>>) out.get("data") : new ArrayList<>();
        String kind = stringOf(item.get("kind"));
        // Here detail comes from the SQL text, not a message flag: no GROUP BY, aggregate call or
        // DISTINCT means detail rows.
        boolean detail = !hasGroupingOrAggregate(sql);
        item.put("status", STATUS_OK);
        item.put("error", null);
        item.remove("refreshError");   // 重跑成功：清掉上次的错误
        item.put("aiSql", sql);
        item.put("permCols", new ArrayList<>());
        item.put("columns", cols);
        // Manual SQL loses message-derived sum columns and filters, which may no longer match the
        // new columns.
        item.put("sumCols", new ArrayList<>());
        item.put("detail", detail);
        item.remove("collapsedFrom");                     // 清掉旧合并痕迹
        item.remove("filters");
        // No collapsing happens on this path, so the limit-hit flag is taken as returned.
        putLimit(item, out.get("queryLimit"), Boolean.TRUE.equals(out.get("limitHit")));
        // 表格保持表格，KPI 按数据形态推荐，图表保留原类型，缺失时按数据形态推荐。
        String pref;
        if ("table".equals(kind)) {
            pref = "table";
        } else if ("kpi".equals(kind)) {
            pref = chooseChartType(kind, "", "", false, cols, rows);
        } else {   // chart
            pref = isBlank(stringOf(item.get("prefChartType"))) ? stringOf(item.get("chartType"))
                    : stringOf(item.get("prefChartType"));
            // A blank or "table" preference is re-suggested from the data unless the user edited
            // the chart.
            if ((isBlank(pref) || "table".equals(pref)) && !Boolean.TRUE.equals(item.get("chartEdited"))) {
                pref = suggestChartType(cols, rows);
            }
        }
        item.put("prefChartType", pref);
        item.put("chartType", resolveChartType(pref, cols, rows));
        putInsightAndData(item, cols, rows, detail);
        item.put("dataTime", formatDateTime(new Date()));   // 取数时间随重跑刷新
        item.put("sqlEdited", true);
        // 静态造数项被接上 SQL：移除示例数据标记，示例问题换回题目
        if (ReportUtil.isStaticDataItem(item)) {
            item.remove("dataMode");
            // The question is replaced only while it still equals the sample placeholder; a
            // user-edited question stays.
            if ("示例数据，非真实业务数据".equals(item.get("question"))) {
                item.put("question", item.get("title"));
            }
        }
    }

    // ============ SQL 编辑器接口 ============

    /** 域视图：可见表/字段与行过滤字段。 */
    private Map<String, Object> buildDomainView(Chat2biDomain d, String username, Set<String> roles) {
        List<Chat2biTable> tables = tableService.listByDomain(d.getId());
        List<Map<String, Object>> tableViews = new ArrayList<>();
        for (Chat2biTable t : tables == null ? new ArrayList<Chat2biTable>() : tables) {
            // At most 60 tables are listed. Tables with blank names are skipped and do not count
            // toward the cap.
            if (tableViews.size() >= 60 || isBlank(t.getName())) {
                continue;
            }
            List<Map<String, Object>> defs = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Map<String, Object> c : parseItemMaps(t.getColumnsJson())) {
                String db = stringOf(c.get("col")).trim();
                // A column is hidden only when enabled is explicitly false; a missing flag counts
                // as enabled. Blank col names are skipped.
                if (Boolean.FALSE.equals(c.get("enabled")) || (db.isEmpty())) {
                    continue;
                }
                defs.add(c);
                // names stays index-aligned with defs; the loop below relies on this.
                names.add(isBlank(stringOf(c.get("alias"))) ? db : stringOf(c.get("alias")).trim());
            }
            // 按权限就地裁剪字段展示名，只留可见字段
            List<String> visible = new ArrayList<>(names);
            permHelper.retainVisibleColumns(visible, null, tables, d.getPermJson(), username, roles);
            Set<String> visibleSet = new HashSet<>(visible);
            List<Map<String, String>> cols = new ArrayList<>();
            // At most 80 visible columns per table. col is cut to 60 characters, and alias to 40
            // only when it differs from col.
            for (int i = 0; i < defs.size() && cols.size() < 80; i++) {
                if (!visibleSet.contains(names.get(i))) {
                    continue;
                }
                Map<String, String> cv = new LinkedHashMap<>();
                String db = stringOf(defs.get(i).get("col")).trim();
                cv.put("col", limitText(db, 60));
                String alias = stringOf(defs.get(i).get("alias")).trim();
                if (!alias.isEmpty() && !alias.equals(db)) {
                    cv.put("alias", limitText(alias, 40));
                }
                cols.add(cv);
            }
            Map<String, Object> tv = new LinkedHashMap<>();
            tv.put("name", t.getName());
            tv.put("label", isBlank(t.getLabel()) ? t.getName() : limitText(t.getLabel(), 40));
            // "view" is true when the table mode is "sql", in any letter case.
            tv.put("view", "sql".equalsIgnoreCase(t.getMode()));
            tv.put("columns", cols);
            tableViews.add(tv);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", d.getId());
        out.put("name", stringOf(d.getName()));
        out.put("tables", tableViews);
        out.put("rowFields", permHelper.rowFilterFields(d.getPermJson(), username, roles));
        return out;
    }

    /** 取单个分析项的 SQL（无 SQL 返回空串）与可选数据域范围。 */
    @Override
    public Map<String, Object> getItemSql(String reportId, String key, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) {
            throw new RuntimeException("未登录或登录态失效");
        }
        // Ownership of the report is checked before access to its assistant.
        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        Map<String, Object> item = findItem(itemsOf(parseSpec(report)), key);
        // 已隐藏的分析项不返回 SQL
        if (item == null || isHidden(item)) {
            throw new RuntimeException("分析项不存在，请刷新页面后重试");
        }
        // 只允许当前用户仍能访问的数据域进入编辑器
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        List<Map<String, Object>> scopes = new ArrayList<>();
        String domainId = stringOf(item.get("domainId"));
        if (!isBlank(domainId)) {
            // Same single message for lost permission or a disabled domain, matching
            // requireItemDomain.
            if (isBlank(resolveDomainId(domainId, domains))) {
                throw new RuntimeException(NO_DOMAIN_ACCESS_MSG);
            }
            scopes.add(buildDomainView(requireDomain(domainId, domains), username, roles));
        } else {
            for (Chat2biDomain d : domains) {        // 未指定数据域：给助理可用域全集
                scopes.add(buildDomainView(d, username, roles));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key", item.get("key"));
        out.put("title", item.get("title"));
        out.put("kind", item.get("kind"));
        out.put("sql", stringOf(item.get("aiSql")));
        out.put("sqlEdited", Boolean.TRUE.equals(item.get("sqlEdited")));
        out.put("domainId", domainId);
        out.put("domains", scopes);
        // The update count is returned as a version number for the edit round trip.
        out.put("version", report.getUpdateCount());
        return out;
    }

    /** 按用户有权访问的助理返回可用数据域视图。 */
    @Override
    public Map<String, Object> sqlScopes(String assistantId, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) {
            throw new RuntimeException("未登录或登录态失效");
        }
        Chat2biAssistant assistant = getAccessibleAssistant(assistantId, username, roles, tenantId);
        List<Map<String, Object>> scopes = new ArrayList<>();
        for (Chat2biDomain d : resolveDomains(assistant, username, roles, tenantId)) {
            scopes.add(buildDomainView(d, username, roles));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("domains", scopes);
        return out;
    }

    /** 预览手写 SQL 的取数结果（不落库）。 */
    @Override
    public Map<String, Object> previewItemSql(String reportId, String key, String domainId, String sql, String username,
                                              Set<String> roles, Integer tenantId) {
        if (isBlank(username)) {
            throw new RuntimeException("未登录或登录态失效");
        }
        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        // 敏感内容先行拦截，命中不取数
        rejectSensitive(sql, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        Chat2biDomain domain;
        // Without a key this is a free preview in the chosen domain. With a key, the item's saved
        // domain takes precedence.
        if (isBlank(key)) {
            domain = requireDomain(domainId, domains);
        } else {
            Map<String, Object> item = findItem(itemsOf(parseSpec(report)), key);
            if (item == null || isHidden(item)) {
                throw new RuntimeException("分析项不存在，请刷新页面后重试");
            }
            domain = requireItemDomain(item, domainId, domains);
        }
        String[] clean = new String[1];
        Map<String, Object> r = rerunScopedSql(buildDomainContext(domain, username, roles), sql, username, roles, clean);
        List<List<String>> rows = truncateCells(r.get("data") instanceof List ? (List<List<String>>) r.get("data") : new ArrayList<>());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("columns", r.get("columns"));
        // total counts every returned row, while rows and shown stop at 50. For example, 120 rows
        // gives total 120 and shown 50.
        out.put("total", rows.size());
        out.put("rows", rows.size() > 50 ? new ArrayList<>(rows.subList(0, 50)) : rows);
        out.put("shown", Math.min(rows.size(), 50));
        out.put("limit", r.get("queryLimit"));
        out.put("limitHit", Boolean.TRUE.equals(r.get("limitHit")));
        // This may differ from the domainId parameter when the item carries its own domain.
        out.put("domainId", domain.getId());   // 实际用于取数的域
        return out;
    }

}
