// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.sqlparser.impl;

import java.util.regex.Pattern;

/** Text-level SQL edits, for SQL that a parser would not read. */
public class SimpleSqlProcessor {

    private static final Pattern ORDER_BY = Pattern.compile("(?i)\\border\\s+by\\b");

    /** Appends a sort on {@code field} to the outer query (after its existing sorts). */
    public String addOrderBy(String sql, String field, boolean asc) {
        String sort = field + (asc ? " ASC" : " DESC");
        return hasOuterOrderBy(sql) ? sql + ", " + sort : sql + " ORDER BY " + sort;
    }

    /** Whether the outer query (outside brackets and quotes) has an ORDER BY. */
    public static boolean hasOuterOrderBy(String sql) {
        StringBuilder outer = new StringBuilder(sql.length());
        int depth = 0;
        char quote = 0;
        for (char c : sql.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
                c = ' ';
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth > 0) {
                c = ' ';
            }
            outer.append(c);
        }
        return ORDER_BY.matcher(outer).find();
    }
}
