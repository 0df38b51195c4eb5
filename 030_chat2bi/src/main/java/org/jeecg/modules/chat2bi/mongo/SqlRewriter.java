/*
 * Parses a SQL string with SqlQueryGuard.parse, rewrites the Calcite tree mostly in place, and
 * prints it back with a dialect that quotes identifiers with backticks and writes only LIMIT.
 * rewrite first gathers the FROM table names and keeps only those tables' enabled column types. It
 * then adds SELECT alias types, so that later lookups in WHERE, HAVING and ORDER BY can resolve
 * aliases, and only after that walks the query. Date constants become ? parameters stored in
 * RewriteContext. pendingOrder in that context carries ORDER BY items from an inner query up to
 * its parent during the walk.
 */
package org.jeecg.modules.chat2bi.mongo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnknownLiteral;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlString;

/**
 * SQL 重写器：在 Calcite 语法树上原地改写用户 SQL，其余语法原样保留，再输出成要执行的 SQL 文本。
 *
 * <p>改写内容：</p>
 * <ol>
 *   <li><b>日期/时间常量</b>：与 TIMESTAMP 列比较的常量或日期字面量规范化后改成 ? 参数。</li>
 *   <li><b>数值精度</b>：SUM/MIN/MAX 的整数参数转 BIGINT，含 DECIMAL128 列的参数转 DOUBLE；AVG 统一转 DOUBLE。</li>
 *   <li><b>除法</b>：操作数转 DOUBLE，除零返回 NULL。</li>
 *   <li><b>大 IN 列表</b>：按组拆分。</li>
 *   <li><b>行数限制</b>：最外层 ORDER BY ... LIMIT 上限。</li>
 * </ol>
 */
public final class SqlRewriter {

    /** 默认显示时区。 */
    public static final ZoneId SHANGHAI_ZONE = ZoneId.of("Asia/Shanghai");
    /** 大 IN 列表拆分时每组的项数。 */
    public static final int IN_CHUNK_SIZE = 19;
    /**
     * Upper bound for the row cap in rewrite: a request for 80000 rows becomes LIMIT 50000.
     */
    public static final int MAX_ROWS_LIMIT = 50000;

