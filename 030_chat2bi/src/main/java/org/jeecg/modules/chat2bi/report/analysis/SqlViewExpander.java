/*
 * Rewrites SELECT statements between view names and their SQL definitions by working on JSqlParser
 * syntax trees. indexViews keeps only the metadata entries in sql mode. expandViews parses the
 * query and lets ViewInliner replace each view reference not shadowed by a WITH name with an
 * aliased subquery holding the view's parsed SQL; a stack of WITH-name scopes tracks that
 * shadowing. foldViewDefinitions goes the other way: ViewReplacer turns an aliased subquery whose
 * rendered text equals a rendered view definition back into a table reference. Both visitors
 * change the parsed tree in place, and each method returns the rendered tree only when something
 * changed, otherwise the original string.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.jeecg.modules.chat2bi.common.Chat2biSqlParseUtil;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;

/**
 * 视图展开与折叠。
 *
 * <p>展开：把 SQL 中引用的 sql 模式表（视图）就地内联为带别名的子查询；WITH 定义的名字在其
 * 作用域内不展开。</p>
 *
 * <p>折叠：把与某个视图定义（解析后文本）完全一致的子查询折回为视图名引用。</p>
 */
public final class SqlViewExpander {

    private SqlViewExpander() {
    }

    /**
     * 视图索引：sql 模式、有名字且有 SQL 文本的表，名字（去空白、小写）为键。
     */
    public static Map<String, Chat2biTable> indexViews(Collection<Chat2biTable> metas) {
        // Keys are trimmed and lowercased, so names differing only in case or surrounding spaces
        // collide and the later entry in the collection wins.
        Map<String, Chat2biTable> views = new HashMap<>();
        if (metas == null) {
            return views;
        }
        for (Chat2biTable m : metas) {
            if (m == null || m.getName() == null || m.getName().trim().isEmpty()) {
                continue;
            }
            // Mode is compared ignoring case; an entry with blank SQL is left out, so a reference
            // to it stays a plain table.
            if (!"sql".equalsIgnoreCase(m.getMode())
                    || m.getSqlText() == null || m.getSqlText().trim().isEmpty()) {
                continue;
            }
            views.put(m.getName().trim().toLowerCase(Locale.ROOT), m);
        }
        return views;
    }

    /**
     * 把 SQL 文本里引用的视图就地内联展开。{@code views} 为表元数据，内部经 {@link #indexViews} 筛出视图。
     *
     * @throws SqlGuard.GuardException SQL 语法无法识别 / 非查询语句 / 嵌套过深 / 带库名或 schema 前缀 /
     *                                 视图定义不可解析或不是查询语句
     */
    public static String expandViews(String sql, Collection<Chat2biTable> views) {
        if (sql == null || sql.trim().isEmpty()) {
            return sql;
        }
        Map<String, Chat2biTable> viewMap = indexViews(views);
        // With no views the SQL is returned without parsing, so syntax errors are not reported on
        // this path.
        if (viewMap.isEmpty()) {
            return sql;
        }
        String trimmed = sql.trim();
        // Trailing semicolons, and spaces between them, are stripped so single-statement parsing
        // sees one statement: "select 1 ;;" parses as "select 1".
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        Statement statement;
        try {
            statement = Chat2biSqlParseUtil.parseSingle(trimmed);
        } catch (Throwable e) {
            // Errors such as OutOfMemoryError propagate; a StackOverflowError from a deeply nested
            // query becomes the syntax message below, like any other parse failure.
            if (e instanceof VirtualMachineError && !(e instanceof StackOverflowError)) {
                throw (VirtualMachineError) e;
            }
            throw new SqlGuard.GuardException("SQL 语法无法识别，无法确认是否只访问数据域内的表，请改写后再试");
        }
        if (!(statement instanceof Select)) {
            throw new SqlGuard.GuardException("只允许 SELECT 或 WITH 开头的查询语句");
        }
        ViewInliner inliner = new ViewInliner(viewMap);
        try {
            // getTables drives the traversal, and the overridden visits rewrite FROM and JOIN
            // items along the way. A GuardException thrown by expandTable is not caught here and
            // reaches the caller.
            inliner.getTables(statement);
        } catch (StackOverflowError e) {
            throw new SqlGuard.GuardException("SQL 嵌套过深，请简化后再试");
        }
        // When nothing was inlined, the input is returned untouched, keeping its original
        // formatting and semicolons.
        if (inliner.inlineCount == 0) {
            return sql;
        }
        // The tree is re-rendered by JSqlParser, so spacing and keyword case can differ from the
        // input.
        return statement.toString();
    }

