/*
 * Parses SQL with Calcite and checks the tree against a whitelist, letting through only
 * single-table SELECTs with filters, grouping, aggregates, ordering and a literal limit; every
 * refusal is thrown as a NosqlException with code REJECTED. validate parses and then calls
 * validateTree, which builds one ValidationContext and walks the tree from validateNode. The
 * context holds the lowercased scope tables and fields, the mutable sets of visible names and
 * column aliases, and the placeholder counter, and it is shared by the whole walk including FROM
 * subqueries. validateSelect fixes the order: FROM first, then alias registration, select list,
 * WHERE, then aliases become fields for GROUP BY and HAVING. Expressions go through validateExpr,
 * conditions through validateCondition, and leaf values through validateOperand and
 * validateLiteral.
 */
package org.jeecg.modules.chat2bi.mongo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.calcite.config.Lex;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnknownLiteral;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.impl.SqlParserImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.util.Litmus;

/**
 * 只读查询的 SQL 校验器。
 *
 * <p>用 Calcite 把 SQL 解析成语法树，然后只放行单表、没有连接的基本 SELECT（FROM 里允许子查询）：
 * 挑字段、按条件过滤、分组、聚合、排序、限制条数。<b>任何不认识的写法一律拒绝</b>（白名单）。</p>
 */
public final class SqlQueryGuard {

    /**
     * 字段名、表名只允许字母、数字、下划线，长度 1~64。
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[\\p{L}\\p{N}_]{1,64}$");

    /**
     * 别名排除 '、"、`、\、$、. 以及所有控制字符，长度 1~64。
     */
    private static final Pattern ALIAS_PATTERN = Pattern.compile("^[^'\"`\\\\$.\\p{Cntrl}]{1,64}$");

    /**
     * FROM 子查询最多嵌套层数。
     */
    private static final int MAX_SUBQUERY_DEPTH = 4;

    /**
     * IN(...) 列表元素上限。
     */
    private static final int MAX_IN_VALUES = 1000;

    /**
     * 字符串常量长度上限。
     */
    private static final int MAX_STRING_LENGTH = 1000;

