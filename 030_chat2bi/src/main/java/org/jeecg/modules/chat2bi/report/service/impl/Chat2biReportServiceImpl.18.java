package org.jeecg.modules.chat2bi.report.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.report.analysis.FilterBuilder;
import org.jeecg.modules.chat2bi.report.analysis.PreviewCache;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.analysis.SqlGuard;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";
    private static final Set<String> ANALYSIS_KINDS = Set.of("kpi", "chart", "table");
    private static final String TEXT_KIND = "text";
    private static final Set<String> SPECIAL_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");
    private static final int MAX_ROWS = 500;
    /** 快照过大时逐级压缩的每项行数上限 */
    private static final int[] SNAPSHOT_ROW_CAPS = {200, 100, 50};
    private static final int MAX_ATTEMPTS = 2;
    private static final int MAX_TEXT_LEN = 500;

    @Autowired
    private Chat2biReportDao reportDao;

    @Autowired
    private IChat2biAskService askService;

    @Autowired
    private IChat2biAssistantService assistantService;

    @Autowired
    private IChat2biDomainService domainService;

    @Autowired
    private Chat2biSaasContext saasContext;

    private final PreviewCache previewCache = new PreviewCache();

    /** 内置 AI 端口，可选（Lazy） */
    @Lazy
    @Autowired(required = false)
    private IJimuAiAssistantService jimuAiAssistantService;

    @FunctionalInterface
    private interface ItemsMutator {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class ReportPlan {
        List<PlanItem> items = new ArrayList<>();
        String title;
        List<String> warnings = new ArrayList<>();
    }

    private static class PlanItem {
        String id;
        String title;
        String question;
        String kind;
        String size;
        String domainId;
        String chartType;
        String aiSql;
        String html;
        String description;
        Map<String, Object> chartOptions;
        String error;
        Map<String, Object> result;
        boolean chartEdited;
        Map<String, Object> filters;
        Map<String, Object> display;
        String layout;
        String summary;
        String insight;
        String source;
        String style;
        boolean visible = true;
    }

    private static class SpecResult {
        Map<String, Object> spec;
        String error;
    }

    private static class ItemEdit {
        String key;
        String kind;
        String title;
        boolean changed;
        Map<String, Object> patch;
    }

    private static final class DomainContext {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> columns;
        Set<String> columnSet;
    }

    /** 把事件推送与取消检查串行到同一把锁上 */
    private static final class SyncStream {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        SyncStream(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
            Object lock = new Object();
            // Both wrappers share one lock, so an event push and a cancellation check never run at
            // the same time. A null emitter or supplier stays null, so callers can still test for
            // its absence.
            this.emitter = emitter == null ? null : (event, data) -> {
                synchronized (lock) {
                    emitter.accept(event, data);
                }
            };
            this.cancelled = cancelled == null ? null : () -> {
                boolean asBoolean;
                synchronized (lock) {
                    asBoolean = cancelled.getAsBoolean();
                }
                return asBoolean;
            };
        }
    }

    @Override
    public Chat2biReport saveItemSql(String reportId, String key, String domainId, String sql,
            Integer version, String userId, Set<String> roles, Integer tenantId) {
        if (isBlank(userId)) throw new RuntimeException("未登录或登录态失效");
        if (isBlank(key)) throw new RuntimeException("分析项不存在，请刷新页面后重试");
        Chat2biReport report = getOwnedReport(reportId, userId, tenantId);
        Chat2biAssistant assistant =
                getAccessibleAssistant(report.getAssistantId(), userId, roles, tenantId);
        // A null version skips this early check. writeSpec still enforces the updateCount lock
        // when saving.
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        List<Chat2biDomain> domains = resolveDomains(assistant, userId, roles, tenantId);
        rejectSensitive(sql, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");

        Map<String, Object> curItem = findItem(itemsOf(parseSpec(report)), key);
        if (curItem == null || isHidden(curItem)) {
            throw new RuntimeException("分析项不存在，请刷新页面后重试");
        }
        Chat2biDomain target = resolveItemDomain(curItem, domainId, domains);
        // This is a one-element array used as an out slot. The saveWithRetry callback can only
        // capture effectively final locals, and it reads the SQL after rerunScopedSql returns.
        String[] finalSql = new String[1];
        // The query runs once, before saving. The callback only re-finds the item in the latest
        // spec and applies the stored result.
        Map<String, Object> fresh = rerunScopedSql(loadDomainScope(target, userId, roles), sql, userId, roles,
                finalSql);

        return saveWithRetry(report, userId, tenantId, null, (latest, items) -> {
            // The item is looked up again by key, because another writer may have removed or
            // hidden it since the first read.
            Map<String, Object> it = findItem(items, key);
            if (it == null || isHidden(it)) throw new RuntimeException("该分析项已被删除，请刷新页面后重试");
            // Columns are taken before refreshItem overwrites them, so flagStaleHtml can compare
            // the old columns with the new.
            List<String> oldCols = readColumns(it);
            it.put("domainId", target.getId());
            refreshItem(it, finalSql[0], fresh);
            flagStaleHtml(it, oldCols);
        });
    }

    @Override
    public Map<String, Object> previewSqlItem(String reportId, String kind, String chartType, String title,
            String domainId, String sql, String userId, Set<String> roles, Integer tenantId) {
        if (isBlank(userId)) throw new RuntimeException("未登录或登录态失效");
        if (kind == null || !ANALYSIS_KINDS.contains(kind)) {
            throw new RuntimeException("分析项类型只能是指标卡、图表或表格");
        }
        // The title is trimmed and cut to 30 characters. A blank title is rejected.
        String t = isBlank(title) ? "" : limitText(title.trim(), 30);
        if (t.isEmpty()) throw new RuntimeException("请填写组件标题");
        // kind=chart + 显式 chartType：落确定 ChartType；其它 kind/未传不动。
        String ct = null;
        // A chart type is only taken for kind "chart". An unknown key is rejected, echoing at most
        // 20 characters of it.
        if ("chart".equals(kind) && !isBlank(chartType)) {
            Chat2biChartType type = Chat2biChartType.ofKey(chartType.trim());
            if (type == null) {
                throw new RuntimeException("不支持的图表类型：" + limitText(chartType.trim(), 20));
            }
            ct = type.getKey();
        }
        Chat2biReport report = getOwnedReport(reportId, userId, tenantId);
        Chat2biAssistant assistant =
                getAccessibleAssistant(report.getAssistantId(), userId, roles, tenantId);
        List<Chat2biDomain> domains = resolveDomains(assistant, userId, roles, tenantId);
        // The title and the SQL are both screened before any query runs.
        rejectSensitive(t, domains, "标题或说明包含敏感内容，已被安全策略拦截。");
        rejectSensitive(sql, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        List<Map<String, Object>> items = itemsOf(parseSpec(report));
        // The limit of 16 counts every entry in the list, hidden ones included.
        if (items.size() >= 16) throw new RuntimeException("一份报告最多 16 个分析项");
        Chat2biDomain target = findDomain(domainId, domains);
        String[] finalSql = new String[1];
        Map<String, Object> fresh = rerunScopedSql(loadDomainScope(target, userId, roles), sql, userId, roles,
                finalSql);
        // The new id is "i" followed by countItems plus one. For example, a count of 3 gives "i4".
        Map<String, Object> item = planToItem(buildPlan("i" + (countItems(items) + 1), t, t, kind, sizeCode(kind),
                target.getId()));
        // The title came from the user, so it is marked as edited.
        item.put("titleEdited", true);
        refreshItem(item, finalSql[0], fresh);
        if (ct != null) {
            setChartType(item, ct);
            item.put("chartEdited", true);
        }
        // The preview is filed under the user and tenant key plus the report id.
        String previewId = previewCache.store(
                userKey(userId, tenantId), report.getId(), item);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("previewId", previewId);
        r.put("item", stripInternal(item));
        // This ttl is only reported to the client. It is not passed to previewCache.store here.
        r.put("ttl", 600);
        return r;
    }

    private void verifySql(String domainId, String sql, String userId, Set<String> roles) {
        Chat2biDomain domain = domainService.getById(domainId);
        // A missing domain is raised as a guard error, the same kind a rejected SQL produces.
        if (domain == null) throw new SqlGuard.GuardException("数据域不存在");
        DomainContext scope = loadDomainScope(domain, userId, roles);
        SqlGuard.guardWithRules(sql, scope.tables, scope.columns, scope.columnSet);
    }

    private Map<String, Object> runItemSql(Map<String, Object> item, String domainId,
            String aiSql, String userId, Set<String> roles) {
        // The item's own stored filters serve as both the input and the previous filters. No
        // column set is passed here.
        List<Map<String, Object>> filters = item.get("filters") == null ? new ArrayList<>()
                : FilterBuilder.buildFilters(item.get("filters"),
                        readColumns(item), readRows(item), item.get("filters"), null);
        List<String> permCols = toStringList(item.get("permCols"));
        if (filters.isEmpty()) {
            return askService.rerunSql(domainId, aiSql, permCols, userId, roles);
        }
        try {
            return askService.rerunSqlFiltered(domainId, aiSql, filters, readColumns(item),
                    permCols, userId, roles);
        } catch (IllegalArgumentException e) {
            throw new SqlGuard.GuardException(limitText(e.getMessage(), 120));
        }
    }

    private Map<String, Object> runQuery(Supplier<Map<String, Object>> run) {
        // The lambda cannot assign locals. Slot 0 holds the result and slot 1 holds a
        // RuntimeException thrown inside it, which is rethrown, wrapped, on the calling side.
        Object[] box = new Object[2];
        runLimited(() -> {
            try {
                box[0] = run.get();
            } catch (RuntimeException e) {
                box[1] = e;
            }
        });
        if (box[1] != null) throw wrapSqlError((RuntimeException) box[1]);
        // A result counts only if it is a Map with a "columns" list. Null or anything else,
        // including a task that runLimited never ran, ends in the "please retry" error.
        if (box[0] instanceof Map) {
            Object cols = ((Map<?, ?>) box[0]).get("columns");
            if (cols instanceof List) return (Map<String, Object>) box[0];
        }
        throw new SqlGuard.GuardException("取数未完成，请重试");
    }

    private Chat2biDomain requireFilterableDomain(Map<String, Object> item, List<Chat2biDomain> domains) {
        if (item == null || isHidden(item)) throw new RuntimeException("分析项不存在，请刷新页面后重试");
        // Items holding static sample data cannot be filtered. Only items with data, stored SQL
        // and a domain id get past this point.
        if (ReportUtil.isStaticDataItem(item)) {
            throw new SqlGuard.GuardException("示例数据不能设置筛选条件，可以在对话里直接说要改成什么数据");
        }
        if (!hasData(item) || isBlank(stringOf(item.get("aiSql")))
                || isBlank(stringOf(item.get("domainId")))) {
            throw new SqlGuard.GuardException("该分析项暂无数据，不能设置筛选条件");
        }
        return resolveItemDomain(item, null, domains);
    }

    @Override
    public Chat2biReport saveItemFilters(String reportId, String key, List<Map<String, Object>> filters,
            Integer version, String userId, Set<String> roles, Integer tenantId) {
        if (isBlank(userId)) throw new RuntimeException("未登录或登录态失效");
        if (isBlank(key)) throw new RuntimeException("分析项不存在，请刷新页面后重试");
        Chat2biReport report = getOwnedReport(reportId, userId, tenantId);
        Chat2biAssistant assistant =
                getAccessibleAssistant(report.getAssistantId(), userId, roles, tenantId);
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        List<Chat2biDomain> domains = resolveDomains(assistant, userId, roles, tenantId);
        Map<String, Object> cur = findItem(itemsOf(parseSpec(report)), key);
        Chat2biDomain target = requireFilterableDomain(cur, domains);
        DomainContext ctx = loadDomainScope(target, userId, roles);
        List<Map<String, Object>> clean =
                FilterBuilder.buildFilters(filters, readColumns(cur), readRows(cur), cur.get("filters"), ctx.columnSet);
        // Every literal filter value is screened before any query runs.
        for (String v : FilterBuilder.collectFilterValues(clean)) {
            rejectSensitive(v, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        }
        String aiSql = stringOf(cur.get("aiSql"));
        // This is a copy, so trial filters never touch the item read from the stored spec.
        Map<String, Object> probe = new LinkedHashMap<>(cur);
        probe.put("filters", clean);
        Map<String, Object> fresh = runQuery(() -> runItemSql(probe, target.getId(), aiSql, userId, roles));
        return saveWithRetry(report, userId, tenantId, null, (latest, items) -> {
            Map<String, Object> it = findItem(items, key);
            if (it == null || isHidden(it)) throw new RuntimeException("该分析项已被删除，请刷新页面后重试");
            // The query result was built from the SQL read earlier. If the item's SQL changed
            // meanwhile, that result no longer applies.
            if (!aiSql.equals(stringOf(it.get("aiSql")))) {
                throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
            }
            // An empty filter list is stored as an absent key. runItemSql treats a missing
            // "filters" entry as no filters.
            if (clean.isEmpty()) it.remove("filters");
            else it.put("filters", clean);
            applyRefreshResult(it, fresh, aiSql, new Date());
        });
    }

    @Override
    public Map<String, Object> itemFilterOptions(String reportId, String key,
            String userId, Set<String> roles, Integer tenantId) {
        if (isBlank(userId)) throw new RuntimeException("未登录或登录态失效");
        Chat2biReport report = getOwnedReport(reportId, userId, tenantId);
        Chat2biAssistant assistant =
                getAccessibleAssistant(report.getAssistantId(), userId, roles, tenantId);
        List<Chat2biDomain> domains = resolveDomains(assistant, userId, roles, tenantId);
        Map<String, Object> item = findItem(itemsOf(parseSpec(report)), key);
        Chat2biDomain target = requireFilterableDomain(item, domains);
        DomainContext ctx = loadDomainScope(target, userId, roles);
        Map<String, Object> rs = runQuery(() -> askService.rerunSql(target.getId(),
                stringOf(item.get("aiSql")), toStringList(item.get("permCols")), userId, roles));
        List<String> cols = (List<String>) rs.get("columns");
        List<List<String>> rows = rs.get("data") instanceof List ? (List<List<String>>) rs.get("data")
                : new ArrayList<>();
        Map<String, List<String>> opts = new LinkedHashMap<>();
        List<String> more = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            String col = cols.get(i);
            // Columns in the domain scope's columnSet get no option list.
            if (ctx.columnSet.contains(col)) continue;
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            boolean overflow = false;
            for (List<String> row : rows) {
                // A null cell, a null row, or a row shorter than the column list yields an empty
                // value, which is skipped.
                String v = row != null && row.size() > i && row.get(i) != null
                        ? row.get(i).trim() : "";
                if (v.isEmpty()) continue;
                // Each column keeps at most 100 distinct non-empty values. The first non-empty
                // value seen after that marks the column in "more", even if it repeats a kept
                // value.
                if (seen.size() >= 100) {
                    overflow = true;
                    break;
                }
                seen.add(limitText(v, 100));
            }
            opts.put(col, new ArrayList<>(seen));
            if (overflow) more.add(col);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("options", opts);
        r.put("more", more);
        return r;
    }

    private static Map<String, Object> stripInternal(Map<String, Object> item) {
        Map<String, Object> m = new LinkedHashMap<>(item);
        // SQL 与权限列等内部字段不回传前端
        m.remove("aiSql");
        m.remove("permCols");
        return m;
    }

    private Chat2biReport findOwnedReport(String id, String userId, Integer tenantId) {
        if (isBlank(id) || isBlank(userId)) return null;
        Chat2biReport report = reportDao.get(id);
        // Only the creator can see a report. In tenant mode the tenant must also match, and two
        // null tenants count as equal.
        if (report == null || !userId.equals(report.getCreateBy())) return null;
        if (saasContext.isTenantMode() && !Objects.equals(report.getTenantId(), tenantId)) return null;
        return report;
    }

    private Chat2biReport getOwnedReport(String id, String userId, Integer tenantId) {
        Chat2biReport report = findOwnedReport(id, userId, tenantId);
        if (report == null) throw new RuntimeException("报告不存在或无权访问");
        return report;
    }

    private Chat2biAssistant getAccessibleAssistant(String assistantId, String userId, Set<String> roles,
            Integer tenantId) {
        Chat2biAssistant assistant = isBlank(assistantId) ? null : assistantService.getById(assistantId);
        if (assistant == null) throw new RuntimeException("助理不存在或已被删除");
        // Missing, other-tenant and other-creator assistants all give the same message. Only a
        // failed canAccess check gets a distinct one.
        if (saasContext.isTenantMode() && !Objects.equals(assistant.getTenantId(), tenantId)) {
            throw new RuntimeException("助理不存在或已被删除");
        }
        if (saasContext.isCreatedMode() && !Objects.equals(assistant.getCreateBy(), userId)) {
            throw new RuntimeException("助理不存在或已被删除");
        }
        if (!assistantService.canAccess(assistantId, userId, roles)) {
            throw new RuntimeException("您没有该助理的访问权限");
        }
        return assistant;
    }

    private void checkAiConfigured() {
        // The optional Lazy bean may be absent. Both presence and configuration are required.
        if (jimuAiAssistantService != null && jimuAiAssistantService.isConfigured()) return;
        throw new RuntimeException("AI 模型未配置，请先在 application.yml 配置 jeecg.jmreport.ai");
    }

    /** 按 updateCount 乐观锁写回 specJson；更新 0 行时区分报告已删除与被并发修改。 */
    private void writeSpec(Chat2biReport report, Map<String, Object> spec, String userId, Date updateTime) {
        report.setSpecJson(toSpecJson(spec));
        report.setUpdateBy(userId);
        if (updateTime != null) report.setUpdateTime(updateTime);
        // A null count is written as 0, so the first update has a value to compare against.
        if (report.getUpdateCount() == null) report.setUpdateCount(0);
        // Zero rows means the updateCount no longer matches. Re-reading the report picks the
        // message: deleted versus changed elsewhere.
        if (reportDao.update(report) == 0) {
            throw new RuntimeException(reportDao.get(report.getId()) == null ? "报告已被删除"
                    : "报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        // This keeps the in-memory count in step, so a later write through the same object passes
        // the lock.
        report.setUpdateCount(report.getUpdateCount() + 1);
    }

    /** 序列化 spec；超过 1000000 字符时逐级截断各项明细行后再试。 */
    private static String toSpecJson(Map<String, Object> spec) {
        String json = toJson(spec);
        if (json.length() <= 1000000) return json;
        // Rows are cut in place on the caller's spec, tightening one cap at a time. Example: an
        // item with 350 rows gets truncated=350 and 200 rows. If the JSON is still too big, it
        // drops to 100 rows, with truncated still 350.
        for (int cap : SNAPSHOT_ROW_CAPS) {
            for (Map<String, Object> item : itemsOf(spec)) {
                List<?> rows = readRows(item);
                if (rows.size() > cap) {
                    Object truncated = item.get("truncated");
                    // A count already stored is kept, so "truncated" stays the original row total
                    // across passes rather than the last cap.
                    item.put("truncated", truncated instanceof Number ? ((Number) truncated).intValue() : rows.size());
                    item.put("data", new ArrayList<>(rows.subList(0, cap)));
                }
            }
            json = toJson(spec);
            if (json.length() <= 1000000) {
                log.warn("[chat2bi] 智能报表数据过大，快照已压缩到每项最多 {} 行", cap);
                return json;
            }
        }
        throw new RuntimeException("报告数据过大，无法保存：请减少明细分析项或缩小查询范围");
    }

    /**
     * A null supplier means generation is never cancelled.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new RuntimeException("已停止生成");
        }
    }
}