    /**
     * 把 SQL 文本里与某个视图定义（去掉末尾分号后解析，再比较文本）完全一致、且带别名的子查询
     * 就地折回视图名引用。{@code tables} 为表元数据，内部经 {@link #indexViews} 筛出视图。
     *
     * @return 折叠后的 SQL；语法无法识别 / 非 SELECT / 未命中时原样返回
     */
    public static String foldViewDefinitions(String sql, Collection<Chat2biTable> tables) {
        if (sql == null || sql.trim().isEmpty()) {
            return sql;
        }
        Map<String, Chat2biTable> viewMap = indexViews(tables);
        if (viewMap.isEmpty()) {
            return sql;
        }
        // Maps each view's rendered definition to its trimmed name; two views whose SQL renders
        // the same keep only one name.
        Map<String, String> defToName = new HashMap<>();
        try {
            for (Chat2biTable view : viewMap.values()) {
                // Parsing and rendering the definition makes the comparison use the parser's
                // normalized text rather than the stored SQL. A definition that fails to parse
                // ends the whole fold through the catch below.
                Statement defStmt = CCJSqlParserUtil.parse(view.getSqlText().trim().replaceAll(";+\\s*$", ""));
                defToName.put(defStmt.toString(), view.getName().trim());
            }
            String trimmed = sql.trim();
            while (trimmed.endsWith(";")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
            }
            Statement statement = Chat2biSqlParseUtil.parseSingle(trimmed);
            if (!(statement instanceof Select)) {
                return sql;
            }
            ViewReplacer replacer = new ViewReplacer(defToName);
            replacer.getTables(statement);
            if (replacer.replaceCount == 0) {
                return sql;
            }
            return statement.toString();
        } catch (Throwable e) {
            if (e instanceof VirtualMachineError && !(e instanceof StackOverflowError)) {
                throw (VirtualMachineError) e;
            }
            // Any other failure, including a StackOverflowError, turns folding into a no-op that
            // returns the input unchanged.
            return sql;
        }
    }

    /** 视图替换器：把与视图定义一致的派生表重写为视图名引用。 */
    private static final class ViewReplacer extends TablesNamesFinder {
        private final Map<String, String> defToName;
        /**
         * Identity-based, so each PlainSelect node is handled at most once even if the traversal
         * reaches it again.
         */
        private final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        int replaceCount;

        ViewReplacer(Map<String, String> defToName) {
            this.defToName = defToName;
        }

        @Override
        public Object visit(PlainSelect plainSelect, Object context) {
            if (!visited.add(plainSelect)) {
                return null;
            }
            // The superclass walks the select's parts first, so nested subqueries are processed
            // before this select's own FROM and JOIN items are compared.
            Object result = super.visit(plainSelect, context);
            if (plainSelect.getFromItem() != null) {
                plainSelect.setFromItem(replaceFromItem(plainSelect.getFromItem()));
            }
            replaceJoins(plainSelect.getJoins());
            return result;
        }

        private void replaceJoins(List<Join> joins) {
            if (joins == null) {
                return;
            }
            for (Join join : joins) {
                if (join == null || join.getRightItem() == null) {
                    continue;
                }
                join.setRightItem(replaceFromItem(join.getRightItem()));
            }
        }

        private FromItem replaceFromItem(FromItem fi) {
            if (fi instanceof ParenthesedFromItem) {
                ParenthesedFromItem pf = (ParenthesedFromItem) fi;
                if (pf.getFromItem() != null) {
                    pf.setFromItem(replaceFromItem(pf.getFromItem()));
                }
                replaceJoins(pf.getJoins());
                // A parenthesized join group stays in place; only its inner items are replaced.
                return fi;
            }
            if (fi instanceof ParenthesedSelect) {
                ParenthesedSelect ps = (ParenthesedSelect) fi;
                // Only aliased subqueries are folded, and the alias moves to the new table.
                // Example: "(SELECT ...) s", whose inner text equals the definition of view sales,
                // becomes "sales s".
                String name = (ps.getSelect() != null && ps.getAlias() != null)
                        ? defToName.get(ps.getSelect().toString()) : null;
                if (name != null) {
                    Table t = new Table(name);
                    t.setAlias(ps.getAlias());
                    replaceCount++;
                    return t;
                }
            }
            return fi;
        }
    }

