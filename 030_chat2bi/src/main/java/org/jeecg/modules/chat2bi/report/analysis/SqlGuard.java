package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.jeecg.modules.chat2bi.common.Chat2biGuardMode;
import org.jeecg.modules.chat2bi.common.Chat2biSqlInjectionUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSqlParseUtil;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;

/**
 * 只读 SQL 安全关卡：只放行单条 SELECT / WITH 查询，并把用到的表收集出来。
 *
 * <ul>
 *   <li>只放行单条 SELECT / WITH（可带子查询），写操作、锁定读、多语句一律拦截</li>
 *   <li>禁止注释、反斜杠、控制字符、变量与赋值写法</li>
 *   <li>禁止危险函数（读文件、sleep、锁、外部连接、系统信息等）</li>
 *   <li>禁止 SELECT ... INTO 等导出写法</li>
 *   <li>子查询、WITH 子句里的查询会检查引用的表</li>
 *   <li>表名要在数据域里已经配置，不认识就不让查</li>
 *   <li>默认 schema 前缀（public / dbo）只在非严格模式下放行</li>
 *   <li>安全视图（mode=sql）必须直接写表名</li>
 *   <li>严格程度受 {@link Chat2biGuardMode} 控制</li>
 * </ul>
 */
public final class SqlGuard {

    /** SQL 文本长度上限，超过直接拦截 */
    public static final int MAX_SQL_LENGTH = 20000;

