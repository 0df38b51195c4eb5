package org.jeecg.common.util;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.exception.JeecgBootException;

import java.util.regex.Pattern;

/**
 * Refuses text that would change an SQL statement when it is put into one as a name or a
 * fragment (table, field, sort order, dictionary code, report SQL). Values themselves are bound
 * as parameters elsewhere.
 */
@Slf4j
public class SqlInjectionUtil {

    /** Words refused in a value that is put into SQL as text. */
    private static final String[] KEYWORDS = {"and ", "exec ", "insert ", "select ", "delete ", "update ", "drop ",
            "count(", "chr(", "mid(", "master ", "truncate ", "char(", "declare ", ";", "or ", "+", "--", "//",
            "/*", "*/", "union ", "sleep(", "extractvalue(", "updatexml(", "information_schema", "benchmark("};

    /** Words refused in report and dictionary SQL, which are select statements of their own. */
    private static final String[] REPORT_KEYWORDS = {"exec ", "insert ", "delete ", "update ", "drop ", "alter ",
            "truncate ", "create ", "grant ", "declare ", "sleep(", "benchmark(", "load_file(", "into outfile",
            "into dumpfile", "information_schema", "extractvalue(", "updatexml(", "--", "/*", "*/"};

    /** A name: letters, digits, underscores, optionally qualified with a dot. */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)?$");

    private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/|--|#", Pattern.DOTALL);

    private static final String MESSAGE = "请注意，存在SQL注入关键词---> ";

    /** Refuses a value that holds an SQL keyword. */
    public static void filterContent(String value) {
        filterContent(value, KEYWORDS);
    }

    /** Also refuses a value that holds the given extra text (e.g. a quote). */
    public static void filterContent(String value, String customXss) {
        if (value != null && customXss != null && !customXss.isEmpty() && value.contains(customXss)) {
            throw new JeecgBootException(MESSAGE + customXss);
        }
        filterContent(value);
    }

    public static void filterContent(String[] values) {
        if (values != null) {
            for (String v : values) {
                filterContent(v);
            }
        }
    }

    public static void filterContentMulti(String... values) {
        filterContent(values);
    }

    /** Report SQL: refuses statements that change data or read files, keeps select. */
    public static void specialFilterContentForOnlineReport(String value) {
        filterContent(value, REPORT_KEYWORDS);
    }

    /** The condition of a dictionary SQL: as report SQL. */
    public static void specialFilterContentForDictSql(String value) {
        specialFilterContentForOnlineReport(value);
    }

    /** Refuses SQL that holds a comment, which could hide the rest of the statement. */
    public static void checkSqlAnnotation(String sql) {
        if (sql != null && COMMENT.matcher(sql).find()) {
            log.warn("SQL comment refused: {}", sql);
            throw new JeecgBootException("请注意，SQL中不允许有注释！");
        }
    }

    /** A field name, refused unless it is a plain name (or several, comma-separated). */
    public static String getSqlInjectField(String field) {
        if (field == null || field.isEmpty()) {
            return field;
        }
        for (String part : field.split(",")) {
            checkName(part.trim());
        }
        return field;
    }

    public static String getSqlInjectTableName(String table) {
        if (table == null || table.isEmpty()) {
            return table;
        }
        checkName(table.trim());
        return table.trim();
    }

    public static String getSqlInjectSortField(String field) {
        return getSqlInjectField(field);
    }

    /** asc or desc; anything else is refused. */
    public static String getSqlInjectOrderType(String orderType) {
        if (orderType == null || orderType.isEmpty()) {
            return orderType;
        }
        String t = orderType.trim().toLowerCase();
        if (!"asc".equals(t) && !"desc".equals(t)) {
            throw new JeecgBootException(MESSAGE + orderType);
        }
        return t;
    }

    private static void checkName(String name) {
        if (!NAME.matcher(name).matches()) {
            log.warn("SQL name refused: {}", name);
            throw new JeecgBootException(MESSAGE + name);
        }
    }

    private static void filterContent(String value, String[] keywords) {
        if (value == null || value.isEmpty()) {
            return;
        }
        String v = " " + value.toLowerCase().replaceAll("\\s+", " ") + " ";
        for (String k : keywords) {
            String key = k.endsWith(" ") ? " " + k : k;
            if (v.contains(key)) {
                log.warn("SQL keyword refused: {} in {}", k.trim(), value);
                throw new JeecgBootException(MESSAGE + k.trim());
            }
        }
    }
}