    /** 视图内联器：把引用视图的表换成子查询，WITH 定义的名字在其作用域内不展开。 */
    private static final class ViewInliner extends TablesNamesFinder {
        private final Map<String, Chat2biTable> views;
        /**
         * The top of the stack holds the WITH names visible at the current point; a table
         * reference to one of these names is not expanded.
         */
        private final Deque<Set<String>> scopes = new ArrayDeque<>();
        int inlineCount;
        private final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());

        ViewInliner(Map<String, Chat2biTable> views) {
            this.views = views;
            // Base scope with no WITH names, so scopes.peek() is never null.
            scopes.push(new HashSet<>());
        }

        /** WITH 定义体由 withScope 按作用域访问，这里跳过。 */
        @Override
        public Object visit(WithItem withItem, Object context) {
            // Returning null stops the superclass from walking CTE bodies in the outer scope.
            return null;
        }

        @Override
        public Object visit(PlainSelect plainSelect, Object context) {
            if (!visited.add(plainSelect)) {
                return null;
            }
            // A PlainSelect can carry its own WITH list, so it is wrapped like the other Select
            // kinds; its tables are expanded only after the superclass has walked its children.
            return withScope(plainSelect, () -> {
                Object result = super.visit(plainSelect, context);
                expandPlainSelect(plainSelect);
                return result;
            });
        }

        @Override
        public Object visit(SetOperationList list, Object context) {
            return withScope(list, () -> super.visit(list, context));
        }

        @Override
        public Object visit(ParenthesedSelect select, Object context) {
            return withScope(select, () -> super.visit(select, context));
        }

        /**
         * 语句带 WITH 时：依次在前置定义名（递归定义含自身）的作用域内访问每个定义体，
         * 再在全部定义名的作用域内执行主体；期间临时移除 WITH 列表，结束后恢复。
         */
        private Object withScope(Select s, Supplier<Object> body) {
            List<WithItem> entryWith = s.getWithItemsList();
            if (entryWith == null || entryWith.isEmpty()) {
                return body.get();
            }
            // Starts from the enclosing scope, so names from outer WITH clauses stay visible in
            // inner ones.
            Set<String> acc = new HashSet<>(scopes.peek());
            // Detached while visiting and restored in the finally below, so the rendered SQL keeps
            // its WITH clause even when a GuardException escapes.
            s.setWithItemsList(null);
            try {
                for (WithItem w : entryWith) {
                    // A CTE without an alias name contributes the empty string, which never equals
                    // a view key.
                    String name = (w.getAlias() != null && w.getAlias().getName() != null)
                            ? unquoteIdentifier(w.getAlias().getName()).toLowerCase(Locale.ROOT) : "";
                    // A recursive CTE sees its own name while its body is visited, so a
                    // self-reference is not expanded even if a view has that name.
                    if (w.isRecursive()) {
                        acc.add(name);
                    }
                    // Example: for WITH a AS (SELECT * FROM v), b AS (SELECT * FROM a) SELECT *
                    // FROM b, a's body is visited with scope {}, b's with {a}, and the main body
                    // with {a, b}.
                    scopes.push(new HashSet<>(acc));
                    try {
                        if (w.getSelect() != null) {
                            // Dispatching through this visitor applies the same scope and
                            // expansion rules to the definition body, including any nested WITH
                            // clause.
                            w.getSelect().accept((net.sf.jsqlparser.statement.select.SelectVisitor<?>) this, null);
                        }
                    } finally {
                        scopes.pop();
                    }
                    acc.add(name);
                }
                scopes.push(acc);
                try {
                    return body.get();
                } finally {
                    scopes.pop();
                }
            } finally {
                s.setWithItemsList(entryWith);
            }
        }

        private void expandPlainSelect(PlainSelect p) {
            if (p.getFromItem() != null) {
                p.setFromItem(expandFromItem(p.getFromItem()));
            }
            expandJoins(p.getJoins());
        }

        private void expandJoins(List<Join> joins) {
            if (joins == null) {
                return;
            }
            for (Join join : joins) {
                if (join == null || join.getRightItem() == null) {
                    continue;
                }
                join.setRightItem(expandFromItem(join.getRightItem()));
            }
        }