    /**
     * Month and day may have one or two digits, so normalizeDate turns "2025-3-7" into
     * "2025-03-07".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$");
    /**
     * Year and month only; normalizeDate maps "2025-3" to the first day of the month,
     * "2025-03-01".
     */
    private static final Pattern YEAR_MONTH_PATTERN = Pattern.compile("^(\\d{4})-(\\d{1,2})$");
    /**
     * Accepts a space or T as the separator, a one- or two-digit hour and optional seconds. An
     * optional fraction of 1 to 9 digits is allowed only after the seconds and is not captured, so
     * "2025-03-07T9:05:30.123" becomes "2025-03-07 09:05:30".
     */
    private static final Pattern DATETIME_PATTERN =
            Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.\\d{1,9})?)?$");

    /**
     * Result of rewrite: the SQL text to run plus the parameter values whose order matches the ?
     * marks in that text.
     */
    public static final class RewrittenSql {
        private final String sql;
        /** 日期常量参数化后，按 ? 的出现顺序排好的参数值。 */
        private final List<String> params;

        /**
         * Stores the list as given; rewrite builds a fresh list for each result.
         */
        RewrittenSql(String sql, List<String> params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public List<String> getParams() {
            return params;
        }

        /**
         * 时区校准：参数按显示时区书写，换算成 JVM 时区的时间点。
         */
        public List<String> localizeParams(ZoneId displayZone, ZoneId jvmZone) {
            // Builds a new list and leaves params unchanged. Each value is read as wall-clock time
            // in displayZone and shifted to the same instant in jvmZone, e.g. "2025-03-07" with
            // Asia/Shanghai to UTC gives "2025-03-06 16:00:00".
            List<String> out = new ArrayList<>(params.size());
            for (String p : params) {
                out.add(convertDisplayToJvm(p, displayZone, jvmZone));
            }
            return out;
        }
    }

    /**
     * Holds only static members; it is never instantiated.
     */
    private SqlRewriter() { }

    /** 反引号引用标识符，分页只输出 LIMIT。 */
    private static final SqlDialect DIALECT = new SqlDialect(
            SqlDialect.EMPTY_CONTEXT.withDatabaseProduct(SqlDialect.DatabaseProduct.UNKNOWN)
                    .withIdentifierQuoteString("`")) {
        // Writes only the fetch as LIMIT n; the offset argument is never written. rewriteNode
        // always builds its ORDER BY wrappers with a null offset.
        @Override
        public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
            if (fetch != null) {
                writer.newlineAndIndent();
                writer.keyword("LIMIT");
                fetch.unparse(writer, -1, -1);
            }
        }
    };

    /** 重写上下文：列类型表、行数上限、生成的 ? 参数。 */
    private static final class RewriteContext {
        /** 小写列名（含别名）-> 列类型。 */
        final Map<String, String> columnTypes = new HashMap<>();
        /** 行数上限。 */
        final int maxRows;
        final Map<SqlDynamicParam, String> paramNames = new IdentityHashMap<>();
        /** 按参数序号存放的参数值。 */
        final List<String> params = new ArrayList<>();
        /** 子查询向父层提升的排序项。 */
        List<SqlNode> pendingOrder;

        /**
         * columnTypes, params and pendingOrder all start empty; one context serves one rewrite
         * call.
         */
        RewriteContext(int maxRows) {
            this.maxRows = maxRows;
        }

        /** 取表达式实际操作的列类型（限直接列引用/SELECT 别名），查不到返回 null。 */
        String lookupColumnType(SqlNode node) {
            // Only a bare or qualified column reference is resolved. Any computed expression
            // yields null, so constants compared with it are not type-converted.
            if (node instanceof SqlIdentifier) {
                SqlIdentifier id = (SqlIdentifier) node;
                if (id.isStar()) {
                    return null;
                }
                // Only the last name segment is used, lowercased, so t.Amount and amount share one
                // entry and any table qualifier is ignored.
                return columnTypes.get(id.names.get(id.names.size() - 1).toLowerCase(Locale.ROOT));
            }
            return null;
        }

        /** 新增一个参数占位符，返回 ? 表达式节点。 */
        SqlDynamicParam addParam(String value, SqlParserPos pos) {
            // The index is taken before the add, so each parameter's index equals its position in
            // params. rewrite relies on this to map Calcite's dynamic-parameter indices back to
            // values.
            SqlDynamicParam p = new SqlDynamicParam(params.size(), pos);
            params.add(value);
            return p;
        }
    }

    /** 错误统一抛 REJECTED。 */
    private static NosqlException rejected(String msg) {
        // Every rejection in this class uses the REJECTED code.
        return new NosqlException(NosqlException.ErrorCode.REJECTED, msg);
    }

    /**
     * 改写用户 SQL。{@code columnsByTable}：表名 -> 该表字段清单（只取列名和类型，用于推断列类型）。
     * {@code maxRows} 不大于 0 时取 1000，最大 {@link #MAX_ROWS_LIMIT}。
     */
    public static RewrittenSql rewrite(String sql, Map<String, List<FieldSchema>> columnsByTable, int maxRows) {
        // Values of 0 or less fall back to 1000, values above MAX_ROWS_LIMIT are clamped, and
        // anything else is used as is. For example, -5 becomes 1000, 200 stays 200 and 60000
        // becomes 50000.
        int cap = maxRows <= 0 ? 1000 : Math.min(maxRows, MAX_ROWS_LIMIT);

        SqlNode root = SqlQueryGuard.parse(sql);
        RewriteContext ctx = new RewriteContext(cap);
        Set<String> usedTables = new HashSet<>();
        // Table names come back lowercased, which is why the map keys are lowercased before the
        // contains check.
        collectTables(root, usedTables);
        // 仅把 SQL 实际涉及表的列纳入作用域，避免无关表的同名不同类列误判类型
        if (columnsByTable != null) {
            for (Map.Entry<String, List<FieldSchema>> e : columnsByTable.entrySet()) {
                // If two used tables define the same column name, the entry visited last wins,
                // because put overwrites the earlier type.
                if (!usedTables.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                for (FieldSchema f : e.getValue()) {
                    // 停用字段不进入类型推断作用域
                    if (!f.isEnabled() || f.getName() == null || f.getDataType() == null) {
                        continue;
                    }
                    ctx.columnTypes.put(f.getName().toLowerCase(Locale.ROOT), f.getDataType());
                }
            }
        }
        // 收集主查询和各内层查询 SELECT 项的别名类型：HAVING/ORDER BY 里可能写列别名，统一按别名类型判断
        collectAliases(root, ctx);

        // top=true makes the outermost query always end up wrapped in ORDER BY ... LIMIT with the
        // cap.
        SqlNode out = rewriteNode(root, ctx, true);
        // SqlString 按节点出现顺序给出各 ? 对应的参数序号，与 ctx.params 一一对应。
        SqlString ss = out.toSqlString(DIALECT);
        List<String> ordered = new ArrayList<>();
        // Indices are listed in the order the ? marks appear in the printed SQL. If parameter 1 is
        // printed before parameter 0, ordered becomes [params[1], params[0]]. With no parameters
        // the list stays empty.
        List<Integer> idx = ss.getDynamicParameters();
        if (idx != null) {
            for (int i : idx) {
                ordered.add(ctx.params.get(i));
            }
        }
        return new RewrittenSql(ss.getSql(), ordered);
    }

    /**
     * 把按显示时区书写的日期/时间换算成 JVM 时区的时间点，格式 yyyy-MM-dd HH:mm:ss。
     */
    public static String convertDisplayToJvm(String local, ZoneId displayZone, ZoneId jvmZone) {
        // Anything normalizeDate cannot read is rejected with the same message used for date
        // conditions.
        LocalDateTime ldt = parseLocalDateTime(local);
        if (ldt == null) {
            throw rejected("日期条件格式不对，请用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss");
        }
        return ldt.atZone(displayZone).withZoneSameInstant(jvmZone)
                .toLocalDateTime().format(DATETIME_FORMATTER);
    }

    // ===================== 日期解析 ===============

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
    private static final DateTimeFormatter DATETIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /**
     * 能理解哪些日期写法，怎么规范成统一格式：
     * 支持 {@code yyyy-MM-dd}，以及 {@code yyyy-MM-dd HH:mm:ss} / 带
     * T 的写法 / 单小时等容错形式 / 带毫秒（一律丢掉不计算）；年月只到月按第一天处理；不是日期格式一律返回
     * null。
     *
     * @return 规范成功返回 "yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm:ss"，否则 null。
     */

    public static String normalizeDate(String text) {
        // A null input is not a date, so it yields null rather than an exception.
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            // The checks run from most specific to least: full date first, then year-month, then
            // date-time. Text that matches none of them returns null.
            Matcher m = DATE_PATTERN.matcher(t);
            if (m.matches()) {
                return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3))).format(DATE_FORMATTER);
            }
            m = YEAR_MONTH_PATTERN.matcher(t);
            if (m.matches()) {
                return YearMonth.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))).atDay(1)
                        .format(DATE_FORMATTER);
            }
            m = DATETIME_PATTERN.matcher(t);
            if (!m.matches()) {
                return null;
            }
            // Missing seconds default to 0, so "2025-03-07 8:30" becomes "2025-03-07 08:30:00".
            return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6))).format(DATETIME_FORMATTER);
        } catch (RuntimeException e) {
            // LocalDate.of 等对不存在的日期（如 2025-02-31）抛异常，一律按"日期格式不对"处理
            return null;
        }
    }

    /** 规范化后解成本地时间：纯日期补零点；同样丢掉毫秒。 */
    private static LocalDateTime parseLocalDateTime(String s) {
        // Reuses normalizeDate so that both paths accept exactly the same input forms.
        String n = normalizeDate(s);
        if (n == null) {
            return null;
        }
        // A 10-character result can only be the yyyy-MM-dd form; it is taken as midnight of that
        // day.
        return n.length() == 10 ? LocalDate.parse(n, DATE_FORMATTER).atStartOfDay()
                : LocalDateTime.parse(n, DATETIME_FORMATTER);
    }

    // ===================== AST 遍历：表名、别名类型 =====================

    private static void collectTables(SqlNode node, Set<String> out) {
        // Only the FROM of each SELECT is followed, through ORDER BY wrappers and nested
        // subqueries. A FROM that is neither a plain table name, optionally aliased, nor a nested
        // query adds no name. Subqueries in WHERE are not visited.
        if (node instanceof SqlOrderBy) {
            collectTables(((SqlOrderBy) node).query, out);
        } else if (node instanceof SqlSelect) {
            SqlNode from = ((SqlSelect) node).getFrom();
            if (from instanceof SqlBasicCall && from.getKind() == SqlKind.AS) {
                from = ((SqlBasicCall) from).operand(0);
            }
            if (from instanceof SqlIdentifier && !((SqlIdentifier) from).isStar()) {
                // Keeps the last segment only, so schema.orders is recorded as orders.
                out.add(((SqlIdentifier) from).names.get(((SqlIdentifier) from).names.size() - 1)
                        .toLowerCase(Locale.ROOT));
            } else if (from != null) {
                collectTables(from, out);
            }
        }
    }

    /**
     * Recurses into the FROM subquery before reading this level's SELECT list, so inner aliases
     * are typed first and outer ones can build on them. putIfAbsent keeps an existing column or
     * earlier alias type. Only aliases of direct column references get a type: created_at AS ts
     * inherits TIMESTAMP, while SUM(x) AS s gets none.
     */
    private static void collectAliases(SqlNode node, RewriteContext ctx) {
        if (node instanceof SqlOrderBy) {
            collectAliases(((SqlOrderBy) node).query, ctx);
            return;
        }
        if (!(node instanceof SqlSelect)) {
            return;
        }
        SqlSelect select = (SqlSelect) node;
        SqlNode from = select.getFrom();
        if (from instanceof SqlBasicCall && from.getKind() == SqlKind.AS) {
            from = ((SqlBasicCall) from).operand(0);
        }
        if (from instanceof SqlSelect || from instanceof SqlOrderBy) {
            collectAliases(from, ctx);
        }
        for (SqlNode item : select.getSelectList()) {
            if (item instanceof SqlBasicCall && item.getKind() == SqlKind.AS) {
                SqlBasicCall as = (SqlBasicCall) item;
                String t = ctx.lookupColumnType(as.operand(0));
                if (t != null && as.operand(1) instanceof SqlIdentifier) {
                    ctx.columnTypes.putIfAbsent(
                            ((SqlIdentifier) as.operand(1)).getSimple().toLowerCase(Locale.ROOT), t);
                }
            }
        }
    }

    // ===================== 遍历改写：原地修改，保留原有写法 =====================

    /**
     * 改写一个查询节点，需要改的地方原地修改；外包的 ORDER BY 会重建。
     *
     * @param top 是否是最外层查询：只有它一定会加上最大行数。
     */
    private static SqlNode rewriteNode(SqlNode node, RewriteContext ctx, boolean top) {
        // An ORDER BY wrapper is rebuilt, not edited, because its order list and fetch may change.
        if (node instanceof SqlOrderBy) {
            SqlOrderBy ob = (SqlOrderBy) node;
            // pendingOrder is cleared before the inner walk and read right after it. It is then
            // cleared again so that the value never leaks into a sibling or the parent.
            ctx.pendingOrder = null;
            SqlNode q = rewriteNode(ob.query, ctx, false);
            List<SqlNode> liftedOrder = ctx.pendingOrder;
            ctx.pendingOrder = null;
            List<SqlNode> order = new ArrayList<>();
            // Each sort expression gets the same aggregate and division rewrites as SELECT items.
            for (SqlNode o : ob.orderList) {
                order.add(rewriteOrderItem(o, ctx));
            }
            // 主查询自带 ORDER BY 优先；否则沿用子查询提升上来的排序。
            if (order.isEmpty() && liftedOrder != null) {
                // Lifted items are used only when this ORDER BY has no items of its own.
                order.addAll(liftedOrder);
            }
            // 行数上限：有 FETCH 就封顶到 maxRows，没有且是最外层就补上。
            SqlNode fetch = ob.fetch;
            if (fetch != null) {
                // The existing limit is read as a numeric literal and clamped: LIMIT 100000 with a
                // cap of 1000 becomes LIMIT 1000, while LIMIT 10 stays 10.
                long v = ((SqlLiteral) fetch).bigDecimalValue().longValue();
                fetch = SqlLiteral.createExactNumeric(String.valueOf(Math.min(v, ctx.maxRows)),
                        fetch.getParserPosition());
            } else if (top) {
                // An inner ORDER BY without a LIMIT gets none here; only the outermost one gains
                // the cap.
                fetch = SqlLiteral.createExactNumeric(String.valueOf(ctx.maxRows), node.getParserPosition());
            }
            if (fetch == null && order.isEmpty()) {
                // With nothing to sort and no limit, the wrapper is dropped and the bare query
                // returned.
                return q;
            }
            // The offset is passed as null, so any OFFSET in the input does not survive.
            return new SqlOrderBy(node.getParserPosition(), q,
                    order.isEmpty() ? SqlNodeList.EMPTY
                            : new SqlNodeList(order, ob.orderList.getParserPosition()),
                    null, fetch);
        }

        // Here the node must be a SqlSelect; this is the only other query shape handled.
        SqlSelect s = (SqlSelect) node;
        // FROM 里的子查询先递归改写，再尝试把它的排序提升到本层。
        SqlNode from = s.getFrom();
        List<SqlNode> lifted = null;
        // For an aliased subquery only the inner query is replaced, so the alias itself is kept.
        if (from instanceof SqlBasicCall && from.getKind() == SqlKind.AS) {
            SqlBasicCall as = (SqlBasicCall) from;
            SqlNode core = as.operand(0);
            if (core instanceof SqlSelect || core instanceof SqlOrderBy) {
                ctx.pendingOrder = null;
                SqlNode r = rewriteNode(core, ctx, false);
                // liftOrder must run before stripOrderBy, because it reads the order list from the
                // ORDER BY wrapper that stripOrderBy removes.
                lifted = liftOrder(r, s, ctx);
                as.setOperand(0, stripOrderBy(r));
            }
        } else if (from instanceof SqlSelect || from instanceof SqlOrderBy) {
            ctx.pendingOrder = null;
            SqlNode r = rewriteNode(from, ctx, false);
            lifted = liftOrder(r, s, ctx);
            s.setFrom(stripOrderBy(r));
        }
        // Cleared so that only this SELECT's own lifted list, set at the end, reaches the parent.
        ctx.pendingOrder = null;

        // SELECT 列表：AS 项只改写被起别名的表达式，其余项按表达式改写。
        List<SqlNode> items = new ArrayList<>();
        for (SqlNode item : s.getSelectList()) {
            // Only the aliased expression is rewritten; the alias name stays as written.
            if (item instanceof SqlBasicCall && item.getKind() == SqlKind.AS) {
                SqlBasicCall as = (SqlBasicCall) item;
                as.setOperand(0, rewriteExpr(as.operand(0), ctx));
                items.add(as);
            } else {
                items.add(rewriteExpr(item, ctx));
            }
        }
        // The rebuilt list keeps the original list's parser position.
        s.setSelectList(new SqlNodeList(items, s.getSelectList().getParserPosition()));

        // 条件改写：常量按列类型转换，大 IN 列表拆分。
        if (s.getWhere() != null) {
            // WHERE and HAVING use the condition rewriter, which also converts constants and
            // splits IN lists.
            s.setWhere(rewriteCondition(s.getWhere(), ctx));
        }
        if (s.getHaving() != null) {
            s.setHaving(rewriteCondition(s.getHaving(), ctx));
        }
        // SELECT 自身的 LIMIT/OFFSET 一律剥掉，行数封顶由外包的 ORDER BY ... LIMIT 负责。
        if (s.getFetch() != null || s.getOffset() != null) {
            // A LIMIT or OFFSET attached directly to the SELECT is removed. Row limits here live
            // only on the ORDER BY wrapper built above or below.
            s.setFetch(null);
            s.setOffset(null);
        }
        // Example: SELECT * FROM (SELECT * FROM t ORDER BY a) x becomes SELECT * FROM (SELECT *
        // FROM t) x ORDER BY a LIMIT cap.
        if (top) {
            // 最外层：包一层 ORDER BY (提升的排序) ... LIMIT，给整个查询加上最大行数。
            return new SqlOrderBy(s.getParserPosition(), s,
                    lifted == null ? SqlNodeList.EMPTY : new SqlNodeList(lifted, s.getParserPosition()), null,
                    SqlLiteral.createExactNumeric(String.valueOf(ctx.maxRows), s.getParserPosition()));
        }
        // 内层：把可提升的排序交给父层。
        ctx.pendingOrder = lifted;
        // Any lifted order is now in pendingOrder for the caller to pick up through liftOrder.
        return s;
    }

    /** 内层查询顶层的 ORDER BY 没有 LIMIT 时剥掉，只留查询本身。 */
    private static SqlNode stripOrderBy(SqlNode r) {
        // An ORDER BY that has a LIMIT is kept, because removing it would change which rows the
        // subquery returns.
        if (r instanceof SqlOrderBy && ((SqlOrderBy) r).fetch == null) {
            return ((SqlOrderBy) r).query;
        }
        return r;
    }

    /**
     * 取子查询可提升到父层的排序项：子查询的 ORDER BY 无 LIMIT（或子查询是带待提升排序的 SELECT），
     * 且父层是简单的 SELECT *（无 DISTINCT/GROUP BY/HAVING）；否则返回 null。
     */
    private static List<SqlNode> liftOrder(SqlNode r, SqlSelect outer, RewriteContext ctx) {
        SqlNodeList order = null;
        // The direct case: the child is an ORDER BY with items and no LIMIT, so its items can move
        // up.
        if (r instanceof SqlOrderBy && ((SqlOrderBy) r).fetch == null
                && !((SqlOrderBy) r).orderList.isEmpty()) {
            order = ((SqlOrderBy) r).orderList;
        }
        // The chained case: the child is a SELECT that itself lifted an order from its own child
        // and left it in pendingOrder.
        List<SqlNode> pending = order != null ? new ArrayList<>(order.getList())
                : (r instanceof SqlSelect ? ctx.pendingOrder : null);
        // Cleared whether or not the order is used, so it cannot be picked up twice.
        ctx.pendingOrder = null;
        // The order moves up only through a plain SELECT * parent. Grouping, DISTINCT or HAVING
        // would make the inner ordering meaningless or unsafe to reapply.
        if (pending == null || pending.isEmpty() || !isSimpleStarSelect(outer)) {
            return null;
        }
        // 去掉排序项里列名的限定前缀
        List<SqlNode> out = new ArrayList<>();
        for (SqlNode o : pending) {
            out.add(stripQualifiers(o));
        }
        return out;
    }

    private static boolean isSimpleStarSelect(SqlSelect s) {
        // WHERE is allowed; DISTINCT, a non-empty GROUP BY or any HAVING disqualify the query.
        if (s.isDistinct() || s.getGroup() != null && !s.getGroup().isEmpty() || s.getHaving() != null) {
            return false;
        }
        SqlNodeList list = s.getSelectList();
        // Exactly one select item must be an unqualified star; t.* does not qualify.
        return list != null && list.size() == 1 && list.get(0) instanceof SqlIdentifier
                && ((SqlIdentifier) list.get(0)).isStar() && ((SqlIdentifier) list.get(0)).names.size() == 1;
    }

    /** 剥 N 段字段的前缀段，只留末段（b."sid" → sid）。 */
    private static SqlNode stripQualifiers(SqlNode o) {
        // Qualifiers are removed because the lifted item is printed outside the subquery, where
        // the inner table alias is not visible. For example, b.sid becomes sid.
        if (o instanceof SqlIdentifier && !((SqlIdentifier) o).isStar()
                && ((SqlIdentifier) o).names.size() > 1) {
            SqlIdentifier id = (SqlIdentifier) o;
            return new SqlIdentifier(id.names.get(id.names.size() - 1), id.getParserPosition());
        }
        if (o instanceof SqlCall) {
            // Calls are rebuilt with stripped operands, so DESC(b.sid) becomes DESC(sid) and the
            // original node is left unchanged.
            SqlCall call = (SqlCall) o;
            List<SqlNode> ops = new ArrayList<>();
            for (SqlNode x : call.getOperandList()) {
                ops.add(x == null ? null : stripQualifiers(x));
            }
            return copyCall(call, ops);
        }
        return o;
    }

    /** ORDER BY 项：DESC/NULLS 包装递归处理，其余按表达式改写。 */
    private static SqlNode rewriteOrderItem(SqlNode o, RewriteContext ctx) {
        // Wrappers may be nested, as in SUM(x) DESC NULLS LAST, so each layer recurses until it
        // reaches the expression.
        if (o.getKind() == SqlKind.DESCENDING || o.getKind() == SqlKind.NULLS_FIRST
                || o.getKind() == SqlKind.NULLS_LAST) {
            SqlCall call = (SqlCall) o;
            return copyCall(call, Collections.singletonList(rewriteOrderItem(call.operand(0), ctx)));
        }
        return rewriteExpr(o, ctx);
    }

    /** 改写表达式：函数参数递归改写、数值聚合转类型、除法防除零，子查询和其余节点原样保留。 */
    private static SqlNode rewriteExpr(SqlNode n, RewriteContext ctx) {
        // Plain identifiers, literals and subqueries used as expressions come back unchanged.
        if (!(n instanceof SqlCall) || n instanceof SqlSelect || n instanceof SqlOrderBy) {
            return n;
        }
        SqlCall call = (SqlCall) n;
        SqlKind k = call.getKind();
        // Only the value is rewritten; the target type operand is copied as is.
        if (k == SqlKind.CAST) {
            List<SqlNode> ops = new ArrayList<>();
            ops.add(rewriteExpr(call.operand(0), ctx));
            ops.add(call.operand(1));
            return copyCall(call, ops);
        }
        // 单参数 SUM/MIN/MAX/AVG（不含 OVER 窗口）：AVG 参数转 DOUBLE；整数表达式转 BIGINT；
        // 含 DECIMAL128 列的表达式转 DOUBLE；已是目标类型的 CAST 不重复加。
        String fn = call.getOperator().getName().toUpperCase(Locale.ROOT);
        // Aggregates are matched by operator name and exactly one operand. Examples: SUM(qty) over
        // an integer column becomes SUM(CAST(qty AS BIGINT)), SUM(price) over DECIMAL128 becomes
        // SUM(CAST(price AS DOUBLE)), and AVG(x) always becomes AVG(CAST(x AS DOUBLE)).
        if (k != SqlKind.OVER && call.operandCount() == 1
                && ("SUM".equals(fn) || "MIN".equals(fn) || "MAX".equals(fn) || "AVG".equals(fn))) {
            // The argument is rewritten first, so inner divisions and casts exist before the type
            // checks run.
            SqlNode arg = rewriteExpr(call.operand(0), ctx);
            if ("AVG".equals(fn)) {
                if (!isCastTo(arg, "DOUBLE")) {
                    arg = castTo(arg, SqlTypeName.DOUBLE);
                }
            } else if (isIntegerExpr(arg, ctx)) {
                if (!isCastTo(arg, "BIGINT")) {
                    arg = castTo(arg, SqlTypeName.BIGINT);
                }
            } else if (containsDecimal(arg, ctx) && !isCastTo(arg, "DOUBLE")) {
                arg = castTo(arg, SqlTypeName.DOUBLE);
            }
            // copyCall keeps any quantifier, so SUM(DISTINCT qty) stays DISTINCT.
            return copyCall(call, Collections.singletonList(arg));
        }
        // 除法：包成 CASE WHEN denom = (denom - denom) THEN NULL ELSE 原除法 END，除零时返回 NULL。
        List<SqlNode> ops = new ArrayList<>();
        // Operands are rewritten bottom-up before the division check, so nested divisions are
        // guarded first.
        for (SqlNode o : call.getOperandList()) {
            ops.add(o == null ? null : rewriteExpr(o, ctx));
        }
        if (k == SqlKind.DIVIDE && ops.size() == 2) {
            // 非字面量操作数转 DOUBLE
            for (int i = 0; i < 2; i++) {
                SqlNode o = ops.get(i);
                // Literals are left alone, so a / 2 becomes CAST(a AS DOUBLE) / 2, while a / b
                // casts both sides.
                if (!(o instanceof SqlLiteral) && !isCastTo(o, "DOUBLE")) {
                    ops.set(i, castTo(o, SqlTypeName.DOUBLE));
                }
            }
            SqlNode div = copyCall(call, ops);
            SqlNode denom = ops.get(1);
            // 分母是非零常量时不需要 CASE 守护。
            if (denom instanceof SqlLiteral
                    && ((SqlLiteral) denom).getTypeName() != SqlTypeName.NULL) {
                BigDecimal d;
                try {
                    d = ((SqlLiteral) denom).bigDecimalValue();
                } catch (RuntimeException e) {
                    d = null;
                }
                // Only a nonzero numeric denominator skips the guard; a literal 0 still gets the
                // CASE.
                if (d != null && d.signum() != 0) {
                    return div;
                }
            }
            SqlParserPos pos = call.getParserPosition();
            // x - x is 0 for any non-null x, so the WHEN holds exactly when the denominator is
            // zero. A NULL denominator makes the test NULL and falls to the ELSE. Each use is a
            // fresh clone, so no node appears twice in the tree.
            SqlNodeList whens = new SqlNodeList(Collections.singletonList(
                    SqlStdOperatorTable.EQUALS.createCall(pos, denom.clone(pos),
                            SqlStdOperatorTable.MINUS.createCall(pos, denom.clone(pos), denom.clone(pos)))),
                    pos);
            SqlNodeList thens = new SqlNodeList(Collections.singletonList(SqlLiteral.createNull(pos)), pos);
            // The null first operand makes a searched CASE; the division is the ELSE branch.
            return SqlStdOperatorTable.CASE.createCall(null, pos, new SqlNode[]{null, whens, thens, div});
        }
        return copyCall(call, ops);
    }

    /**
     * 复用原调用的运算符、量化词（如 DISTINCT）和位置，换上新的操作数。
     */
    private static SqlCall copyCall(SqlCall call, List<SqlNode> ops) {
        // Only a SqlBasicCall carries a function quantifier; other calls are rebuilt without one.
        SqlLiteral q = call instanceof SqlBasicCall ? ((SqlBasicCall) call).getFunctionQuantifier() : null;
        return call.getOperator().createCall(q, call.getParserPosition(), ops.toArray(new SqlNode[0]));
    }

    /**
     * 构造一个 CAST(x AS type)。
     */
    private static SqlNode castTo(SqlNode x, SqlTypeName type) {
        // The new cast takes the position of the wrapped expression.
        SqlParserPos pos = x.getParserPosition();
        return SqlStdOperatorTable.CAST.createCall(pos, x,
                new SqlDataTypeSpec(new SqlBasicTypeNameSpec(type, pos), pos));
    }

    private static boolean isCastTo(SqlNode n, String type) {
        // The type name is compared as text, ignoring case, so an existing CAST(x AS double)
        // counts as DOUBLE and is not wrapped again.
        if (n.getKind() != SqlKind.CAST || !(n instanceof SqlCall)) {
            return false;
        }
        SqlNode spec = ((SqlCall) n).operand(1);
        return spec instanceof SqlDataTypeSpec
                && ((SqlDataTypeSpec) spec).getTypeName().toString().equalsIgnoreCase(type);
    }

    /** 表达式是否判定为整数型：整数列、整数字面量、CAST 到 BIGINT，以及它们的 + - * 和正负号运算。 */
    private static boolean isIntegerExpr(SqlNode n, RewriteContext ctx) {
        if (n instanceof SqlIdentifier) {
            String t = ctx.lookupColumnType(n);
            // The column type must be listed in FieldSchema.INTEGER_TYPES; an unknown column is
            // not an integer.
            return t != null && FieldSchema.INTEGER_TYPES.contains(t);
        }
        if (n instanceof SqlLiteral) {
            // 没有小数位的 DECIMAL 字面量也按整数对待
            SqlTypeName t = ((SqlLiteral) n).getTypeName();
            if (t == SqlTypeName.DECIMAL) {
                BigDecimal bd = ((SqlLiteral) n).bigDecimalValue();
                // The literal 5 is treated as an integer, while 5.0 has scale 1 and is not.
                return bd != null && bd.scale() <= 0;
            }
            return t == SqlTypeName.INTEGER || t == SqlTypeName.BIGINT;
        }
        if (isCastTo(n, "BIGINT")) {
            return true;
        }
        SqlKind k = n.getKind();
        // Both sides must be integers, so qty * 2 counts but qty * 1.5 does not. Division is never
        // treated as integer.
        if ((k == SqlKind.PLUS || k == SqlKind.MINUS || k == SqlKind.TIMES) && n instanceof SqlCall) {
            return isIntegerExpr(((SqlCall) n).operand(0), ctx) && isIntegerExpr(((SqlCall) n).operand(1), ctx);
        }
        if ((k == SqlKind.MINUS_PREFIX || k == SqlKind.PLUS_PREFIX) && n instanceof SqlCall) {
            return isIntegerExpr(((SqlCall) n).operand(0), ctx);
        }
        return false;
    }

    /** 表达式是否含 DECIMAL128 类型的列引用。CAST 到 double 的部分不再展开。 */
    private static boolean containsDecimal(SqlNode n, RewriteContext ctx) {
        if (n instanceof SqlIdentifier) {
            // True only when the column resolves exactly to the DECIMAL128 type.
            return "DECIMAL128".equals(ctx.lookupColumnType(n));
        }
        // The walk stops at a CAST to DOUBLE, so an argument already converted does not trigger
        // another cast.
        if (n instanceof SqlCall && !isCastTo(n, "DOUBLE")) {
            for (SqlNode o : ((SqlCall) n).getOperandList()) {
                if (o != null && containsDecimal(o, ctx)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否是常量：字面量、? 参数或带正负号的字面量。
     */
    private static boolean isConstant(SqlNode n) {
        // A signed literal such as -5 also counts, so -5 < col is seen as constant on the left.
        return n instanceof SqlLiteral || n instanceof SqlDynamicParam
                || (n.getKind() == SqlKind.MINUS_PREFIX || n.getKind() == SqlKind.PLUS_PREFIX)
                        && n instanceof SqlCall && ((SqlCall) n).operand(0) instanceof SqlLiteral;
    }

    /** 改写 WHERE/HAVING 条件。 */
    private static SqlNode rewriteCondition(SqlNode n, RewriteContext ctx) {
        // Identifiers and literals used as a whole condition are returned unchanged.
        if (!(n instanceof SqlCall)) {
            return n;
        }
        SqlCall call = (SqlCall) n;
        SqlKind k = call.getKind();
        switch (k) {
        // Each boolean operand is rewritten as a full condition, so nested comparisons get
        // constant conversion too.
        case AND:
        case OR:
        case NOT: {
            List<SqlNode> ops = new ArrayList<>();
            for (SqlNode o : call.getOperandList()) {
                ops.add(rewriteCondition(o, ctx));
            }
            return copyCall(call, ops);
        }
        case EQUALS:
        case NOT_EQUALS:
        case LESS_THAN:
        case GREATER_THAN:
        case LESS_THAN_OR_EQUAL:
        case GREATER_THAN_OR_EQUAL: {
            // 常量只在一侧时，按另一侧列的类型转换常量。
            SqlNode l = call.operand(0);
            SqlNode r = call.operand(1);
            // The type is looked up on the original left side before rewriting. For example,
            // created_at >= '2025-3-1' on a TIMESTAMP column becomes created_at >= ? with the
            // parameter "2025-03-01".
            if (isConstant(r) && !isConstant(l)) {
                SqlNode col = rewriteExpr(l, ctx);
                return copyCall(call, Arrays.asList(col, convertLiteral(r, ctx.lookupColumnType(l), ctx)));
            }
            if (isConstant(l) && !isConstant(r)) {
                SqlNode col = rewriteExpr(r, ctx);
                return copyCall(call, Arrays.asList(convertLiteral(l, ctx.lookupColumnType(r), ctx), col));
            }
            // 两侧都是常量或都不是常量时原样返回
            return call;
        }
        case IN:
        case NOT_IN: {
            SqlNode left = call.operand(0);
            String t = ctx.lookupColumnType(left);
            SqlNode col = rewriteExpr(left, ctx);
            // An IN with a subquery instead of a value list keeps that subquery untouched.
            if (!(call.operand(1) instanceof SqlNodeList)) {
                return copyCall(call, Arrays.asList(col, call.operand(1)));
            }
            SqlNodeList items = (SqlNodeList) call.operand(1);
            List<SqlNode> conv = new ArrayList<>();
            for (SqlNode it : items) {
                conv.add(convertLiteral(it, t, ctx));
            }
            // Lists of 20 items or fewer stay whole. Longer lists are split into runs of
            // IN_CHUNK_SIZE: 45 items become 19, 19 and 7, joined as (c IN (...) OR c IN (...)) OR
            // c IN (...), with AND joining the runs for NOT IN.
            if (conv.size() <= 20) {
                return copyCall(call,
                        Arrays.asList(col, new SqlNodeList(conv, items.getParserPosition())));
            }
            // 超过 20 项时分组拆分：IN 用 OR 连接，NOT IN 用 AND 连接
            SqlNode acc = null;
            for (int i = 0; i < conv.size(); i += IN_CHUNK_SIZE) {
                List<SqlNode> chunk = new ArrayList<>(
                        conv.subList(i, Math.min(conv.size(), i + IN_CHUNK_SIZE)));
                // Each run reuses the original operator, so NOT IN stays NOT IN within each run.
                SqlNode one = call.getOperator().createCall(call.getParserPosition(),
                        col, new SqlNodeList(chunk, items.getParserPosition()));
                if (acc == null) {
                    acc = one;
                } else {
                    acc = (k == SqlKind.IN ? SqlStdOperatorTable.OR : SqlStdOperatorTable.AND)
                            .createCall(call.getParserPosition(), acc, one);
                }
            }
            return acc;
        }
        case BETWEEN: {
            SqlNode left = call.operand(0);
            String t = ctx.lookupColumnType(left);
            // Both bounds are converted with the tested column's type, so a date range on a
            // TIMESTAMP column becomes two ? parameters.
            return copyCall(call,
                    Arrays.asList(rewriteExpr(left, ctx), convertLiteral(call.operand(1), t, ctx),
                            convertLiteral(call.operand(2), t, ctx)));
        }
        case LIKE:
        case IS_NULL:
        case IS_NOT_NULL: {
            List<SqlNode> ops = new ArrayList<>();
            // Only the tested expression is rewritten; the pattern and any escape operand are kept
            // as is.
            ops.add(rewriteExpr(call.operand(0), ctx));
            for (int i = 1; i < call.operandCount(); i++) {
                ops.add(call.operand(i));
            }
            return copyCall(call, ops);
        }
        default:
            // Any other condition kind is returned unchanged, operands included.
            return call;
        }
    }

    /**
     * 按列类型转换常量：TIMESTAMP 列上的字符串常量或日期/时间字面量规范化后改成 ? 参数（格式不对直接拒绝）；
     * 数值列上的数字字符串转成数值字面量；其余原样返回。
     */
    private static SqlNode convertLiteral(SqlNode k, String colType, RewriteContext ctx) {
        // Non-literal constants, such as ? or a signed literal, are returned without conversion.
        if (!(k instanceof SqlLiteral)) {
            return k;
        }
        SqlLiteral l = (SqlLiteral) k;
        SqlTypeName tn = l.getTypeName();
        // DATE and TIMESTAMP typed literals, and unknown literals tagged DATE or TIMESTAMP, are
        // treated as dates whatever the column type.
        boolean dateLiteral = tn == SqlTypeName.DATE || tn == SqlTypeName.TIMESTAMP
                || l instanceof SqlUnknownLiteral
                        && ("DATE".equalsIgnoreCase(((SqlUnknownLiteral) l).tag)
                                || "TIMESTAMP".equalsIgnoreCase(((SqlUnknownLiteral) l).tag));
        if ("TIMESTAMP".equals(colType) || dateLiteral) {
            String text = null;
            // Only string literals and date literals yield text. A numeric literal on a TIMESTAMP
            // column has none and is returned unchanged.
            if (tn == SqlTypeName.CHAR) {
                text = l.toValue();
            } else if (dateLiteral) {
                text = l.toValue();
            }
            if (text != null) {
                String norm = normalizeDate(text);
                if (norm == null) {
                    // For example, '2025-02-31' or 'yesterday' compared with a TIMESTAMP column
                    // rejects the whole query instead of passing the text through.
                    throw rejected("日期条件格式不对，请用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss");
                }
                return ctx.addParam(norm, k.getParserPosition());
            }
            return k;
        }
        if (tn == SqlTypeName.CHAR && colType != null && FieldSchema.NUMERIC_TYPES.contains(colType)) {
            String v = l.toValue();
            if (v != null) {
                String s = v.trim();
                // Only optionally signed decimal strings up to 40 characters convert, so ' 012.50
                // ' becomes 12.50 while '1e5' stays a string.
                if (s.length() <= 40 && s.matches("^[+-]?\\d+(\\.\\d+)?$")) {
                    BigDecimal bd = new BigDecimal(s);
                    return SqlLiteral.createExactNumeric(bd.toPlainString(), k.getParserPosition());
                }
            }
        }
        // Any other literal, such as a string on a text column or on an unknown column, is kept as
        // written.
        return k;
    }

}
