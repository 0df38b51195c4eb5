/*
 * Rewrites a single-SELECT SQL string so that result-column filters are appended to its WHERE or
 * HAVING, and separately maps its outer ORDER BY onto result-column names. plan is the entry
 * point: it strips trailing semicolons, derives the ORDER BY text first, then calls tryPush,
 * turning any NoPush into an unpushed Plan that still carries that ORDER BY and its note. tryPush
 * parses with parseSelect, rejects risky shapes via checkShape and regex scans over mask-ed text,
 * resolves each filter to one SELECT item with find, and builds the condition through
 * Chat2biSqlFilterUtil.condition. It routes each condition using groupKeys, mutates the parsed
 * tree in place, then reparses the result and compares signature before returning the text.
 */
package org.jeecg.modules.chat2bi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * 筛选下推改写（保守型）。
 *
 * <p>把筛选条件追加到原 SQL 的 WHERE / HAVING 中，并把原 SQL 的外层 ORDER BY 映射为按结果列名排序。</p>
 *
 * <p>识别到可能影响结果正确性的形态时放弃下推，返回附带原因的“未下推”计划，由调用方兜底处理。
 * 拒绝的形态包括：顶层集合运算 / 非单个 SELECT；SELECT INTO、DISTINCT ON、QUALIFY、CONNECT BY、LATERAL VIEW、
 * 命名窗口、LIMIT BY、FOR 子句；GROUP BY 含 ROLLUP / CUBE / GROUPING SETS；SELECT *；SELECT 含窗口函数（OVER）；
 * 被筛选列映射不到唯一 SELECT 项、含子查询或非确定函数；原 WHERE 含 ROWNUM；原 SQL 含 LIMIT / TOP / FETCH / OFFSET；筛选值含反斜杠。</p>
 *
 * <p>分组键（或非聚合查询中的列）条件下推到 WHERE；聚合列及聚合查询中的非分组键条件下推到 HAVING。
 * 改写后的 SQL 须重新解析且结构签名一致，否则放弃下推。</p>
 */
public final class Chat2biFilterPushdown {

    private Chat2biFilterPushdown() {
    }

    /** 结果：pushedSql 非空 = 已下推；为 null = 未下推，reason 说明原因 */
    public static final class Plan {
        public final String pushedSql;
        /**
         * Outer ORDER BY text starting with a space (" ORDER BY ..."), or empty; the constructor
         * turns null into "" so callers can append it directly.
         */
        public final String orderBy;
        public final String reason;
        /** 外层排序映射的说明（如排序键映射不到结果列），即使已下推也会带上 */
        public final String orderNote;

        Plan(String pushedSql, String orderBy, String reason, String orderNote) {
            this.pushedSql = pushedSql;
            this.orderBy = orderBy == null ? "" : orderBy;
            this.reason = reason;
            this.orderNote = orderNote;
        }

        /**
         * Also true when no filter produced a condition, because tryPush then returns the stripped
         * SQL unchanged.
         */
        public boolean pushed() { return pushedSql != null; }
    }

    public static Plan plan(String sql, List<Map<String, Object>> filters, List<String> allowed, String dbType) {
        // Null or blank SQL and an empty filter list short-circuit before any parsing, with a
        // reason and no ORDER BY.
        if (sql == null || sql.trim().isEmpty() || filters == null || filters.isEmpty()) {
            return new Plan(null, "", "没有条件", null);
        }
        String body = stripTail(sql);
        // One-element array used as an out-parameter so outerOrderBy can report why sort keys were
        // dropped.
        String[] orderNote = new String[1];
        String orderBy = "";
        // The ORDER BY is mapped before and independently of the push, so even an unpushed plan
        // carries it; any failure here, including NoPush from parseSelect, only sets the note.
        try {
            orderBy = outerOrderBy(parseSelect(body), allowed, dbType, orderNote);
        } catch (Throwable fatal) {
            orderNote[0] = "原 SQL 解析失败，无法映射 ORDER BY";
        }
        try {
            return new Plan(tryPush(body, filters, allowed, dbType), orderBy, null, orderNote[0]);
        } catch (NoPush np) {
            // NoPush is a RuntimeException but not an IllegalArgumentException, so it is caught
            // here before the rethrow branch below.
            return new Plan(null, orderBy, np.getMessage(), orderNote[0]);
        } catch (IllegalArgumentException badFilter) {
            throw badFilter;                       // 参数校验类错误原样上抛，不当"下推失败"吞掉
        } catch (Throwable t) {
            // Any other failure is reduced to its class simple name in the reason.
            return new Plan(null, orderBy, "下推失败（" + t.getClass().getSimpleName() + "）", orderNote[0]);
        }
    }