    /**
     * 允许的聚合函数。
     */
    private static final Set<String> AGGREGATE_NAMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("SUM", "COUNT", "AVG", "MIN", "MAX")));

    /**
     * 条件里允许的比较运算。
     */
    private static final Set<SqlKind> COMPARISON_KINDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SqlKind.EQUALS, SqlKind.NOT_EQUALS, SqlKind.LESS_THAN,
            SqlKind.GREATER_THAN, SqlKind.LESS_THAN_OR_EQUAL, SqlKind.GREATER_THAN_OR_EQUAL)));

    /**
     * Only static methods are used, so the constructor is private and never called.
     */
    private SqlQueryGuard() {
    }

    /**
     * Returns rather than throws, so call sites write throw reject(...) and the compiler sees that
     * the branch ends there.
     */
    private static NosqlException reject(String msg) {
        return new NosqlException(NosqlException.ErrorCode.REJECTED, msg);
    }

    /**
     * 解析器配置：Java 词法、MySQL 5 兼容模式。
     */
    public static SqlParser.Config parserConfig() {
        // Every later comparison lowercases names with Locale.ROOT before checking scope and
        // visible names, so matching stays case-insensitive whatever casing the lexer keeps.
        return SqlParser.config()
                .withLex(Lex.JAVA)
                .withConformance(SqlConformanceEnum.MYSQL_5)
                .withParserFactory(SqlParserImpl.FACTORY);
    }

    /**
     * 把 SQL 解析成语法树，解析失败统一转成 REJECTED。
     */
    public static SqlNode parse(String sql) {
        // Null, empty and whitespace-only input is refused before Calcite sees it.
        if (sql == null || sql.trim().isEmpty()) {
            throw reject("SQL 为空");
        }
        try {
            // parseStmt yields one statement tree; any parser error falls into the catch below.
            return SqlParser.create(sql, parserConfig()).parseStmt();
        } catch (VirtualMachineError ve) {
            // JVM errors such as StackOverflowError from deeply nested input are rethrown as they
            // are instead of being reported as a rejected query.
            throw ve;
        } catch (Throwable t) {
            // 解析失败转成面向业务的友好提示
            throw new NosqlException(NosqlException.ErrorCode.REJECTED,
                    "SQL 语法有误或写法不被 MongoDB 数据源支持，请检查括号、引号和关键字", t);
        }
    }

    /**
     * 解析并校验查询是否可以执行。
     *
     * @param sql           SELECT SQL。
     * @param scope         可访问的数据域映射（表名 → 字段列表），为 null 时不做范围校验。
     * @param allowedParams 允许的 {@code ?} 占位符数量，必须与 SQL 实际使用的数量一致。
     */
    public static void validate(String sql, Map<String, List<FieldSchema>> scope, int allowedParams) {
        // Parsing failures have already been turned into REJECTED by parse, so validateTree only
        // ever sees a tree.
        SqlNode node = parse(sql);
        validateTree(node, scope, allowedParams);
    }

    /**
     * 校验已经解析好的语法树。
     */
    public static void validateTree(SqlNode node, Map<String, List<FieldSchema>> scope, int allowedParams) {
        // A fresh context per call keeps visible names, aliases and the placeholder count from
        // leaking between validations.
        ValidationContext ctx = new ValidationContext(scope, allowedParams);
        validateNode(node, ctx, 0);
        // validateOperand already throws once the count goes over the limit, so this catches the
        // other direction: with allowedParams 2 and a single ?, 1 != 2 and the query is refused.
        if (ctx.paramCount != ctx.allowedParams) {
            throw reject("SQL 里不允许使用 ? 参数");
        }
    }

    /**
     * 名字只允许字母、数字、下划线，长度 1~64。
     */
    public static boolean isSimpleName(String s) {
        // \p{L} and \p{N} accept letters and digits of any script, so a Chinese column name
        // passes, while "a.b", "a-b" or a 65-character name fail; null gives false.
        return s != null && IDENTIFIER_PATTERN.matcher(s).matches();
    }

    /**
     * Mutable state for one validation run, passed down unchanged into subqueries, so names
     * registered inside a FROM subquery stay visible to the outer query.
     */
    private static final class ValidationContext {
        /**
         * False turns off only the table and field scope checks; all structural checks still run.
         */
        final boolean hasScope;
        final Set<String> scopeTables = new HashSet<>();
        /**
         * Fields from all scoped tables are pooled into one set, so an enabled field of any scoped
         * table passes wherever it is referenced.
         */
        final Set<String> scopeFields = new HashSet<>();
        /**
         * 查询能看到的名字：FROM 的表、别名子查询的别名、SELECT 的字段别名。
         */
        final Set<String> visibleNames = new HashSet<>();
        /**
         * 所在 SELECT 的字段列表、WHERE 校验完后才登记的字段别名，可作为字段名通过范围校验。
         */
        final Set<String> columnAliases = new HashSet<>();
        /**
         * The exact number of ? placeholders the query must contain.
         */
        final int allowedParams;
        /**
         * Incremented only in validateOperand, which sees every placeholder that is let through.
         */
        int paramCount;

        /**
         * Disabled fields and fields with a null name are skipped, so referencing them fails the
         * scope check later.
         */
        ValidationContext(Map<String, List<FieldSchema>> scope, int allowedParams) {
            this.hasScope = scope != null;
            this.allowedParams = allowedParams;
            if (scope != null) {
                for (Map.Entry<String, List<FieldSchema>> e : scope.entrySet()) {
                    scopeTables.add(e.getKey().toLowerCase(Locale.ROOT));
                    for (FieldSchema f : e.getValue()) {
                        if (f.isEnabled() && f.getName() != null) {
                            scopeFields.add(f.getName().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth rises only when validateFrom enters a derived table; the top query is depth 0, so
     * depths 0 to 4 pass and a fifth nested FROM subquery (depth 5) is refused.
     */
    private static void validateNode(SqlNode n, ValidationContext ctx, int subqueryDepth) {
        if (subqueryDepth > MAX_SUBQUERY_DEPTH) {
            throw reject("子查询嵌套层数过多");
        }
        // Calcite wraps a query in SqlOrderBy when it carries ORDER BY, LIMIT or OFFSET; OFFSET is
        // tolerated only as a literal zero, and LIMIT must be a literal such as 10, so LIMIT ? is
        // refused.
        if (n instanceof SqlOrderBy) {
            SqlOrderBy ob = (SqlOrderBy) n;
            if (ob.offset != null && !isZeroLiteral(ob.offset)) {
                throw reject("不支持 OFFSET，请去掉");
            }
            if (ob.fetch != null && !isNonNegativeInteger(ob.fetch)) {
                throw reject("LIMIT 只能是整数");
            }
            // The inner query is checked first at the same depth, so its select aliases are
            // already visible and in columnAliases when the ORDER BY items below are checked,
            // which lets ORDER BY use an alias like total.
            validateNode(ob.query, ctx, subqueryDepth);
            for (SqlNode o : ob.orderList) {
                validateOrderItem(o, ctx);
            }
            return;
        }
        if (n instanceof SqlSelect) {
            validateSelect((SqlSelect) n, ctx, subqueryDepth);
            return;
        }
        // Anything else, such as UNION, WITH, VALUES or a non-query statement, ends here.
        throw reject("只允许单条 SELECT 查询（不支持 WITH、UNION、VALUES 等）");
    }

    /**
     * Checks one SELECT block; the order of steps matters because later clauses depend on names
     * registered by earlier ones.
     */
    private static void validateSelect(SqlSelect s, ValidationContext ctx, int subqueryDepth) {
        if (s.getHints() != null && !s.getHints().isEmpty()) {
            throw reject("不支持查询提示");
        }
        if (s.getWindowList() != null && !s.getWindowList().isEmpty()) {
            throw reject("不支持窗口函数");
        }
        if (s.getQualify() != null) {
            throw reject("不支持 QUALIFY");
        }
        // Same LIMIT and OFFSET rules that validateNode applies to the SqlOrderBy wrapper.
        if (s.getFetch() != null && !isNonNegativeInteger(s.getFetch())) {
            throw reject("LIMIT 只能是整数");
        }
        if (s.getOffset() != null && !isZeroLiteral(s.getOffset())) {
            throw reject("不支持 OFFSET，请去掉");
        }
        // A SELECT without FROM, such as SELECT 1, is refused.
        if (s.getFrom() == null) {
            throw reject("缺少 FROM");
        }
        // ① FROM：只允许单表，或者一层没有连接的子查询
        boolean fromDerived = validateFrom(s.getFrom(), ctx, subqueryDepth);

        // ② SELECT 里的别名先登记，让下面的 ORDER BY/HAVING 能用
        SqlNodeList list = s.getSelectList();
        // The select list must have between 1 and 200 items.
        if (list == null || list.isEmpty() || list.size() > 200) {
            throw reject("查询字段数量不合法");
        }
        // All aliases are registered as visible names before any expression is checked; they count
        // for the field scope only from GROUP BY on.
        Set<String> selectAliases = new HashSet<>();
        // Aliases enter visibleNames before any item is checked, so an alias with a space such as
        // `total amount` passes the character check through ALIAS_PATTERN wherever it is
        // referenced, even though isSimpleName would refuse it.
        for (SqlNode item : list) {
            if (item instanceof SqlBasicCall && item.getKind() == SqlKind.AS) {
                SqlBasicCall as = (SqlBasicCall) item;
                // An AS with anything other than one plain name on the right, such as a column
                // alias list, is refused.
                if (as.operandCount() != 2 || !(as.operand(1) instanceof SqlIdentifier)) {
                    throw reject("字段别名写法不被支持");
                }
                String aliasLower = checkAliasName((SqlIdentifier) as.operand(1)).toLowerCase(Locale.ROOT);
                ctx.visibleNames.add(aliasLower);
                selectAliases.add(aliasLower);
            }
        }

        // ③ SELECT 列表（SELECT * 只在 FROM 是子查询时允许）
        for (SqlNode item : list) {
            // For an aliased item only the expression left of AS is validated; the alias was
            // checked above.
            SqlNode expr = item;
            if (item instanceof SqlBasicCall && item.getKind() == SqlKind.AS) {
                expr = ((SqlBasicCall) item).operand(0);
            }
            if (expr instanceof SqlIdentifier && ((SqlIdentifier) expr).isStar()) {
                // 只有 FROM 是子查询、且是不带前缀也不带别名的裸 * 才放行
                if (fromDerived && ((SqlIdentifier) expr).names.size() == 1 && expr == item) {
                    continue;
                }
                throw reject("不允许 SELECT *，请明确写出要查询的字段");
            }
            // Select items start outside any aggregate, so an aggregate is allowed here but not
            // nested.
            validateExpr(expr, ctx, false);
        }

        // ④ WHERE / GROUP BY / HAVING
        if (s.getWhere() != null) {
            // Runs before the aliases are added to columnAliases, so with a scope, WHERE total >
            // 10 on a select alias that is not a scoped field is refused.
            validateCondition(s.getWhere(), ctx);
        }
        // 字段别名从 GROUP BY 起（以及 HAVING、外层查询、ORDER BY）才算可查询的字段
        ctx.columnAliases.addAll(selectAliases);
        // Only plain fields and literals are allowed; a literal goes through validateExpr, so
        // GROUP BY 1 passes but GROUP BY 1.5 fails the integer check, and a ? is neither kind and
        // is refused.
        if (s.getGroup() != null) {
            for (SqlNode g : s.getGroup()) {
                // GROUP BY 只能写字段或常量——函数/表达式/CASE 都拒绝
                if (g instanceof SqlIdentifier || g instanceof SqlLiteral) {
                    validateExpr(g, ctx, false);
                } else {
                    throw reject("GROUP BY 只能写字段（不能按函数、表达式分组，如按年月分组）");
                }
            }
        }
        if (s.getHaving() != null) {
            // HAVING uses the same condition rules as WHERE; isColumnOperand lets an aggregate
            // like SUM(amount) stand on the field side, and select aliases now pass the scope
            // check.
            validateCondition(s.getHaving(), ctx);
        }
    }

    /**
     * 校验 FROM 子句（添加可见名），返回是否是派生表（用于 SELECT * 的特殊放行）。
     */
    private static boolean validateFrom(SqlNode from, ValidationContext ctx, int subqueryDepth) {
        // Unwraps an optional AS to get the alias and the real source, then accepts either a
        // single table name or a nested query.
        SqlNode core = from;
        String alias = null;
        if (from instanceof SqlBasicCall && from.getKind() == SqlKind.AS) {
            SqlBasicCall as = (SqlBasicCall) from;
            if (as.operandCount() != 2 || !(as.operand(1) instanceof SqlIdentifier)) {
                throw reject("表别名写法不被支持");
            }
            alias = checkAliasName((SqlIdentifier) as.operand(1));
            core = as.operand(0);
        }
        boolean derived;
        // names.size() != 1 refuses db.table or schema.table.
        if (core instanceof SqlIdentifier) {
            SqlIdentifier id = (SqlIdentifier) core;
            if (id.isStar() || id.names.size() != 1) {
                throw reject("表名不能带库名或 schema 前缀");
            }
            String t = id.getSimple();
            if (!isSimpleName(t)) {
                throw reject("表名含不允许的字符");
            }
            // The table must be one of the scoped tables, compared in lowercase.
            if (ctx.hasScope && !ctx.scopeTables.contains(t.toLowerCase(Locale.ROOT))) {
                throw reject("数据表不在当前数据域范围内");
            }
            // The table name becomes visible so fields can be written with it as a prefix, as in
            // orders.amount.
            ctx.visibleNames.add(t.toLowerCase(Locale.ROOT));
            derived = false;
        } else if (core instanceof SqlSelect || core instanceof SqlOrderBy) {
            // 递归校验子查询，嵌套层数加一
            validateNode(core, ctx, subqueryDepth + 1);
            // Marks the source as derived so validateSelect can allow a bare SELECT * over it.
            derived = true;
        } else {
            // JOINs, comma joins, table functions and similar forms are not identifiers or
            // queries, so they all end here.
            throw reject("不支持 JOIN、表函数、UNNEST、LATERAL 等写法，只能查询单个数据表");
        }
        // The alias is added only after any subquery was checked, so it is not yet visible inside
        // that subquery.
        if (alias != null) {
            ctx.visibleNames.add(alias.toLowerCase(Locale.ROOT));
        }
        return derived;
    }

    /**
     * ORDER BY 项里可能挂 DESC/NULLS FIRST 等，剥开后校验核心表达式。
     */
    private static void validateOrderItem(SqlNode o, ValidationContext ctx) {
        // ORDER BY x DESC NULLS LAST arrives as NULLS_LAST(DESCENDING(x)); the loop peels each
        // wrapper until the bare expression remains.
        SqlNode n = o;
        while (n.getKind() == SqlKind.DESCENDING || n.getKind() == SqlKind.NULLS_FIRST
                || n.getKind() == SqlKind.NULLS_LAST) {
            n = ((SqlCall) n).operand(0);
        }
        // ORDER BY 1 is a literal and goes through validateOperand and the integer check, while
        // ORDER BY 1.0 is refused.
        validateExpr(n, ctx, false);
    }

    /**
     * 别名必须是单段名字，不能含引号、反引号、反斜杠、$、点和控制字符，返回别名本身。
     */
    private static String checkAliasName(SqlIdentifier id) {
        // Refuses *, multi-part names and names failing ALIAS_PATTERN; spaces and non-ASCII
        // letters are allowed, unlike in isSimpleName.
        if (id.isStar() || id.names.size() != 1 || id.getSimple() == null
                || !ALIAS_PATTERN.matcher(id.getSimple()).matches()) {
            throw reject("别名不能含引号、反引号、反斜杠、$ 或点，长度不超过 64");
        }
        return id.getSimple();
    }

    /**
     * 字段引用：可以是裸名或带前缀的名字（{@code u.name}），未定义前缀直接拒。
     */
    private static void validateIdentifier(SqlIdentifier id, ValidationContext ctx) {
        // A field reference has one part, or two parts whose first part is a visible table,
        // subquery alias or select alias; three or more parts are refused.
        if (id.isStar()) {
            throw reject("不允许 SELECT *，请明确写出要查询的字段");
        }
        String name;
        if (id.names.size() == 1) {
            name = id.getSimple();
        } else if (id.names.size() == 2) {
            String q = id.names.get(0);
            if (!isSimpleName(q) || !ctx.visibleNames.contains(q.toLowerCase(Locale.ROOT))) {
                throw reject("字段的表前缀不合法");
            }
            name = id.names.get(1);
        } else {
            throw reject("字段名不能带库名或 schema 前缀");
        }
        // 已登记的别名按 ALIAS_PATTERN 放行；其余名字按 isSimpleName 校验
        String lower = name.toLowerCase(Locale.ROOT);
        // A name already registered as visible passes the looser alias pattern; any other name
        // must be a simple name, so `total amount` passes only after it has been declared as an
        // alias.
        boolean knownAlias = ctx.visibleNames.contains(lower) && ALIAS_PATTERN.matcher(name).matches();
        if (!knownAlias && !isSimpleName(name)) {
            throw reject("字段名含不允许的字符");
        }
        // A name is in scope if it is an enabled field of any scoped table, or a SELECT alias
        // registered after its own SELECT list and WHERE were checked.
        if (ctx.hasScope && !ctx.scopeFields.contains(lower) && !ctx.columnAliases.contains(lower)) {
            throw reject("字段 " + name + " 不在可查询的字段范围内");
        }
    }

    /**
     * 常量和 ? 占位符，常量前面允许带一个一元正负号。
     */
    private static boolean isLiteralOrParam(SqlNode n) {
        // A signed value counts only when the sign wraps a literal: -5 is accepted, but -? is not,
        // because its operand is a dynamic parameter.
        if (n instanceof SqlLiteral) {
            return true;
        }
        if (n instanceof SqlDynamicParam) {
            return true;
        }
        if ((n.getKind() == SqlKind.MINUS_PREFIX || n.getKind() == SqlKind.PLUS_PREFIX)
                && n instanceof SqlCall) {
            return ((SqlCall) n).operand(0) instanceof SqlLiteral;
        }
        return false;
    }

    /**
     * 聚合函数调用判定，排除带 OVER 子句的窗口聚合。
     */
    private static boolean isAggregateCall(SqlNode n) {
        // SqlSelect and SqlOrderBy are also SqlCall subclasses, so they are ruled out before the
        // operator name is read.
        if (!(n instanceof SqlCall)) return false;
        if (n instanceof SqlOrderBy || n instanceof SqlSelect) return false;
        SqlCall call = (SqlCall) n;
        return AGGREGATE_NAMES.contains(call.getOperator().getName().toUpperCase(Locale.ROOT))
                && call.getKind() != SqlKind.OVER;
    }

    /**
     * 条件里的比较值：? 占位符（数量不能超过允许值）、常量、带一元正负号的常量。
     */
    private static void validateOperand(SqlNode n, ValidationContext ctx) {
        // Counts each placeholder as it is met and refuses as soon as the count goes over the
        // limit.
        if (n instanceof SqlDynamicParam) {
            ctx.paramCount++;
            if (ctx.paramCount > ctx.allowedParams) {
                throw reject("SQL 里不允许使用 ? 参数");
            }
            return;
        }
        if (n instanceof SqlLiteral) {
            validateLiteral((SqlLiteral) n);
            return;
        }
        // At this point n is neither a literal nor a parameter, so isLiteralOrParam can only be
        // true for a signed literal, and the casts below always hold.
        if (isLiteralOrParam(n)) {
            // 一元正负号包裹的常量
            validateLiteral((SqlLiteral) ((SqlCall) n).operand(0));
            return;
        }
        throw reject("条件的比较值只能是常量（不支持字段之间比较、表达式、函数、子查询）");
    }

    /**
     * 允许字符串、数字、布尔、NULL、日期、时间，其余类型一律拒。
     * 未知类型的常量只放行 DATE/TIMESTAMP 标签。
     */
    private static void validateLiteral(SqlLiteral l) {
        // SqlUnknownLiteral carries its type as a tag string, as in DATE '…'; only DATE and
        // TIMESTAMP tags pass, compared without regard to case, and the value itself is not
        // inspected.
        SqlTypeName t = l.getTypeName();
        if (l instanceof SqlUnknownLiteral) {
            String tag = ((SqlUnknownLiteral) l).tag;
            if (!"DATE".equalsIgnoreCase(tag) && !"TIMESTAMP".equalsIgnoreCase(tag)) {
                throw reject("不支持的常量类型");
            }
            return;
        }
        switch (t) {
            case CHAR:
                // String literals longer than 1000 characters are refused.
                String v = l.toValue();
                if (v != null && v.length() > MAX_STRING_LENGTH) {
                    throw reject("字符串常量过长");
                }
                return;
            case DECIMAL:
            case DOUBLE:
            case BIGINT:
            case INTEGER:
            case BOOLEAN:
            case NULL:
            case DATE:
            case TIME:
            case TIMESTAMP:
                return;
            // Other literal types, such as interval, binary or symbol literals, are refused.
            default:
                throw reject("不支持的常量类型");
        }
    }

    /**
     * 表达式校验：字段、常量、? 占位符、四则运算、一元正负号、CAST、NULLIF 展开的 CASE 和聚合函数。
     * {@code inAgg} 表示当前已在聚合函数内部。
     */
    private static void validateExpr(SqlNode n, ValidationContext ctx, boolean inAgg) {
        // Walks an expression tree; inAgg stays true below an aggregate so that a nested aggregate
        // can be detected.
        if (n instanceof SqlIdentifier) {
            validateIdentifier((SqlIdentifier) n, ctx);
            return;
        }
        // In expressions a number must also be an integer, so SELECT amount * 100 passes but
        // amount * 0.5 is refused; strings and dates are still allowed.
        if (n instanceof SqlLiteral || n instanceof SqlDynamicParam) {
            validateOperand(n, ctx);
            checkIntegerLiteral(n);
            return;
        }
        // SqlSelect is a SqlCall, so it is named here explicitly to refuse scalar subqueries.
        if (n instanceof SqlNodeList || n instanceof SqlSelect || n instanceof SqlOrderBy
                || !(n instanceof SqlCall)) {
            throw reject("不支持子查询、列表等写法");
        }
        SqlCall call = (SqlCall) n;
        SqlKind k = call.getKind();
        // CASE is allowed only in the NULLIF-expanded shape checked by validateCase.
        if (k == SqlKind.CASE && call instanceof SqlCase) {
            validateCase((SqlCase) call, ctx, inAgg);
            return;
        }
        // Arithmetic passes inAgg through, so SUM(a + b) and SUM(a) + SUM(b) pass, while
        // SUM(SUM(a)) is caught in the default branch.
        switch (k) {
            case PLUS:
            case MINUS:
            case TIMES:
            case DIVIDE:
            case MINUS_PREFIX:
            case PLUS_PREFIX:
                for (SqlNode op : call.getOperandList()) {
                    validateExpr(op, ctx, inAgg);
                }
                return;
            case CAST:
                validateExpr(call.operand(0), ctx, inAgg);
                // The target type is checked separately because it is a type spec, not an
                // expression.
                validateCast(call.operand(1));
                return;
            default:
                if (!isAggregateCall(call)) {
                    throw reject("不支持的函数或运算" + describeOperator(call));
                }
                if (inAgg) {
                    throw reject("聚合函数不能嵌套");
                }
                // Operator names are compared in upper case, so sum(x) and SUM(x) are treated
                // alike.
                String fn = call.getOperator().getName().toUpperCase(Locale.ROOT);
                // 只有 COUNT(DISTINCT ...) 可以带限定符，ALL 也拒
                SqlLiteral q = call instanceof SqlBasicCall
                        ? ((SqlBasicCall) call).getFunctionQuantifier() : null;
                // COUNT(DISTINCT x) passes; SUM(DISTINCT x) and COUNT(ALL x) are refused.
                if (q != null && (!"COUNT".equals(fn) || !"DISTINCT".equals(q.toValue()))) {
                    throw reject("只有 COUNT 支持 DISTINCT");
                }
                // Each allowed aggregate takes exactly one argument; COUNT(a, b) is refused.
                if (call.operandCount() != 1) {
                    throw reject("聚合函数参数个数不对");
                }
                SqlNode arg = call.operand(0);
                if (arg instanceof SqlIdentifier && ((SqlIdentifier) arg).isStar()) {
                    // Only a bare COUNT(*) passes; COUNT(t.*) and COUNT(DISTINCT *) are refused.
                    if (!"COUNT".equals(fn) || ((SqlIdentifier) arg).names.size() != 1 || q != null) {
                        throw reject("只有 COUNT(*) 可以用 *");
                    }
                    return;
                }
                // 聚合参数递归校验，内部不能再有聚合
                validateExpr(arg, ctx, true);
        }
    }

    /**
     * 数字常量必须是 Long 范围内的整数，DOUBLE 和带小数的一律拒。
     */
    private static void checkIntegerLiteral(SqlNode literal) {
        // Called only from validateExpr, so values that validateCondition checks through
        // validateOperand are not bound by it: WHERE amount > 0.5 still passes.
        if (!(literal instanceof SqlLiteral)) return;
        SqlLiteral l = (SqlLiteral) literal;
        if (l instanceof SqlUnknownLiteral) return;
        SqlTypeName t = l.getTypeName();
        // Non-numeric literals pass without a check; numeric ones must be exact whole numbers
        // within Long range.
        if (t == SqlTypeName.DECIMAL || t == SqlTypeName.DOUBLE
                || t == SqlTypeName.BIGINT || t == SqlTypeName.INTEGER) {
            boolean ok;
            try {
                java.math.BigDecimal v = l.bigDecimalValue();
                // DOUBLE, such as 1E2, is always refused; DECIMAL 100.0 has scale 1 and is refused
                // even though its value is whole; 9223372036854775808 exceeds Long.MAX_VALUE and
                // is refused.
                ok = t != SqlTypeName.DOUBLE && v != null
                        && v.scale() <= 0
                        && v.abs().compareTo(java.math.BigDecimal.valueOf(Long.MAX_VALUE)) <= 0;
            } catch (Exception e) {
                // A literal whose numeric value cannot be read counts as not valid.
                ok = false;
            }
            if (!ok) {
                throw reject("查询字段、排序里的数字常量请写整数，如 *100、/10000（不要写 100.0、0.5、1E2 这类小数）");
            }
        }
    }

    /**
     * CASE 严格限定为 NULLIF 的展开形式：
     * {@code CASE WHEN d = d - d THEN NULL ELSE x / d END}（无 value operand，单一 when/then，then 是 NULL 字面量）。
     * ELSE 部分仍走 validateExpr 做字段白名单和常量类型校验。
     */
    private static void validateCase(SqlCase c, ValidationContext ctx, boolean inAgg) {
        // Accepts only CASE WHEN d = d - d THEN NULL ELSE x / d END, where d is the same tree at
        // all three places, for example CASE WHEN qty = qty - qty THEN NULL ELSE amount / qty END.
        SqlNodeList whens = c.getWhenOperands();
        SqlNodeList thens = c.getThenOperands();
        SqlNode els = c.getElseOperand();
        if (c.getValueOperand() == null
                && whens != null && whens.size() == 1
                && thens != null && thens.size() == 1
                && els != null && els.getKind() == SqlKind.DIVIDE && els instanceof SqlCall) {
            SqlNode w = whens.get(0);
            SqlNode t = thens.get(0);
            if (w instanceof SqlCall && w.getKind() == SqlKind.EQUALS
                    && t instanceof SqlLiteral && ((SqlLiteral) t).getTypeName() == SqlTypeName.NULL) {
                SqlNode left = ((SqlCall) w).operand(0);
                SqlNode right = ((SqlCall) w).operand(1);
                SqlNode denom = ((SqlCall) els).operand(1);
                // 三处必须一致：when 是 `denom = denom - denom`、else 是 `L / denom`（L 任意）。
                if (right.getKind() != SqlKind.MINUS
                        || !(right instanceof SqlCall)
                        || !left.equalsDeep(denom, Litmus.IGNORE)
                        || !((SqlCall) right).operand(0).equalsDeep(denom, Litmus.IGNORE)
                        || !((SqlCall) right).operand(1).equalsDeep(denom, Litmus.IGNORE)) {
                    throw reject("不支持的函数或运算（CASE），请去掉");
                }
                // The WHEN part is not walked separately; because all its pieces must deep-equal
                // the denominator, validating the ELSE division also covers them.
                validateExpr(els, ctx, inAgg);
                return;
            }
        }
        throw reject("不支持的函数或运算（CASE），请去掉");
    }

    private static String describeOperator(SqlCall call) {
        String name = call.getOperator().getName();
        // The operator name is shown only when it is 1 to 30 letters, underscores or spaces; names
        // with other characters, such as ||, add nothing to the message.
        if (name == null || !name.matches("^[A-Za-z_ ]{1,30}$")) {
            return "";
        }
        return "（" + name + "）";
    }

    /**
     * Only CAST(x AS BIGINT) or CAST(x AS DOUBLE) passes, with a one-part type name; CAST(x AS
     * VARCHAR) or DECIMAL is refused.
     */
    private static void validateCast(SqlNode type) {
        if (type instanceof SqlDataTypeSpec) {
            SqlDataTypeSpec spec = (SqlDataTypeSpec) type;
            // 必须是不带精度的简单类型名
            String name = spec.getTypeName().toString().toUpperCase(Locale.ROOT);
            if (("BIGINT".equals(name) || "DOUBLE".equals(name))
                    && spec.getTypeName() instanceof SqlIdentifier
                    && spec.getTypeName().isSimple()) {
                return;
            }
        }
        throw reject("CAST 只支持转成 BIGINT 或 DOUBLE");
    }

    /**
     * 比较运算的字段一侧：只能是字段、CAST 包字段或聚合函数调用。
     */
    private static boolean isColumnOperand(SqlNode n) {
        // A CAST counts as a field only when it directly wraps an identifier: CAST(price AS
        // BIGINT) counts, but CAST(a + b AS BIGINT) does not.
        if (n instanceof SqlIdentifier) {
            return true;
        }
        if (n.getKind() == SqlKind.CAST && n instanceof SqlCall) {
            return ((SqlCall) n).operand(0) instanceof SqlIdentifier;
        }
        if (isAggregateCall(n)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the shape first, then validateExpr applies the name, scope, cast and aggregate rules
     * to that side.
     */
    private static void validateConditionLeft(SqlNode left, ValidationContext ctx) {
        if (!isColumnOperand(left)) {
            throw reject("条件的左侧只能是字段（不支持函数、表达式、字段间运算，如 amount*2>10、amount>qty）");
        }
        validateExpr(left, ctx, false);
    }

    /**
     * 条件递归校验。
     * 比较运算允许三种形状：
     * <ul>
     *   <li>字段 比较 常量（如 {@code amount > 1}）</li>
     *   <li>常量 比较 字段（镜像形式）</li>
     *   <li>常量 比较 常量（含 ? 占位符）</li>
     * </ul>
     * 仍拒：字段之间比较（{@code amount > qty}）、含字段的表达式。
     */
    private static void validateCondition(SqlNode cond, ValidationContext ctx) {
        // A bare boolean literal, as in WHERE TRUE, is accepted as a whole condition.
        if (cond instanceof SqlLiteral && ((SqlLiteral) cond).getTypeName() == SqlTypeName.BOOLEAN) {
            return;
        }
        // A bare column such as WHERE active is not a call and is refused.
        if (!(cond instanceof SqlCall) || cond instanceof SqlSelect || cond instanceof SqlOrderBy) {
            throw reject("条件写法不被支持（不能单独使用字段作为条件）");
        }
        SqlCall call = (SqlCall) cond;
        SqlKind k = call.getKind();
        // AND and OR are checked on both operands and NOT on its one operand, so any nesting of
        // them reduces to the leaf conditions below.
        if (k == SqlKind.AND || k == SqlKind.OR) {
            validateCondition(call.operand(0), ctx);
            validateCondition(call.operand(1), ctx);
            return;
        }
        if (k == SqlKind.NOT) {
            validateCondition(call.operand(0), ctx);
            return;
        }
        if (COMPARISON_KINDS.contains(k)) {
            SqlNode left = call.operand(0);
            SqlNode right = call.operand(1);
            // Both sides being constants, as in 1 = 1 or ? = ?, is allowed, and each placeholder
            // still counts.
            if (isLiteralOrParam(left) && isLiteralOrParam(right)) {
                // 两边都是常量或占位符
                validateOperand(left, ctx);
                validateOperand(right, ctx);
                return;
            }
            if (isLiteralOrParam(right)) {
                validateConditionLeft(left, ctx);
                validateOperand(right, ctx);
                return;
            }
            if (isLiteralOrParam(left)) {
                // 镜像形式：常量 比较 字段
                validateOperand(left, ctx);
                validateConditionLeft(right, ctx);
                return;
            }
            // Field against field (amount > qty) or an expression on both sides ends here.
            throw reject("条件必须是「字段 比较 常量」（不支持字段之间比较、表达式、函数、子查询）");
        }
        if (k == SqlKind.IN || k == SqlKind.NOT_IN) {
            validateConditionLeft(call.operand(0), ctx);
            SqlNode rhs = call.operand(1);
            if (!(rhs instanceof SqlNodeList)) {
                throw reject("IN 只支持常量列表，不支持子查询");
            }
            // At most 1000 values; each goes through validateOperand, so placeholders in the list
            // are counted too.
            SqlNodeList list = (SqlNodeList) rhs;
            if (list.size() > MAX_IN_VALUES) {
                throw reject("IN 列表过长");
            }
            for (SqlNode v : list) {
                validateOperand(v, ctx);
            }
            return;
        }
        if (k == SqlKind.LIKE) {
            validateConditionLeft(call.operand(0), ctx);
            // LIKE 可以带 ESCAPE 第三个 operand，escape 字符也是常量
            for (int i = 1; i < call.operandCount(); i++) {
                validateOperand(call.operand(i), ctx);
            }
            return;
        }
        if (k == SqlKind.BETWEEN) {
            // Both bounds must be constants or placeholders.
            validateConditionLeft(call.operand(0), ctx);
            validateOperand(call.operand(1), ctx);
            validateOperand(call.operand(2), ctx);
            return;
        }
        if (k == SqlKind.IS_NULL || k == SqlKind.IS_NOT_NULL) {
            // IS NULL and IS NOT NULL take only the field side.
            validateConditionLeft(call.operand(0), ctx);
            return;
        }
        // Other predicates, such as EXISTS or IS TRUE, are refused.
        throw reject("不支持的条件写法" + describeOperator(call));
    }

    /**
     * longValueExact throws on a fractional part or on overflow, so LIMIT 2.5 gives false; a
     * negative number parses as a sign call rather than a literal and also gives false.
     */
    private static boolean isNonNegativeInteger(SqlNode n) {
        if (!(n instanceof SqlLiteral)) {
            return false;
        }
        try {
            long v = ((SqlLiteral) n).bigDecimalValue().longValueExact();
            return v >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both 0 and 0.0 have signum 0 and pass; any non-literal or non-numeric value gives false.
     */
    private static boolean isZeroLiteral(SqlNode n) {
        if (!(n instanceof SqlLiteral)) {
            return false;
        }
        try {
            return ((SqlLiteral) n).bigDecimalValue().signum() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