        private FromItem expandFromItem(FromItem fi) {
            if (fi instanceof Table) {
                return expandTable((Table) fi);
            }
            if (fi instanceof ParenthesedFromItem) {
                ParenthesedFromItem pf = (ParenthesedFromItem) fi;
                if (pf.getFromItem() != null) {
                    pf.setFromItem(expandFromItem(pf.getFromItem()));
                }
                expandJoins(pf.getJoins());
            }
            // 子查询内部的表在其自身的 PlainSelect 访问时展开
            return fi;
        }

        /**
         * Quotes are stripped and the name lowercased to match the indexViews keys, so `Sales`
         * finds view sales.
         */
        private FromItem expandTable(Table t) {
            String raw = t.getName() == null ? "" : t.getName().trim();
            String name = unquoteIdentifier(raw).toLowerCase(Locale.ROOT);
            Chat2biTable view = views.get(name);
            if (view == null) {
                return t;
            }
            // 带库名 / schema 前缀的视图引用直接拒绝
            if ((t.getSchemaName() != null && !t.getSchemaName().isEmpty())
                    || (t.getDatabase() != null && t.getDatabase().getDatabaseName() != null
                            && !t.getDatabase().getDatabaseName().isEmpty())
                    || (t.getFullyQualifiedName() != null
                            && !t.getFullyQualifiedName().equals(raw))) {
                // This check runs only for names that match a view, and before the scope check, so
                // "db.v" is rejected even when a WITH name is v. A fully qualified name that
                // differs from the raw name also counts as prefixed.
                throw new SqlGuard.GuardException(
                        "不允许使用「库名.表名」或「schema.表名」写法，请直接写数据域里的表名");
            }
            // A WITH name in scope shadows the view of the same name.
            if (scopes.peek().contains(name)) {
                return t;
            }
            String inner = view.getSqlText().trim().replaceAll(";+\\s*$", "");
            Statement vs;
            try {
                vs = CCJSqlParserUtil.parse(inner);
            } catch (Throwable e) {
                if (e instanceof VirtualMachineError && !(e instanceof StackOverflowError)) {
                    throw (VirtualMachineError) e;
                }
                throw new SqlGuard.GuardException("表「" + truncateLabel(view.getName())
                        + "」的视图定义无法解析，请联系管理员检查语义建模");
            }
            if (!(vs instanceof Select)) {
                throw new SqlGuard.GuardException("表「" + truncateLabel(view.getName())
                        + "」的视图定义不是查询语句，请联系管理员检查语义建模");
            }
            // 用子查询替换视图引用：沿用原别名，没有别名时以视图名为别名
            ParenthesedSelect ps = new ParenthesedSelect();
            ps.setSelect((Select) vs);
            // Example: "FROM sales_view" becomes "FROM (SELECT ...) sales_view", and "FROM
            // sales_view s" keeps alias s, so column references through the name or alias still
            // point to the subquery.
            Alias alias = t.getAlias() != null ? t.getAlias() : new Alias(view.getName().trim(), false);
            ps.setAlias(alias);
            // The inserted subquery is not walked afterwards, so view names inside a view's own
            // SQL stay as written in this pass.
            inlineCount++;
            return ps;
        }
    }

    /** 去 SQL 标识符包裹符（反引号 / 双引号 / 方括号），返回裸标识符。 */
    private static String unquoteIdentifier(String s) {
        // Example: "`Orders`" and "[Orders]" both give Orders; a one-char name or mismatched
        // quotes are only trimmed.
        String t = s == null ? "" : s.trim();
        if (t.length() >= 2) {
            char first = t.charAt(0);
            char last = t.charAt(t.length() - 1);
            if ((first == '`' && last == '`') || (first == '"' && last == '"') || (first == '[' && last == ']')) {
                return t.substring(1, t.length() - 1);
            }
        }
        return t;
    }

    /** 错误提示用的视图名：只保留字母、数字和下划线，超过 40 个字符时截断并加省略号。 */
    private static String truncateLabel(String s) {
        // \p{L} keeps letters of any script, so "销售 明细-v2" gives "销售明细v2"; a 50-char name keeps
        // its first 40 chars plus the ellipsis.
        String t = s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}_]", "");
        return t.length() > 40 ? t.substring(0, 40) + "…" : t;
    }
}