    private static String tryPush(String body, List<Map<String, Object>> filters, List<String> allowed,
                                  String dbType) throws Exception {
        // Every val, val2 and vals entry is checked before parsing, even for filters that later
        // yield no condition.
        for (String v : valuesOf(filters)) {
            if (v.indexOf('\\') >= 0) throw new NoPush("筛选值含反斜杠");
        }
        // A fresh tree is parsed here; the setWhere/setHaving calls below mutate it.
        Select sel = parseSelect(body);
        if (!(sel instanceof PlainSelect)) {
            throw new NoPush(sel instanceof SetOperationList ? "顶层是集合运算（UNION 等）" : "顶层不是单个 SELECT");
        }
        PlainSelect ps = (PlainSelect) sel;
        checkShape(ps);

        List<Item> items = new ArrayList<>();
        boolean anyAgg = false;
        for (SelectItem si : ps.getSelectItems()) {
            Expression e = si.getExpression();
            if (e instanceof AllColumns) throw new NoPush("SELECT 含 *");
            // Masking first means keywords inside literals or quoted names, e.g. 'OVER' in a
            // string, do not trigger the OVER or aggregate checks.
            String maskedText = mask(String.valueOf(e));
            if (OVER.matcher(maskedText).find()) throw new NoPush("SELECT 含窗口函数（OVER）");
            Item it = new Item();
            it.expr = e;
            it.text = String.valueOf(e);
            it.label = labelOf(si);
            // A recognised function name must be followed by "(", so "SUM (amt)" marks the item as
            // aggregate while a column merely named sum does not.
            it.agg = AGG.matcher(maskedText).find();
            // 判断外层是否聚合时，忽略子查询内部的聚合
            anyAgg |= AGG.matcher(stripSubqueries(maskedText)).find();
            items.add(it);
        }

        // A GROUP BY or HAVING makes the query aggregating even when no SELECT item contains an
        // aggregate call.
        boolean aggregating = anyAgg || ps.getGroupBy() != null || ps.getHaving() != null;
        List<String> groupKeys = groupKeys(ps, items);

        List<String> whereParts = new ArrayList<>();
        List<String> havingParts = new ArrayList<>();
        for (Map f : filters) {
            String col = f.get("col") == null ? "" : String.valueOf(f.get("col"));
            // find throws NoPush when the column matches no item or more than one, abandoning the
            // whole push rather than skipping that filter.
            Item it = find(items, col);
            String se = mask(it.text);
            if (SUBQ.matcher(se).find()) throw new NoPush("被筛选的列「" + col + "」含子查询");
            if (NONDET.matcher(se).find()) throw new NoPush("被筛选的列「" + col + "」含非确定函数");

            // Bare columns are used as-is; other expressions are parenthesised so that, e.g., "a +
            // b" becomes "(a + b) > 5" and keeps its precedence.
            String expr = it.expr instanceof Column ? it.text : "(" + it.text + ")";
            // A null condition means this filter contributes nothing and is skipped.
            String cond = Chat2biSqlFilterUtil.condition(f, allowed, dbType, expr);
            if (cond == null) continue;
            // 分组键下推 WHERE；聚合列、或聚合查询中的非分组键下推 HAVING
            boolean isKey = groupKeys.contains(norm(it.text))
                    || (it.expr instanceof Column && groupKeys.contains(((Column) it.expr).getTable() == null
                    ? "col:" + norm(((Column) it.expr).getColumnName()) : "ucol:" + norm(((Column) it.expr).getColumnName())));
            // Example: SELECT region, SUM(amt) AS total ... GROUP BY region — a filter on total
            // goes to HAVING (agg), one on region goes to WHERE (group key); && binds tighter than
            // ||.
            boolean toHaving = it.agg || aggregating && !isKey;
            if (toHaving) havingParts.add(cond);
            else whereParts.add(cond);
        }
        // When nothing is added, the ROWNUM and LIMIT checks below never run and the SQL is
        // returned as-is.
        if (whereParts.isEmpty() && havingParts.isEmpty()) return body; // 没有可下推的条件：原 SQL 不变

        // These rejections come after condition building, so they only apply when something would
        // actually be appended.
        boolean whereHasRownum = ps.getWhere() != null && ROWNUM.matcher(mask(String.valueOf(ps.getWhere()))).find();
        if (whereHasRownum) throw new NoPush("原 WHERE 使用了 ROWNUM");
        if (ps.getLimit() != null || ps.getOffset() != null || ps.getFetch() != null || ps.getTop() != null)
            throw new NoPush("原 SQL 含 LIMIT / TOP / FETCH / OFFSET");

        // 基线签名 + SELECT 项数，用于改写后的结构等价断言
        String baseline = signature(ps);
        // Baseline and item count are captured before the mutation so the reparsed form can be
        // compared against them.
        int itemCount = ps.getSelectItems().size();
        if (!whereParts.isEmpty()) ps.setWhere(and(ps.getWhere(), whereParts));
        if (!havingParts.isEmpty()) ps.setHaving(and(ps.getHaving(), havingParts));

        String out = ps.toString();
        // parseSelect may itself throw NoPush if the rewritten text no longer parses as one
        // SELECT.
        Select reparsed = parseSelect(out);
        // 结构等价断言：仍是单个 SELECT + 列数未变 + 签名一致
        if (!(reparsed instanceof PlainSelect) || ((PlainSelect) reparsed).getSelectItems().size() != itemCount
                || !baseline.equals(signature((PlainSelect) reparsed))) {
            throw new NoPush("改写后的 SQL 结构与原 SQL 不一致");
        }
        return out;
    }

