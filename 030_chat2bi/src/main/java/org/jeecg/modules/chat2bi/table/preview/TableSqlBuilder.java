/*
 * Turns a table registration into the SELECT used for data preview and clamps the requested row
 * count. SQL-mode registrations return their stored SQL unchanged. Other registrations get a
 * column list built from columnsJson, each column aliased and quoted for the given database type,
 * over a dot-separated table name whose non-simple segments are quoted.
 */
package org.jeecg.modules.chat2bi.table.preview;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.common.Chat2biSqlFilterUtil;
import org.jeecg.modules.chat2bi.mongo.CalciteSqlHelper;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;

public final class TableSqlBuilder {

    /** 未指定行数时的默认预览行数 */
    public static final int DEFAULT_LIMIT = 20;

    /** 预览行数上限 */
    public static final int MAX_LIMIT = 100;

    private TableSqlBuilder() {}

    /** 非正数取默认行数，超过上限取上限 */
    public static int normalizeLimit(int limit) {
        // Examples: -5 or 0 gives 20, 150 gives 100, 30 stays 30.
        if (limit <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(limit, MAX_LIMIT);
    }

    /**
     * 通过注册元数据生成业务库上的预览查询：
     * - SQL 虚拟表：原样使用 {@code t.sqlText}；
     * - 真实表：{@code SELECT <列> FROM <表>}，列用注册字段子集，为空则 {@code SELECT *}；
     *   表名/字段名须通过标识校验，不符合简单标识格式的段由服务端引号包裹。
     */
    public static String buildPreviewSql(Chat2biTable t, String dbType) {
        // Mode matches case-insensitively, so "SQL" also selects the stored-SQL path.
        if ("sql".equalsIgnoreCase(t.getMode())) {
            String sql = t.getSqlText();
            if (sql == null || sql.trim().isEmpty()) {
                throw new IllegalArgumentException("SQL 虚拟表未定义 SQL");
            }
            return sql;
        }
        String name = t.getName();
        if (!isSafeIdentifier(name)) {
            throw new IllegalArgumentException("表名不合法，无法预览");
        }
        List<String> selects = buildSelectList(t.getColumnsJson(), dbType);
        // No columns, unparsable JSON or every column skipped all fall back to SELECT *.
        String cols = selects.isEmpty() ? "*" : String.join(", ", selects);
        return "SELECT " + cols + " FROM " + quoteQualifiedName(name.trim(), dbType);
    }

    /**
     * Decides only whether a segment needs quoting: "order_2" stays bare, while "2020data" or "my
     * col" gets quoted.
     */
    private static final Pattern IDENT_PATTERN = Pattern.compile("^[\\p{L}_$][\\p{L}\\p{N}_$]*$");

    private static final int MAX_IDENT_LENGTH = 256;

    /**
     * Rejects null, blank, over 256 characters after trimming, semicolons, comment markers and
     * control characters; other characters are allowed and left to quoting.
     */
    static boolean isSafeIdentifier(String ident) {
        if (ident == null) {
            return false;
        }
        String s = ident.trim();
        if (s.isEmpty() || s.length() > MAX_IDENT_LENGTH) {
            return false;
        }
        if (s.indexOf(';') >= 0 || s.contains("--") || s.contains("/*") || s.contains("*/")) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 按 "." 分段，简单标识原样保留，其余段按库类型引号包裹 */
    static String quoteQualifiedName(String name, String dbType) {
        // The -1 limit keeps empty segments, so "a..b" yields "a", "", "b", and the empty one is
        // quoted.
        String[] segs = name.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            String seg = segs[i];
            sb.append(IDENT_PATTERN.matcher(seg).matches() ? seg : Chat2biSqlFilterUtil.quoteIdent(seg, dbType));
        }
        return sb.toString();
    }

    static List<String> buildSelectList(String columnsJson, String dbType) {
        List<String> out = new ArrayList<>();
        if (columnsJson == null || columnsJson.trim().isEmpty()) {
            return out;
        }
        List<Map> cols;
        try {
            cols = JSON_MAPPER.readValue(columnsJson, List.class);
        } catch (Exception e) {
            return out;
        }
        for (Map c : cols) {
            Object colObj = c.get("col");
            if (colObj == null) {
                continue;
            }
            // Columns with enabled false are skipped only for Calcite database types; for other
            // types they are still selected.
            if (CalciteSqlHelper.isCalcite(dbType) && Boolean.FALSE.equals(c.get("enabled"))) {
                continue;
            }
            String col = String.valueOf(colObj).trim();
            if (!isSafeIdentifier(col)) {
                throw new IllegalArgumentException("字段名不合法，无法预览");
            }
            Object aliasObj = c.get("alias");
            // A blank alias falls back to the column name.
            String alias = (aliasObj == null || String.valueOf(aliasObj).trim().isEmpty()) ? col : String.valueOf(aliasObj);
            // The alias is always quoted after control characters are stripped, while the column
            // is quoted only where needed.
            out.add(quoteQualifiedName(col, dbType) + " AS " + Chat2biSqlFilterUtil.quoteIdent(stripControlChars(alias), dbType));
        }
        return out;
    }

    private static String stripControlChars(String alias) {
        return alias.replaceAll("[\\p{Cntrl}]", "");
    }

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
}