    /**
     * SQL 不合法时拦截（带一句人话提示）
     */
    public static final class GuardException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public GuardException(String message) {
            super(message);
        }
    }

    /**
     * 拦截结果
     */
    public static final class GuardResult {
        private final String sql;
        private final Set<String> tables;

        GuardResult(String sql, Set<String> tables) {
            this.sql = sql;
            this.tables = tables;
        }

        public String getSql() {
            return sql;
        }

        /** SQL 里用到的表名（小写、去引号），跟数据域配置的表名比对用 */
        public Set<String> getTables() {
            return tables;
        }
    }

    private static final Pattern WORD_PATTERN =
            Pattern.compile("[\\p{L}\\p{N}_]+");
    private static final Pattern SELECT_OR_WITH_PATTERN =
            Pattern.compile("(?i)^(select|with)(?![\\p{L}\\p{N}_])");
    private static final Pattern WRITE_KEYWORD_PATTERN =
            Pattern.compile("(?i)\\b(insert|update|delete|drop|alter|create|truncate|grant|revoke"
                    + "|exec|execute|merge|call|into|outfile|dumpfile)\\b");
    /** 宽松模式：只拦 INTO 和导出 */
    private static final Pattern WRITE_OR_EXPORT_PATTERN =
            Pattern.compile("(?i)\\b(into|outfile|dumpfile)\\b");

    /** 单词边界的 SELECT，用来数文本里的查询数量，判断子查询是否都检查到了 */
    private static final Pattern SELECT_PATTERN =
            Pattern.compile("(?i)(?<![\\p{L}\\p{N}_])select(?![\\p{L}\\p{N}_])");

    private static final Pattern LOCKING_READ_PATTERN = Pattern.compile(
            "(?i)\\bfor\\s+(update|share|no\\s+key)\\b|\\block\\s+in\\s+share\\s+mode\\b");

    /**
     * A name only matches when followed by "(", so a column named version or schema without
     * parentheses still passes.
     */
    private static final Pattern DANGEROUS_FUNCTION_PATTERN = Pattern.compile("(?i)\\b("
            + "(?:dbms_|utl_|xp_|sp_)[\\p{L}\\p{N}_]*(?:\\s*\\.\\s*[\\p{L}\\p{N}_]+)*"
            + "|pg_ls_[a-z_]*"
            + "|pg_read_[a-z_]*"
            + "|lo_(?:import|export|get|put|from_bytea|create|unlink)"
            + "|sleep|benchmark|pg_sleep|waitfor|load_file"
            + "|get_lock|release_lock|is_free_lock|is_used_lock|master_pos_wait"
            + "|sys_eval|sys_exec|xp_cmdshell"
            + "|dblink|dblink_exec|dblink_connect"
            + "|pg_read_file|pg_read_binary_file|pg_ls_dir|pg_stat_file"
            + "|lo_import|lo_export|lo_get"
            + "|openrowset|opendatasource|openquery"
            + "|load_extension|pg_terminate_backend|pg_cancel_backend"
            + "|pg_reload_conf|set_config|pg_sleep_for|pg_sleep_until"
            + "|pg_advisory_lock|pg_advisory_xact_lock|pg_try_advisory_lock"
            + "|current_setting|query_to_xml|table_to_xml|database_to_xml"
            + "|connection_id|last_insert_id|found_rows|row_count|inet_server_addr"
            + "|nextval|setval|lastval"
            + "|version|database|schema|current_user|session_user|system_user"
            + "|current_database|current_schema"
            + "|extractvalue|updatexml"
            + ")\\s*\\(");

    private SqlGuard() {
    }

    /**
     * 带行级/列级规则的拦截：先校验白名单，再用 JSqlParser 确认列没被套走
     */
    public static GuardResult guardWithRules(String sql, Collection<Chat2biTable> tables,
                                             Collection<String> rowRuleFields,
                                             Collection<String> restrictedNames) {
        String clean = validateSql(sql, true);
        Statement stmt = parseSingleSelect(clean);
        Select select = (Select) stmt;
        Set<String> used = new LinkedHashSet<>();
        Map<String, Integer> viewRefs = new HashMap<>();
        // One-element array used as an out parameter for the visited SELECT count.
        int[] selects = new int[1];
        PlainSelect flat = collectTables(select, tables, used, viewRefs, selects, true);
        checkSubqueryAndViews(clean, tables, viewRefs, selects[0]);
        Set<String> rows = normalizeNames(rowRuleFields);
        Set<String> restricted = normalizeNames(restrictedNames);
        if (!rows.isEmpty() || !restricted.isEmpty()) {
            checkRowAndColumnRules(select, flat, clean, rows, restricted);
        }
        // The injection filter runs last, after the structural and permission checks. Only the
        // keyword after "--->" is shown to the user.
        try {
            Chat2biSqlInjectionUtil.filterForParseSql(clean);
        } catch (RuntimeException e) {
            String m = e.getMessage() == null ? "" : e.getMessage();
            // "--->" 后面那段就是触发的关键词，拼进提示里方便用户自己改
            int idx = m.indexOf("--->");
            throw new GuardException("SQL 含有不允许使用的写法"
                    + (idx >= 0 ? "（" + truncate(m.substring(idx + 4).trim(), 40) + "）" : "")
                    + "，请改写后再试");
        }
        return new GuardResult(clean, used);
    }

    public static GuardResult guard(String sql, Collection<Chat2biTable> tables) {
        // ---- 阶段一：只看字符串，不碰 SQL 解析器 ----
        String clean = validateSql(sql, false);

        // ---- 阶段二：把 SQL 解析成语法树，只允许一条 SELECT ----
        Statement stmt = parseSingleSelect(clean);

        Select select = (Select) stmt;

        // SELECT ... INTO 能往别的表写数据 / 写文件
        if (select instanceof PlainSelect
                && ((PlainSelect) select).getIntoTables() != null
                && !((PlainSelect) select).getIntoTables().isEmpty()) {
            throw new GuardException("不允许使用 SELECT ... INTO");
        }

        // ---- 阶段三：收集 SQL 引用的表，查表名白名单 ----
        Set<String> used = new LinkedHashSet<>();
        Map<String, Integer> viewRefs = new HashMap<>();
        int[] selects = new int[1];
        collectTables(select, tables, used, viewRefs, selects, false);
        checkSubqueryPosition(clean, selects[0]);
        return new GuardResult(clean, used);
    }

    /**
     * 非严格模式下去掉 SQL 里的注释；严格模式或 null 时原样返回。
     *
     * <p>不直接用字符串去找注释符号（比如 "--"），
     * 是因为那样很容易被引号里的内容（比如 {@code name LIKE '%--%'}）骗到。
     * 这里逐个字符走，碰到引号就跳过引号里的所有内容，
     * 这样 {@code '-- 这不是注释'} 之类就不会被误删。
     */
    public static String normalize(String sql) {
        // In strict mode comments are left in place, so validateSql rejects them instead of
        // silently removing them.
        if (sql == null
                || Chat2biGuardMode.isStrict()) {
            return sql;
        }
        return stripComments(sql);
    }

    /** 去注释；引号没有配对或块注释没有结尾时原样返回 */
    static String stripComments(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = (c == '[') ? ']' : c;
                int end = sql.indexOf(close, i + 1);
                // 同一个引号符号可以连写两次来打出里面的引号（SQL 规定），连写的跳过
                while (end > 0 && c != '['
                        && end + 1 < n && sql.charAt(end + 1) == close) {
                    end = sql.indexOf(close, end + 2);
                }
                // With an unpaired quote nothing is stripped. The unchanged text then fails later
                // in validateSql.
                if (end < 0) {
                    return sql; // 引号没有配对，原样交给后面报错
                }
                out.append(sql, i, end + 1);
                i = end + 1;
                continue;
            }
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // 跳到换行符为止，换行符本身保留
                int nl = sql.indexOf('\n', i);
                // i stops on the newline itself, so the next iteration copies it.
                i = (nl < 0) ? n : nl;
                out.append(' ');
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    return sql;
                }
                out.append(' ');
                i = end + 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString().trim();
    }

    /**
     * 只看字符串就能判断的规则（不碰 SQL 解析器）：长度、非法字符、危险写法
     */
    private static String validateSql(String sql, boolean strict) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new GuardException("SQL 不能为空");
        }
        String s = sql.trim();
        // Only trailing semicolons are removed, repeatedly ("SELECT 1 ; ;" becomes "SELECT 1").
        // Any other semicolon is rejected further down.
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.isEmpty()) {
            throw new GuardException("SQL 不能为空");
        }
        // The limit applies to the text after trimming and removing trailing semicolons.
        if (s.length() > MAX_SQL_LENGTH) {
            throw new GuardException("SQL 过长，最多 " + MAX_SQL_LENGTH + " 个字符");
        }

        // 扫一遍，捋出两份文本：
        //   masked  = 把引号里的内容抹掉的版本，用来认关键词，免得字符串里出现 "insert" 这类词就被误杀
        //   forFunc = 丢掉字符串内容、保留（清理过的）引号标识符的版本，用来查危险函数
        StringBuilder masked = new StringBuilder(s.length());
        StringBuilder forFunc = new StringBuilder(s.length());
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            // 0x1F 及以下（换行、回车、制表符除外）是不可见的控制字符；0x7F 是"删除"字符
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c == 0x7F) {
                throw new GuardException("SQL 含有不可见的控制字符");
            }
            if (c == '\\') {
                // 反斜杠在不同数据库里的意思不一样（有的当普通字符，MySQL 里是转义字符），一律拦掉
                throw new GuardException("SQL 里不支持反斜杠，请去掉（字符串里需要引号时请写成两个单引号）");
            }
            if (c == '\'' || c == '"' || c == '`') {
                // 单/双引号/反引号包起来的内容——整段抹掉，避免引号里的内容被当成 SQL 用
                int end = findClosingQuote(s, i, c);
                if (end < 0) {
                    throw new GuardException("引号没有成对出现，请检查");
                }
                String inner = s.substring(i + 1, end);
                // Quoted contents are skipped by the scan loop, so a backslash inside quotes has
                // to be rejected here separately.
                if (inner.indexOf('\\') >= 0) {
                    throw new GuardException("SQL 里不支持反斜杠，请去掉（字符串里需要引号时请写成两个单引号）");
                }
                // Keyword checks run on this copy. A string literal becomes an empty '' and a
                // quoted identifier becomes the fixed word q_, so 'insert' or "delete" inside
                // quotes never matches a keyword pattern.
                masked.append(c).append(c == '\'' ? "" : "q_").append(c);
                // For function checks, string contents are dropped but identifier contents are
                // kept, with any character other than a letter, digit, underscore or dot turned
                // into "_". "pg sleep" becomes "pg_sleep".
                forFunc.append(c).append(c == '\''
                    ? "" : inner.replaceAll("[^\\p{L}\\p{N}_.]", "_")).append(c);
                i = end + 1;
                continue;
            }
            if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-'
                    || c == '#'
                    || c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                throw new GuardException("SQL 里不允许使用注释（-- 、# 、/* */），请删除");
            }
            if (c == ';') {
                throw new GuardException("只能写一条查询语句，不能用分号分隔多条");
            }
            if (c == '$' || c == '@') {
                // $ 是 PostgreSQL 的美元引号，@ 是 MySQL 的变量
                throw new GuardException("SQL 里不支持 " + c + " 符号（变量、美元引号），请去掉");
            }
            if (c == ':' && i + 1 < n && s.charAt(i + 1) == '=') {
                // := 是 MySQL 的变量赋值写法
                throw new GuardException("SQL 里不支持赋值写法（:=）");
            }
            masked.append(c);
            forFunc.append(c);
            i++;
        }
        String m = masked.toString();
        // Runs on the masked copy. The lookahead rejects "selectx" while allowing "select(" or
        // "select 1".
        if (!SELECT_OR_WITH_PATTERN.matcher(m.trim()).find()) {
            throw new GuardException("只允许 SELECT 或 WITH 开头的查询语句");
        }
        if (LOCKING_READ_PATTERN.matcher(m).find()) {
            throw new GuardException("不允许使用锁定读取（FOR UPDATE / LOCK IN SHARE MODE）");
        }
        // guardWithRules passes strict = true and gets the full write-keyword list. guard passes
        // false and only INTO/OUTFILE/DUMPFILE are matched.
        Matcher fw = (strict ? WRITE_KEYWORD_PATTERN : WRITE_OR_EXPORT_PATTERN).matcher(m);
        if (fw.find()) {
            throw new GuardException("只能写查询，不允许使用 "
                    + fw.group(1).toUpperCase(Locale.ROOT) + " 等修改数据或导出的语句");
        }
        // 去掉引号和左括号之间的空格，
        // 再把引号包起来的标识符拆成普通单词，这样 "sleep"(...) 之类也能被认出来
        Matcher ff = DANGEROUS_FUNCTION_PATTERN.matcher(
                forFunc.toString().replaceAll("([\"`])\\s*\\(", "$1(")
                        .replaceAll("\"([\\p{L}\\p{N}_.]+)\"|`([\\p{L}\\p{N}_.]+)`", " $1$2 "));
        if (ff.find()) {
            // For dbms_/utl_/xp_/sp_ names, group 1 also includes any dotted suffix, such as
            // dbms_x.y.
            throw new GuardException("不允许使用函数 " + ff.group(1).toLowerCase(Locale.ROOT) + "()");
        }
        return s;
    }

    /**
     * 返回 s 里从 start 开始、以 q1 结束的那一段的结束位置，找不到返回 -1。
     * 连写两遍的 q1 表示里面的引号，会被跳过。
     */
    private static int findClosingQuote(String s, int start, char q1) {
        // In 'it''s', the doubled quote is skipped and the returned index is the final quote.
        for (int i = start + 1; i < s.length(); i++) {
            if (s.charAt(i) == q1) {
                if (i + 1 < s.length() && s.charAt(i + 1) == q1) {
                    i++;
                } else {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 把 SQL 解析成语法树，要求里面只有一条 SELECT / WITH
     */
    private static Statement parseSingleSelect(String sql) {
        Statements stmts;
        try {
            stmts = Chat2biSqlParseUtil.parseStatements(sql);
        } catch (Throwable e) {
            // Throwable is caught so that StackOverflowError from very deep nesting becomes an
            // ordinary GuardException. Other VirtualMachineErrors are rethrown, and everything
            // else is reported as a syntax error.
            if (e instanceof VirtualMachineError && !(e instanceof StackOverflowError)) {
                // 内存不足等严重错误直接抛出；栈溢出（嵌套太深）按语法错误提示
                throw (VirtualMachineError) e;
            }
            String m = e.getMessage() == null ? "" : e.getMessage();
            int nl = m.indexOf('\n');
            // 只取第一行，并去掉开头的异常类名
            m = (nl > 0 ? m.substring(0, nl) : m)
                    .replaceFirst("^(?:[\\w$]+\\.)+[\\w$]*(?:Exception|Error):\\s*", "");
            m = truncate(m.replaceAll("\\s+", " "), 120);
            throw new GuardException("SQL 语法无法识别，请检查括号、关键字与逗号"
                    + (m.isEmpty() ? "" : "（" + m + "）"));
        }
        // Rejects both an empty parse and more than one statement.
        if (stmts == null || stmts.getStatements() == null
                || stmts.getStatements().size() != 1) {
            throw new GuardException("只能写一条查询语句");
        }
        Statement st = stmts.getStatements().get(0);
        if (!(st instanceof Select)) {
            throw new GuardException("只允许 SELECT 或 WITH 开头的查询语句");
        }
        return st;
    }

    /** 遍历 SQL 语法树时收集的信息（表、层数、结构） */
    private static final class TableRefCollector extends TablesNamesFinder {
        final List<Table> tables = new ArrayList<>();
        int plainSelectCount;
        int setOperationCount;
        int withItemCount;
        boolean hasTableFunction;

        @Override
        public Object visit(Table table, Object context) {
            // Identity comparison, not equals: if the visitor reaches the same Table node twice it
            // is recorded once, but two separate references to the same name are both kept.
            // viewRefs therefore counts every reference, which checkSecureViews compares with the
            // FROM/JOIN text count.
            for (Table seen : tables) {
                if (seen == table) {
                    return super.visit(table, context);
                }
            }
            tables.add(table);
            return super.visit(table, context);
        }

        @Override
        public Object visit(PlainSelect plainSelect, Object context) {
            plainSelectCount++;
            return super.visit(plainSelect, context);
        }

        @Override
        public Object visit(SetOperationList list, Object context) {
            setOperationCount++;
            return super.visit(list, context);
        }

        @Override
        public Object visit(WithItem withItem, Object context) {
            withItemCount++;
            return super.visit(withItem, context);
        }

        @Override
        public Object visit(TableFunction tableFunction, Object context) {
            hasTableFunction = true;
            return super.visit(tableFunction, context);
        }
    }

    /**
     * 查语法树里出现的表，只放行数据域配置过的表和 WITH 定义的名称
     * 返回值：主查询是单层 PlainSelect 时返回它，否则 null
     */
    private static PlainSelect collectTables(Select select, Collection<Chat2biTable> tables,
                                             Set<String> used, Map<String, Integer> viewRefs,
                                             int[] selects, boolean strict) {
        Map<String, Chat2biTable> registered = new HashMap<>();
        if (tables != null) {
            for (Chat2biTable t : tables) {
                if (t != null && t.getName() != null && !t.getName().trim().isEmpty()) {
                    registered.put(t.getName().trim().toLowerCase(Locale.ROOT), t);
                }
            }
        }
        List withs = select.getWithItemsList();
        List<String> cteNames = new ArrayList<>();
        if (withs != null) {
            for (WithItem w : (List<WithItem>) withs) {
                if (w.isRecursive()) {
                    throw new GuardException("暂不支持递归查询（WITH RECURSIVE）");
                }
                if (w.getAlias() == null || w.getAlias().getName() == null) {
                    throw new GuardException("WITH 子句缺少名称");
                }
                String nm = unquoteIdentifier(w.getAlias().getName());
                if (nm.contains(".") || cteNames.contains(nm)) {
                    throw new GuardException("WITH 子句的名称不合法或重复："
                        + sanitizeForMessage(nm));
                }
                cteNames.add(nm);
            }
        }
        // 先把 WITH 摘下来单独查，避免 TablesNamesFinder 把同名别名算成真实表
        select.setWithItemsList(null);
        try {
            // 1) 校验每个 CTE：子句自己的表要么在名单里，要么是更早定义的 CTE
            if (withs != null) {
                for (int i = 0; i < withs.size(); i++) {
                    Object body = ((WithItem) withs.get(i)).getSelect();
                    if (!(body instanceof Select)) {
                        throw new GuardException("WITH 子句里只能是查询语句");
                    }
                    TableRefCollector r = new TableRefCollector();
                    r.getTables((Statement) body);
                    checkNestedScope(r);
                    // Counts from every WITH body and from the main query are summed into
                    // selects[0]. checkSubqueryPosition compares that total with the SELECT words
                    // in the text.
                    selects[0] += r.plainSelectCount;
                    // subList(0, i) lets each WITH body see only the names defined before it,
                    // never itself or later ones. In "WITH a AS (...), b AS (SELECT * FROM a)", b
                    // may use a, but a may not use b unless b is a registered table.
                    checkTableRefs(r.tables, new HashSet<>(cteNames.subList(0, i)),
                            registered, used, viewRefs, strict);
                }
            }
            // 2) 校验主查询（可能是 UNION）
            TableRefCollector main = new TableRefCollector();
            main.getTables((Statement) select);
            checkNestedScope(main);
            selects[0] += main.plainSelectCount;
            checkTableRefs(main.tables, new HashSet<>(cteNames), registered, used,
                    viewRefs, strict);
            // A plain single-level query only: no WITH, no UNION, and exactly one PlainSelect,
            // which also rules out any subquery.
            boolean flat = withs == null
                    && main.plainSelectCount == 1
                    && main.setOperationCount == 0
                    && select instanceof PlainSelect;
            return flat ? (PlainSelect) select : null;
        } finally {
            select.setWithItemsList(withs);
        }
    }

    /** 子查询里禁止再写 WITH、禁止用表函数 */
    private static void checkNestedScope(TableRefCollector r) {
        // Top-level WITH items were detached before the walk, so any WithItem seen here comes from
        // a nested query.
        if (r.withItemCount > 0) {
            throw new GuardException("暂不支持在子查询里再写 WITH，请把 WITH 放在最前面");
        }
        if (r.hasTableFunction) {
            throw new GuardException("FROM 里不允许使用表函数（如 generate_series、json_table）");
        }
    }

    private static void checkTableRefs(List<Table> refs, Set<String> cteScope,
                                       Map<String, Chat2biTable> registered,
                                       Set<String> used, Map<String, Integer> viewRefs,
                                       boolean strict) {
        for (Table t : refs) {
            String raw = t.getName() == null ? "" : t.getName().trim();
            // JSqlParser 把前缀写法折进 Schema、Database，或者 fullyQualifiedName，用多层判断兜住
            boolean hasPrefix = (t.getSchemaName() != null && !t.getSchemaName().isEmpty())
                    || (t.getDatabase() != null
                        && t.getDatabase().getDatabaseName() != null
                        && !t.getDatabase().getDatabaseName().isEmpty())
                    || (t.getFullyQualifiedName() != null
                        && !t.getFullyQualifiedName().equals(raw));
            // 默认 schema（PostgreSQL 的 public、SQL Server 的 dbo）前缀只在非严格模式下放行，
            // 别的 schema.table、database.table 仍然拦掉。
            boolean defaultSchema = hasPrefix && !strict && !Chat2biGuardMode.isStrict()
                    && isDefaultSchema(t);
            if (hasPrefix && !defaultSchema) {
                throw new GuardException("不允许使用「库名.表名」或「schema.表名」写法，请直接写数据域里的表名");
            }
            String name = unquoteIdentifier(raw);
            if (name.isEmpty() || name.contains(".")) {
                throw new GuardException("表名不合法");
            }
            String lower = name.toLowerCase(Locale.ROOT);
            if (cteScope.contains(lower)) {
                continue;
            }
            // 非严格模式下放行未登记的 dual（如 SELECT 1 FROM dual）
            if (!hasPrefix && !strict && !Chat2biGuardMode.isStrict() && "dual".equals(lower) && !registered.containsKey(lower)) {
                continue;
            }
            Chat2biTable reg = registered.get(lower);
            if (reg == null) {
                throw new GuardException("表「" + sanitizeForMessage(name)
                        + "」不在该分析项所属的数据域里，"
                        + "只能查询数据域已配置的表");
            }
            // Mode "sql" marks a secure view.
            boolean viewTable = "sql".equalsIgnoreCase(reg.getMode());
            if (defaultSchema && viewTable) {
                throw new GuardException("表「" + sanitizeForMessage(name)
                        + "」是安全视图，请直接写表名（不加 schema 前缀）");
            }
            // 严格模式下安全视图名不能用双引号或方括号包起来
            if (strict && viewTable && (raw.startsWith("\"") || raw.startsWith("["))) {
                throw new GuardException("表「" + sanitizeForMessage(name)
                        + "」是安全视图，请直接写表名（不加双引号或方括号）");
            }
            used.add(lower);
            if (viewTable) {
                // Counted once per reference. checkSecureViews expects the same number of
                // FROM/JOIN occurrences.
                viewRefs.merge(lower, 1, Integer::sum);
            }
        }
    }

    /** 判断这张表的前缀是否只是默认 schema（public / dbo） */
    private static boolean isDefaultSchema(Table t) {
        if (t.getDatabase() != null && t.getDatabase().getDatabaseName() != null
                && !t.getDatabase().getDatabaseName().isEmpty()) {
            return false; // 带库名的 db.schema.table
        }
        // The schema is unquoted and lowercased, so "PUBLIC".t counts as public.
        String schema = t.getSchemaName() == null ? ""
            : unquoteIdentifier(t.getSchemaName().trim()).toLowerCase(Locale.ROOT);
        return "public".equals(schema) || "dbo".equals(schema);
    }

    /** 文本层面的补充检查：子查询位置、安全视图的写法 */
    private static void checkSubqueryAndViews(String sql, Collection<Chat2biTable> tables,
                                              Map<String, Integer> viewRefs,
                                              int visitedSelects) {
        checkSubqueryPosition(sql, visitedSelects);
        checkSecureViews(sql, tables, viewRefs);
    }

    /** 文本里（引号内容抹掉后）的 SELECT 数不能多于语法树里遍历到的数量，否则说明有子查询藏在检查不到的位置。 */
    private static void checkSubqueryPosition(String sql, int visitedSelects) {
        // Backticks are blanked as well, so a quoted identifier spelled select does not raise the
        // text count.
        Matcher sm = SELECT_PATTERN.matcher(maskQuotes(sql, true));
        int textSelects = 0;
        while (sm.find()) {
            textSelects++;
        }
        // Example: the text holds 3 SELECT words but the tree walk counted 2, so one SELECT sits
        // somewhere the visitor does not reach and is rejected. Fewer text SELECTs than visited
        // ones is allowed.
        if (textSelects > visitedSelects) {
            throw new GuardException("子查询的位置不被支持"
                    + "（请只在 FROM、JOIN、WHERE、SELECT 列表里使用子查询）");
        }
    }

    /** 安全视图只能以「FROM 表名」或「JOIN 表名」的形式引用。 */
    private static void checkSecureViews(String sql, Collection<Chat2biTable> tables,
                                         Map<String, Integer> viewRefs) {
        if (tables == null) {
            return;
        }
        String noStr = maskQuotes(sql, false);
        for (Chat2biTable t : tables) {
            if (t == null || t.getName() == null
                    || !"sql".equalsIgnoreCase(t.getMode())
                    || t.getSqlText() == null || t.getSqlText().trim().isEmpty()) {
                continue;
            }
            String name = t.getName().trim();
            // The view name may be wrapped in backticks and must be followed by whitespace, a
            // comma, ")" or the end of the text.
            String q = "`?";
            Pattern p = Pattern.compile(
                    "(?i)(\\bfrom\\s+|\\bjoin\\s+)" + q + Pattern.quote(name) + q
                            + "(?=\\s|,|\\)|$)");
            int raw = countMatches(p, sql);
            int blank = countMatches(p, noStr);
            int refs = viewRefs.getOrDefault(name.toLowerCase(Locale.ROOT), 0);
            // Both counts must agree. raw counts matches in the original text and blank counts
            // them after string and double-quoted contents are blanked, so raw != blank means a
            // view name appears inside quotes. blank != refs means the parser saw the view in a
            // form the pattern does not catch. For example, "FROM a, v" gives refs 1 but 0 pattern
            // matches, so it is rejected.
            if (raw != blank || blank != refs) {
                throw new GuardException("表「" + sanitizeForMessage(name)
                        + "」是安全视图，只能写成「FROM 表名」或「JOIN 表名」"
                        + "（不能逗号连接、加括号或写在字符串里）");
            }
        }
    }

    private static int countMatches(Pattern p, String s) {
        Matcher m = p.matcher(s);
        int c = 0;
        while (m.find()) {
            c++;
        }
        return c;
    }

    /** 把单引号、双引号里的内容换成空格，只留引号符号本身；allQuotes=true 时反引号也一样处理 */
    private static String maskQuotes(String s, boolean allQuotes) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || allQuotes && c == '`') {
                int end = findClosingQuote(s, i, c);
                if (end < 0) {
                    // An unpaired quote masks everything up to the end of the text.
                    end = s.length() - 1;
                }
                sb.append(c);
                // Contents become spaces, so the masked text keeps the original length.
                for (int k = i + 1; k < end; k++) {
                    sb.append(' ');
                }
                sb.append(c);
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * 行级权限字段必须原样出现在单层查询的 SELECT 列表里（或用 *），也不能把别的内容命名成它；
     * 受列权限保护的字段只能原样选取，不能出现在 SQL 的其他位置。
     */
    private static void checkRowAndColumnRules(Select select, PlainSelect flat, String sql,
                                               Set<String> rowFields,
                                               Set<String> restricted) {
        if (!rowFields.isEmpty()) {
            if (flat == null) {
                throw new GuardException("当前数据域对你设置了行级权限，自定义 SQL 只能写成单层查询"
                        + "（不能用子查询、WITH、UNION）");
            }
            List<SelectItem<?>> items = flat.getSelectItems();
            for (String field : rowFields) {
                boolean found = false;
                for (SelectItem<?> it : items) {
                    Expression e = it.getExpression();
                    // A * item satisfies the row-rule field.
                    if (e instanceof AllColumns) {
                        found = true;
                        continue;
                    }
                    // Only a bare column with no alias, or aliased to its own name, counts.
                    if (e instanceof Column && columnName((Column) e).equals(field)
                            && aliasMatches(it.getAlias(), field)) {
                        found = true;
                        continue;
                    }
                    // Only reached when this item is not the field itself. Because the loop
                    // continues after a match, a later item renamed to the field is still caught
                    // even when the field is also selected.
                    if (it.getAlias() != null && unquoteIdentifier(it.getAlias().getName())
                            .toLowerCase(Locale.ROOT).equals(field)) {
                        throw new GuardException("不能把其他内容命名为「"
                                + sanitizeForMessage(field) + "」（该字段用于行级权限）");
                    }
                }
                if (!found) {
                    throw new GuardException("当前数据域对你设置了行级权限，查询结果必须直接包含字段「"
                            + sanitizeForMessage(field) + "」（不能改名或套在函数里）");
                }
            }
        }
        if (!restricted.isEmpty()) {
            // 受限字段在 SQL 里出现的次数必须等于它在 SELECT 列表里被原样选取的次数
            // 按词切分后计数，引号标识符里的单词也算
            List<String> toks = tokenize(sql);
            for (String r : restricted) {
                int total = 0;
                for (String tk : toks) {
                    if (tk.equals(r)) {
                        total++;
                    }
                }
                // Fields never mentioned are skipped.
                if (total == 0) {
                    continue;
                }
                int bare = 0;
                // When the query is not flat, bare stays 0, so any mention of a restricted field
                // is rejected.
                if (flat != null) {
                    for (SelectItem<?> it : flat.getSelectItems()) {
                        Expression e = it.getExpression();
                        if (e instanceof Column && columnName((Column) e).equals(r)
                                && aliasMatches(it.getAlias(), r)) {
                            bare++;
                        }
                    }
                }
                // Example: "SELECT uid, uid + 1 FROM t" gives total 2 and bare 1, so it is
                // rejected.
                if (total != bare) {
                    throw new GuardException("字段「" + sanitizeForMessage(r)
                            + "」受列权限保护，只能直接选取，不能用于计算、筛选、分组或改名");
                }
            }
        }
    }

    private static boolean aliasMatches(Alias alias, String field) {
        return alias == null || unquoteIdentifier(alias.getName())
                .toLowerCase(Locale.ROOT).equals(field);
    }

    private static String columnName(Column c) {
        return unquoteIdentifier(c.getColumnName() == null ? "" : c.getColumnName())
                .toLowerCase(Locale.ROOT);
    }

    /** 把 SQL 切成小写单词：跳过单引号字符串，引号标识符的内部也切出来 */
    private static List<String> tokenize(String sql) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        StringBuilder buf = new StringBuilder();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'') {
                int end = findClosingQuote(sql, i, c);
                // An unpaired single quote swallows the rest of the text.
                i = end < 0 ? n : end + 1;
                continue;
            }
            if (c == '"' || c == '`') {
                // 双引号/反引号标识符：整体算一个词，里面的单词也各算一个
                int end = findClosingQuote(sql, i, c);
                String inner = end < 0 ? "" : sql.substring(i + 1, end);
                out.add(inner.toLowerCase(Locale.ROOT));
                Matcher m = WORD_PATTERN.matcher(inner);
                while (m.find()) {
                    out.add(m.group().toLowerCase(Locale.ROOT));
                }
                i = end < 0 ? n : end + 1;
                continue;
            }
            buf.setLength(0);
            while (i < n && sql.charAt(i) != '\''
                    && sql.charAt(i) != '"' && sql.charAt(i) != '`') {
                buf.append(sql.charAt(i));
                i++;
            }
            Matcher m = WORD_PATTERN.matcher(buf);
            while (m.find()) {
                out.add(m.group().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static Set<String> normalizeNames(Collection<String> src) {
        if (src == null) {
            return Collections.emptySet();
        }
        Set<String> out = new LinkedHashSet<>();
        for (String s : src) {
            if (s == null || s.trim().isEmpty()) {
                continue;
            }
            String v = s.trim();
            int dot = v.indexOf('.');
            out.add(v.toLowerCase(Locale.ROOT));
            // 带前缀的名称（如 t.uid）再单独存一份第一个点号后面的部分
            if (dot >= 0 && dot + 1 < v.length()) {
                out.add(v.substring(dot + 1).toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /** 去掉标识符名两边的引号/括号，如 "field"、`field`、[field] */
    private static String unquoteIdentifier(String s) {
        String t = s == null ? "" : s.trim();
        if (t.length() >= 2) {
            char first = t.charAt(0);
            char last = t.charAt(t.length() - 1);
            if (first == '`' && last == '`' || first == '"' && last == '"'
                    || first == '[' && last == ']') {
                return t.substring(1, t.length() - 1);
            }
        }
        return t;
    }

    private static String sanitizeForMessage(String s) {
        // Everything except letters, digits and underscore is removed before the name is echoed in
        // a message.
        String t = s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}_]", "");
        return truncate(t, 40);
    }

    private static String truncate(String s, int max) {
        // A truncated result is max + 1 characters long, because of the ellipsis.
        return s == null ? "" : (s.length() > max
            ? s.substring(0, max) + "…" : s);
    }
}