    /** 重解析断言用：除 WHERE/HAVING 外的结构签名 */
    private static String signature(PlainSelect ps) {
        // WHERE and HAVING are left out because they are the only clauses the rewrite is meant to
        // change; every other clause is compared by its toString text.
        StringBuilder sb = new StringBuilder();
        sb.append(ps.getWithItemsList()).append('|').append(ps.getDistinct()).append('|').append(ps.getTop())
                .append('|').append(ps.getSelectItems()).append('|').append(ps.getFromItem()).append('|')
                .append(ps.getJoins()).append('|').append(ps.getGroupBy()).append('|').append(ps.getOrderByElements())
                .append('|').append(ps.getLimit()).append('|').append(ps.getOffset()).append('|')
                .append('|').append(ps.getFetch()).append('|').append(ps.getSkip());
        return sb.toString();
    }

    private static Expression and(Expression orig, List<String> parts) {
        // 条件文本放进 Column，toString 时原样输出
        Expression added = new Column(String.join(" AND ", parts));
        // The original is parenthesised so an OR inside it cannot bind to the added terms: "a = 1
        // OR b = 2" plus ["x > 3", "y < 5"] gives "(a = 1 OR b = 2) AND x > 3 AND y < 5".
        return orig == null ? added : new AndExpression(new Column("(" + orig + ")"), added);
    }

    // ---------- 工具 ----------

    /** 收集筛选值（val / val2 / vals） */
    private static List<String> valuesOf(List<Map<String, Object>> filters) {
        List<String> out = new ArrayList<>();
        for (Map f : filters) {
            // val and val2 are stringified when present; vals is read only when it is a List.
            for (String k : new String[]{"val", "val2"}) if (f.get(k) != null) out.add(String.valueOf(f.get(k)));
            if (f.get("vals") instanceof List) for (Object o : (List) f.get("vals")) out.add(String.valueOf(o));
        }
        return out;
    }

