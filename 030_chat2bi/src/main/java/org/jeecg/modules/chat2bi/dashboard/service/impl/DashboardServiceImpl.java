/*
 * Checks a question-answer SQL before it becomes a report BI dataset, then builds the dataset
 * definition. prepare runs a fixed series of gates: user permission, BI availability, domain
 * existence, status and grant, a non-NoSQL source, read-only SQL shape, an injection filter, a
 * data-scope guard with view folding and expansion, a match of the chosen output columns and a
 * field-permission check. Only after all of these pass does it pick the data source and attach a
 * dictionary code to each chosen field. Each rejection is an IllegalArgumentException whose
 * message reaches the caller.
 */
package org.jeecg.modules.chat2bi.dashboard.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.common.Chat2biDragSupport;
import org.jeecg.modules.chat2bi.common.Chat2biSqlInjectionUtil;
import org.jeecg.modules.chat2bi.dashboard.service.IChat2biDashboardService;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biJimuDatasourceDao;
import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictHelper;
import org.jeecg.modules.chat2bi.meta.dict.TableMetadataHelper;
import org.jeecg.modules.chat2bi.meta.vo.ColumnMetadata;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 「转入仪表盘」服务实现：校验权限、数据范围与字段权限，准备积木BI 数据集的数据源、SQL 与字段字典。
 */
@Slf4j
@Service("chat2biDashboardServiceImpl")
public class DashboardServiceImpl implements IChat2biDashboardService {

    /** 子查询包装：SELECT * FROM ( <inner> ) c2b_sub WHERE ... */
    private static final Pattern SQL_WRAPPER_PATTERN = Pattern.compile(
            "^\\s*SELECT \\* FROM \\( (.*) \\) c2b_sub WHERE .*$", Pattern.DOTALL);

    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private IChat2biDatasourceService datasourceService;
    @Autowired
    private Chat2biJimuDatasourceDao jimuDatasourceDao;
    @Autowired
    private TableMetadataHelper tableMetadataHelper;
    @Autowired
    private DictHelper dictHelper;
    @Autowired
    private PermissionHelper permHelper;
    @Autowired
    private Chat2biDragSupport dragSupport;