    /**
     * Throws NoPush on the first clause that makes appending conditions unsafe; returns normally
     * when none is present.
     */
    private static void checkShape(PlainSelect ps) {
        if (ps.getIntoTables() != null && !ps.getIntoTables().isEmpty() || ps.getIntoTempTable() != null)
            throw new NoPush("SELECT INTO");
        // DISTINCT ON 改变行选择，追加条件不可安全下推
        if (ps.getDistinct() != null && ps.getDistinct().getOnSelectItems() != null)
            throw new NoPush("DISTINCT ON");
        if (ps.getQualify() != null) throw new NoPush("QUALIFY");
        if (ps.getOracleHierarchical() != null) throw new NoPush("层次查询（CONNECT BY）");
        if (ps.getLateralViews() != null && !ps.getLateralViews().isEmpty()) throw new NoPush("LATERAL VIEW");
        if (ps.getWindowDefinitions() != null && !ps.getWindowDefinitions().isEmpty()) throw new NoPush("命名窗口");
        if (ps.getLimitBy() != null) throw new NoPush("LIMIT BY");
        if (ps.getForClause() != null) throw new NoPush("FOR 子句");
        // GROUP BY ROLLUP/CUBE / GROUPING SETS 不下推
        GroupByElement gbe = ps.getGroupBy();
        // The textual ROLLUP/CUBE/GROUPING SETS scan on masked text catches forms that the
        // parser's own rollup and grouping-sets fields do not report.
        if (gbe != null && (gbe.isMysqlWithRollup()
                || (gbe.getGroupingSets() != null && !gbe.getGroupingSets().isEmpty())
                || ROLLUP.matcher(mask(String.valueOf(gbe))).find()))
            throw new NoPush("GROUP BY 含 ROLLUP / CUBE / GROUPING SETS");
    }

    /** 分组键：GROUP BY 表达式的归一文本；列另登记 col:/ucol: 名；顺序号与别名映射到对应 SELECT 项文本 */
    private static List<String> groupKeys(PlainSelect ps, List<Item> items) {
        // Keys are plain normalised strings plus prefixed column-name entries; tryPush tests
        // membership against both forms.
        List<String> out = new ArrayList<>();
        GroupByElement gbe = ps.getGroupBy();
        if (gbe != null && gbe.getGroupByExpressionList() != null) {
            for (Object o : gbe.getGroupByExpressionList()) {
                Expression e = (Expression) o;
                String st = String.valueOf(e);
                out.add(norm(st));
                if (e instanceof Column) {
                    out.add("col:" + norm(((Column) e).getColumnName()));
                    if (((Column) e).getTable() == null) out.add("ucol:" + norm(((Column) e).getColumnName()));
                }
                // An ordinal such as GROUP BY 2 also registers the normalised text of the second
                // SELECT item; out-of-range numbers add nothing extra.
                if (st.trim().matches("\\d{1,3}")) {
                    int n = Integer.parseInt(st.trim());
                    // Example: SELECT area AS region, SUM(x) ... GROUP BY region registers
                    // norm("area") alongside "region", so a filter on that item counts as a key.
                    if (n >= 1 && n <= items.size()) out.add(norm(items.get(n - 1).text));
                } else if (e instanceof Column && ((Column) e).getTable() == null) {
                    // 无表限定的列可能是 SELECT 别名，按去引号的裸名匹配
                    String name = unquote(((Column) e).getColumnName());
                    for (Item it : items) {
                        if (it.label != null && it.label.equalsIgnoreCase(name)) out.add(norm(it.text));
                    }
                }
            }
            return out;
        }
        return out;
    }

    /** 按结果列名匹配（大小写不敏感，去引号）优先，其次按归一后的表达式文本；不唯一则放弃 */
    private static Item find(List<Item> items, String col) {
        // Labels (alias or column name) are matched first; only if none match is the normalised
        // expression text tried, e.g. col "sum(amt)" finds the unaliased item SUM( amt ).
        Item hit = null;
        int n = 0;
        for (Item it : items) if (it.label != null && it.label.equalsIgnoreCase(unquote(col))) { hit = it; n++; }
        if (n > 1) throw new NoPush("结果列「" + col + "」有多个同名 SELECT 项（别名有歧义）");
        if (n == 1) return hit;
        String nc = norm(col);
        for (Item it : items) if (norm(it.text).equals(nc)) { hit = it; n++; }
        if (n != 1) throw new NoPush(n == 0 ? "结果列「" + col + "」映射不到 SELECT 项" : "结果列「" + col + "」有多个同名 SELECT 项（别名有歧义）");
        return hit;
    }

    /**
     * An alias wins; a plain column falls back to its column name; an unaliased expression has no
     * label and can only be found by its text.
     */
    private static String labelOf(SelectItem<?> si) {
        if (si.getAlias() != null && si.getAlias().getName() != null) return unquote(si.getAlias().getName());
        if (si.getExpression() instanceof Column) return unquote(((Column) si.getExpression()).getColumnName());
        return null;
    }

    // ---------- 外层排序改写 ----------

    /**
     * 把原 SQL 的外层 ORDER BY 转为按结果列名的 " ORDER BY ..."。遇到映射不到结果列的排序键即停止，
     * 只保留其前面的排序键，并在 note[0] 写明原因；没有可用排序键时返回 ""。
     */
    private static String outerOrderBy(Select sel, List<String> allowed, String dbType, String[] note) {
        // For set operations the labels come from the first branch's SELECT list, which names the
        // result columns.
        List<OrderByElement> ob = null;
        List<SelectItem<?>> sitems = null;
        if (sel instanceof PlainSelect) {
            ob = sel.getOrderByElements();
            sitems = ((PlainSelect) sel).getSelectItems();
        } else if (sel instanceof SetOperationList) {
            ob = sel.getOrderByElements();
            if (((SetOperationList) sel).getSelects() != null && !((SetOperationList) sel).getSelects().isEmpty()
                    && ((SetOperationList) sel).getSelect(0) instanceof PlainSelect)
                sitems = ((PlainSelect) ((SetOperationList) sel).getSelect(0)).getSelectItems();
        }
        if (ob == null || ob.isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        for (OrderByElement o : ob) {
            // The first unmappable key stops the loop, so later keys are dropped even if they
            // would map.
            String col = orderLabel(o.getExpression(), sitems, allowed);
            if (col == null) {
                note[0] = "ORDER BY「" + String.valueOf(o.getExpression()) + "」映射不到结果列，外层排序"
                        + (parts.isEmpty() ? "未添加" : "只取其前面的排序键");
                break;
            }
            // The label is re-quoted for the target dialect via quoteIdent with dbType.
            StringBuilder p = new StringBuilder(Chat2biSqlFilterUtil.quoteIdent(col, dbType));
            // Direction is emitted only when the original wrote ASC or DESC explicitly; NULLS
            // FIRST/LAST is carried over the same way.
            if (o.isAscDescPresent()) p.append(o.isAsc() ? " ASC" : " DESC");
            if (o.getNullOrdering() == net.sf.jsqlparser.statement.select.OrderByElement.NullOrdering.NULLS_FIRST) p.append(" NULLS FIRST");
            else if (o.getNullOrdering() == net.sf.jsqlparser.statement.select.OrderByElement.NullOrdering.NULLS_LAST) p.append(" NULLS LAST");
            parts.add(p.toString());
        }
        return parts.isEmpty() ? "" : " ORDER BY " + String.join(", ", parts);
    }

    /**
     * 把外层 ORDER BY 表达式映射到结果列标签：顺序号 → 第 n 项标签；无表限定列 → 按名匹配标签；
     * 其它表达式 → 按归一文本唯一匹配 SELECT 项取其标签。给出 allowed 时返回其中的真实列名，不在其中返回 null。
     */
    private static String orderLabel(Expression oe, List<SelectItem<?>> items, List<String> allowed) {
        String s = String.valueOf(oe).trim();
        String match = null;
        // Ordinals are taken only when a SELECT list is available, e.g. ORDER BY 2 becomes the
        // second item's label.
        if (items != null && s.matches("\\d{1,3}")) {          // 顺序号：第 n 项标签
            int n = Integer.parseInt(s);
            if (n >= 1 && n <= items.size()) match = labelOf(items.get(n - 1));
        } else {
            if (oe instanceof net.sf.jsqlparser.schema.Column && ((net.sf.jsqlparser.schema.Column) oe).getTable() == null) {
                // getColumnName() 可能带引号，去引号取裸名
                String name = unquote(((net.sf.jsqlparser.schema.Column) oe).getColumnName());
                if (items != null) {
                    int hits = 0;
                    for (SelectItem si : items) {
                        String lab = labelOf(si);
                        if (lab != null && lab.equalsIgnoreCase(name)) { match = lab; hits++; }
                    }
                    // Two items sharing the label make the key ambiguous, so the key is treated as
                    // unmappable.
                    if (hits > 1) return null;                 // 同名标签有歧义
                }
                // With no SELECT list to check against, the bare column name is used as the label.
                if (match == null && items == null) match = name;
            }
            if (match == null && items != null) {
                int hit = 0;
                for (SelectItem si : items)                    // 表达式：按归一文本匹配结果列表达式，须恰好 1 项
                    if (norm(String.valueOf(si.getExpression())).equals(norm(s))) { match = labelOf(si); hit++; }
                if (hit != 1) return null;
            }
        }
        if (match == null) return null;
        // The allowed entry is returned in its own casing, e.g. match "total" with allowed
        // ["Total"] gives "Total".
        if (allowed != null) {
            for (String a : allowed) if (a != null && a.equalsIgnoreCase(match)) return a;
            return null;                                   // 不在可排序白名单
        }
        return match;
    }

    /** 解析单条语句 → Select（非单条语句或非查询语句抛 NoPush） */
    private static Select parseSelect(String sql) throws Exception {
        // Requires exactly one parsed statement, and it must be a Select.
        Statements stmts = Chat2biSqlParseUtil.parseStatements(sql);
        if (stmts == null || stmts.getStatements() == null || stmts.getStatements().size() != 1)
            throw new NoPush("不是单条语句");
        Statement st = stmts.getStatements().get(0);
        if (!(st instanceof Select)) throw new NoPush("不是查询语句");
        return (Select) st;
    }

    /** 去尾部 ; 与首尾空白 */
    private static String stripTail(String sql) {
        // Example: "select 1 ; ;" becomes "select 1"; repeated trailing semicolons and the spaces
        // between them are all removed.
        String s = sql.trim();
        while (s.endsWith(";")) s = s.substring(0, s.length() - 1).trim();
        return s;
    }

    /** 去标识符引号（反引号/双引号还原成对转义；[..] 只剥外层，内部 ]] 还原 ]） */
    private static String unquote(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() >= 2) {
            char a = t.charAt(0), b = t.charAt(t.length() - 1);
            // Doubled delimiters are unescaped, e.g. "`a``b`" gives "a`b"; a bracketed "[x]]y]"
            // gives "x]y".
            if ((a == '`' && b == '`') || (a == '"' && b == '"')) return t.substring(1, t.length() - 1).replace("" + a + a, String.valueOf(a));
            if (a == '[' && b == ']') return t.substring(1, t.length() - 1).replace("]]", "]");
        }
        return t;
    }