    /**
     * Permission and domain checks run before any SQL parsing or metadata query, so a rejected
     * user never reaches the data source.
     */
    @Override
    public Map<String, Object> prepare(String domainId, String sql, List<String> columns,
                                       String username, Set<String> roles, String tenantId) {
        // 1) 权限：仅管理员/Chat2BI配置人员可用
        if (!permHelper.canUseChat2bi(username, roles)) {
            throw new IllegalArgumentException("仅管理员或 Chat2BI 配置人员可将问数结果转入仪表盘");
        }
        if (!dragSupport.isPresent()) {
            throw new IllegalArgumentException("当前系统未集成积木BI，无法转入仪表盘");
        }
        if (isBlank(domainId)) {
            throw new IllegalArgumentException("数据域不能为空");
        }
        Chat2biDomain domain = domainService.getById(domainId);
        if (domain == null) {
            throw new IllegalArgumentException("数据域不存在");
        }
        // Only the exact status "disabled" blocks here; any other status, or null, is allowed.
        if ("disabled".equals(domain.getStatus())) {
            throw new IllegalArgumentException("该数据域已停用");
        }
        // 2) 权限：数据域授权校验
        if (!permHelper.isGranted(domain.getPermJson(), username, roles)) {
            throw new IllegalArgumentException("您没有该数据域的访问权限");
        }
        // 3) MongoDB 数据域暂不支持转入
        if (tableMetadataHelper.isNoSqlSource(domain.getDatasourceId())) {
            throw new IllegalArgumentException("MongoDB 数据域暂不支持转入积木BI仪表盘"
                    + "：积木BI 的数据集不经过 chat2bi 的安全校验，首版未开放");
        }

        // Trims the SQL and removes trailing semicolons, with null becoming empty, so the prefix
        // test below sees the first keyword without leading spaces.
        String querySql = stripTrailingSemicolons(sql);
        if (querySql.isEmpty()) {
            throw new IllegalArgumentException("SQL 为空，请重新提问后再转入");
        }
        // The prefix test ignores case: "WITH t AS (...) SELECT ..." passes, while "update ..." is
        // rejected.
        String head = querySql.toLowerCase();
        if (!head.startsWith("select") && !head.startsWith("with")) {
            throw new IllegalArgumentException("仅支持查询语句（SELECT/WITH）");
        }
        // 4) 危险关键词 / SQL 注入过滤
        Chat2biSqlInjectionUtil.filterForParseSql(querySql);

        // 5) 数据范围校验
        List scopeTables = tableService.listByDomain(domainId);
        // The text from before normalization is kept because alias-to-column resolution later
        // parses the SQL as submitted, not its normalized and expanded form.
        String originSql = querySql;
        try {
            // Order matters here. View definitions are folded back into the normalized SQL before
            // guard checks it against the domain's tables, and views are expanded only afterwards,
            // so the returned querySql is the expanded form. A GuardException becomes a rejection
            // for the user; other exceptions pass through unchanged.
            querySql = org.jeecg.modules.chat2bi.report.analysis.SqlGuard.normalize(querySql);
            querySql = org.jeecg.modules.chat2bi.report.analysis.SqlViewExpander
                    .foldViewDefinitions(querySql, scopeTables);
            org.jeecg.modules.chat2bi.report.analysis.SqlGuard.guard(querySql, scopeTables);
            querySql = org.jeecg.modules.chat2bi.report.analysis.SqlViewExpander
                    .expandViews(querySql, scopeTables);
        } catch (org.jeecg.modules.chat2bi.report.analysis.SqlGuard.GuardException e) {
            throw new IllegalArgumentException("该 SQL 未通过数据范围校验，不能转入仪表盘：" + e.getMessage());
        }

        String datasourceId = domain.getDatasourceId();
        // 6) 取 SQL 实际输出列
        List<String> labels = new ArrayList<>();
        // Output column names come from the bound data source's metadata for the final SQL, so
        // they reflect what the expanded query actually returns.
        for (ColumnMetadata c : tableMetadataHelper.getQueryColumns(datasourceId, querySql)) {
            labels.add(c.getColumnName());
        }
        if (labels.isEmpty()) {
            throw new IllegalArgumentException("SQL 未解析到输出列，请重新提问后再转入");
        }
        // 7) 校验提交的结果列与 SQL 实际输出一致
        List<String> fieldNames = (columns == null || columns.isEmpty()) ? labels : columns;
        // A null or empty selection means all output columns. With outputs [name, total], a
        // request for [total] keeps only total, while a request for [amount] is rejected.
        for (String col : fieldNames) {
            if (!labels.contains(col)) {
                throw new IllegalArgumentException("结果列「" + col + "」与 SQL 实际输出不一致，请重新提问后再转入");
            }
        }
        // 8) 字段权限校验 + 字典提取
        List tables = scopeTables;
        // SQL 别名 → 真实列名，按原始 SQL 解析
        List<String> columnNames = extractAliasColumns(originSql, labels);
        // 命中按权限隐藏或脱敏的字段则拒绝转入
        if (permHelper.touchesColumns(labels, tables, domain.getPermJson(), username, roles, columnNames)) {
            // Reaching this line means the permission check found a hidden or masked column. That
            // check receives every output label, not only the selected fields, together with the
            // real column names parsed above in the same order.
            throw new IllegalArgumentException("该结果包含按权限隐藏或脱敏的字段，转入仪表盘后无法继续管控，不支持转入");
        }
        // Dictionary codes are keyed by output label; a field without one gets an empty string
        // below.
        Map<String, String> dictCodes = dictHelper.buildDictOf(labels, tables, columnNames);

        // 9) dbSource：数据域绑定了数据源则用该数据源；否则用应用默认库的数据源（由 ensureDefaultMirror 提供）
        String dbSource;
        String dbSourceName;
        // A blank or "default" datasource id means the application's own database, and for that
        // case ensureDefaultMirror supplies a report data source id for this user and tenant.
        if (!isBlank(datasourceId) && !"default".equals(datasourceId)) {
            JimuDataSource ds = jimuDatasourceDao.get(datasourceId);
            if (ds == null) {
                throw new IllegalArgumentException("数据域绑定的数据源不存在，请检查语义建模配置");
            }
            dbSource = ds.getId();
            dbSourceName = ds.getName();
        } else {
            dbSource = datasourceService.ensureDefaultMirror(username, tenantId);
            dbSourceName = "应用默认库";
        }

        List<Map<String, Object>> fields = new ArrayList<>();
        for (String col : fieldNames) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("fieldName", col);
            // Fields follow the order of the selection, or the output order when no selection was
            // sent.
            f.put("dictCode", dictCodes.getOrDefault(col, ""));
            fields.add(f);
        }

        // LinkedHashMap keeps the response keys in the documented order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dbSource", dbSource);
        out.put("dbSourceName", dbSourceName);
        out.put("querySql", querySql);
        out.put("fields", fields);

        log.info("[chat2bi] 用户[{}]转入仪表盘校验通过，domain={}, dbSource={}, 字段={}",
                username, domainId, dbSource, fieldNames);
        return out;
    }

    /**
     * 按 labels 顺序返回每个别名对应的真实列名，解析不出则为空串。
     *
     * <p>遇到 c2b_sub 子查询包装时先剥出内层 SQL 再解析。
     */
    private static List<String> extractAliasColumns(String sql, List<String> labels) {
        String parseSql = sql;
        Matcher m = SQL_WRAPPER_PATTERN.matcher(sql);
        // The pattern is case-sensitive and needs single spaces around the parentheses. When it
        // matches, the greedy group runs to the last ") c2b_sub WHERE", so "SELECT * FROM ( SELECT
        // u.name AS n FROM u ) c2b_sub WHERE n > 1" parses only the inner SELECT.
        if (m.matches()) {
            parseSql = m.group(1);
        }
        Map<String, String> aliasToCol = org.jeecg.modules.chat2bi.meta.dict.SqlAliasParser.parseAliases(parseSql);
        List<String> names = new ArrayList<>(labels.size());
        for (String label : labels) {
            // The output runs parallel to labels: if the parser maps only n, then labels [n, cnt]
            // give [n's column, ""].
            String real = aliasToCol.get(label);
            names.add(real != null ? real : "");
        }
        return names;
    }

    private static String stripTrailingSemicolons(String sql) {
        String s = sql == null ? "" : sql.trim();
        // Loops so that repeated or spaced semicolons are all removed; "select 1 ; ;" becomes
        // "select 1".
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static boolean isBlank(String s) {
        // A whitespace-only string counts as blank.
        return s == null || s.trim().isEmpty();
    }
}