    private static final Pattern AGG = Pattern.compile("(?i)\\b(SUM|COUNT|COUNT_BIG|AVG|MIN|MAX|GROUP_CONCAT|STRING_AGG|LISTAGG|ARRAY_AGG|JSON_ARRAYAGG|JSON_OBJECTAGG|JSON_AGG|JSONB_AGG|XMLAGG|STDDEV|STDDEV_POP|STDDEV_SAMP|STD|STDEV|STDEVP|VARIANCE|VAR_POP|VAR_SAMP|VAR|VARP|MEDIAN|PERCENTILE_CONT|PERCENTILE_DISC|BIT_AND|BIT_OR|BIT_XOR|BOOL_AND|BOOL_OR|EVERY|ANY_VALUE|WM_CONCAT|COLLECT|GROUPING|CORR|COVAR_POP|COVAR_SAMP|APPROX_COUNT_DISTINCT|CHECKSUM_AGG|MODE)\\s*\\(");
    // 非确定函数（时间函数不在其中）
    private static final Pattern NONDET = Pattern.compile("(?i)\\b(RAND|RANDOM|UUID|UUID_SHORT|NEWID|SYS_GUID|SLEEP|DBMS_RANDOM|GEN_RANDOM_UUID|RANDOMBLOB|BENCHMARK|ROWNUM|ROW_NUMBER|LAST_INSERT_ID)\\b");
    private static final Pattern OVER = Pattern.compile("(?i)\\bOVER\\b");
    /**
     * Any SELECT keyword left after masking means the expression contains a subquery.
     */
    private static final Pattern SUBQ = Pattern.compile("(?i)\\bSELECT\\b");
    private static final Pattern ROLLUP = Pattern.compile("(?i)\\b(ROLLUP|CUBE|GROUPING\\s+SETS)\\b");  // 文本兜底：GROUP BY ROLLUP/CUBE/GROUPING SETS
    private static final Pattern ROWNUM = Pattern.compile("(?i)\\bROWNUM\\b");                         // 原 WHERE 含 ROWNUM 时不下推

    /** 不能安全下推时抛出，plan 返回"未下推" */
    private static final class NoPush extends RuntimeException {
        private static final long serialVersionUID = 1L;

        // 仅用于控制流，不填充异常栈
        NoPush(String m) { super(m, null, false, false); }
    }

    /**
     * One SELECT item: its output label, parsed expression, SQL text and whether it contains an
     * aggregate call.
     */
    private static final class Item {
        String label;   // 输出列名（别名或列名，已去引号）
        Expression expr;
        String text;    // SQL 文本
        boolean agg;
    }

    /** 把 '..' / ".." / `..` / [..] 的内容替换为占位 _，避免字面量或引用名中的关键字被正则误判 */
    static String mask(String s) {
        // Example: "name = 'a''b' AND `x`" becomes "name = '_' AND `_`"; doubled quotes inside are
        // skipped as escapes.
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = (c == '[') ? ']' : c;
                int j = i + 1;
                while (j < n) {
                    if (s.charAt(j) != close) { j++; continue; }
                    // Doubled closers count as escapes only for quotes and backticks, not for ']'.
                    if (close != ']' && j + 1 < n && s.charAt(j + 1) == close) { j += 2; continue; }
                    break;
                }
                sb.append(c).append('_').append(close);
                // An unterminated literal consumes the rest of the string, still emitting the
                // placeholder with its closer.
                i = Math.min(j + 1, n) - 1;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** 比较用归一化：单引号字面量原样保留，其余去空白与 ` " [ ] 并转小写 */
    static String norm(String s) {
        // Example: "SUM( t.Amount )" becomes "sum(t.amount)", while a literal such as 'A B' keeps
        // its case and spaces so differing values never compare equal.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n) { if (s.charAt(j) != '\'') { j++; continue; } if (j + 1 < n && s.charAt(j + 1) == '\'') { j += 2; continue; } break; }
                sb.append(s, i, Math.min(j + 1, n));
                i = Math.min(j + 1, n) - 1;
                continue;
            }
            if (Character.isWhitespace(c) || c == '`' || c == '"' || c == '[' || c == ']') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** 把以 SELECT / WITH 开头的括号子查询折叠为 (_) */
    static String stripSubqueries(String s) {
        // Example: "COUNT(x) + (SELECT MAX(y) FROM t)" becomes "COUNT(x) + (_)", so the inner MAX
        // no longer counts as an outer aggregate.
        StringBuilder sb = new StringBuilder(s.length());
        int nn = s.length();
        for (int i = 0; i < nn; i++) {
            char c = s.charAt(i);
            if (c == '(') {
                int k = i + 1;
                while (k < nn && Character.isWhitespace(s.charAt(k))) k++;
                if (s.regionMatches(true, k, "SELECT", 0, 6) || s.regionMatches(true, k, "WITH", 0, 4)) {
                    int depth = 1, p = i + 1;
                    // Depth counting skips nested parentheses; an unbalanced subquery swallows the
                    // rest of the string.
                    while (p < nn && depth > 0) { char ch = s.charAt(p); if (ch == '(') depth++; else if (ch == ')') depth--; p++; }
                    sb.append("(_)");
                    i = p - 1;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
