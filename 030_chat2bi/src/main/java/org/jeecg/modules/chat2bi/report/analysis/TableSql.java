/*
 * Builds the SQL for uploaded data tables and converts cell values for insertion. Table names come
 * from newTablePrefix plus a _t or _b number, and column codes come from columnCode. Every
 * statement builder passes these through checked or checkedColumn, which throw
 * IllegalArgumentException on anything that fails the patterns. As a result, only generated
 * identifiers reach SQL, and display names appear only as quoted MySQL comments. The dialect,
 * chosen from the database product name, decides column types and rename syntax. convertValue and
 * sqlType prepare the values bound to insertSql's placeholders.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 上传数据表的 SQL：表名与列编号的生成和校验、建表 / 写入 / 改名 / 删表语句，以及按列类型转换单元格的值。
 * 表名与列名都只由这里生成并经正则校验，拼进 SQL 前不会含有用户输入。
 */
public final class TableSql {

    /** 上传表名：chat2bi_up_日期_随机串_t序号（数据表）或 _b序号（替换时的备份表）。 */
    private static final Pattern TABLE_NAME_PATTERN =
            Pattern.compile("^chat2bi_up_[0-9]{8}_[a-z0-9]{6}_[tb][0-9]{1,3}$");
    /** 列编号 c1..c999。 */
    public static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^c[1-9][0-9]{0,2}$");
    /** 列编号的上限。 */
    public static final int MAX_COLUMN_CODE = 999;
    /** 转换失败的值（按引用比较）。 */
    public static final Object INVALID = new Object();

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final int MAX_NAME_LENGTH = 100;
    private static final int MAX_VARCHAR = 1000;

    /** 数据库方言：决定建表的类型与改名语句。 */
    public enum SqlDialect { MYSQL, POSTGRESQL, ORACLE, SQLSERVER, OTHER }

    /** 一列：编号、显示名、类型（text / int / decimal / date / datetime）、长度与小数位。 */
    public static class ColumnSpec {
        public String col;
        public String name;
        public String type;
        public int length;
        public int scale;
    }

    private TableSql() {
    }

    public static String newTablePrefix(LocalDate day, Random random) {
        StringBuilder sb = new StringBuilder("chat2bi_up_").append(day.format(DAY)).append('_');
        // Six characters from a 36-character alphabet, after an eight-digit day, give the shape
        // TABLE_NAME_PATTERN requires.
        for (int i = 0; i < 6; i++) sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    public static String uploadTableName(String prefix, int no) {
        // The name stays valid only for numbers 0 to 999, since the pattern allows one to three
        // digits.
        return prefix + "_t" + no;
    }

    public static String backupTableName(String prefix, int no) {
        return prefix + "_b" + no;
    }

    public static boolean isValidTableName(String table) {
        return table != null && TABLE_NAME_PATTERN.matcher(table).matches();
    }

    /** 第 i 列（从 0 数）的编号。 */
    public static String columnCode(int index) {
        // Index 0 gives c1 and index 998 gives c999, the last code the pattern accepts.
        return "c" + (index + 1);
    }

    /** 文件名、工作表名或列名：去掉控制字符与首尾空白，过长截断；为空返回 null。 */
    public static String cleanName(String raw) {
        if (raw == null) return null;
        // Control characters become spaces before trimming. A cut at 100 characters is trimmed
        // again so no trailing space remains.
        String s = raw.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (s.length() > MAX_NAME_LENGTH) s = s.substring(0, MAX_NAME_LENGTH).trim();
        return s.isEmpty() ? null : s;
    }

    /** 列名去重：空名记为"列N"，重名依次加 _2、_3。 */
    public static List<String> uniqueColumnNames(List<String> raw) {
        List<String> out = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            String name = cleanName(raw.get(i));
            // An empty name is named from its 1-based position before the duplicate check.
            if (name == null) name = "列" + (i + 1);
            String unique = name;
            // Duplicates compare case-insensitively: [Name, name, NAME] becomes [Name, name_2,
            // NAME_3].
            for (int n = 2; !used.add(unique.toLowerCase(Locale.ROOT)); n++) unique = name + "_" + n;
            out.add(unique);
        }
        return out;
    }

    public static String normalizeType(String type) {
        // Aliases map onto the five internal types; anything unknown, including null, becomes
        // text.
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "int": case "integer": case "long": case "bigint":
                return "int";
            case "decimal": case "number": case "float": case "double": case "numeric":
                return "decimal";
            case "date":
                return "date";
            case "datetime": case "timestamp":
                return "datetime";
            default:
                return "text";
        }
    }

    public static SqlDialect dialectOf(String productName) {
        String p = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        // Substring matches on the lower-cased product name, so MariaDB is treated as MySQL.
        if (p.contains("mysql") || p.contains("mariadb")) return SqlDialect.MYSQL;
        if (p.contains("postgres")) return SqlDialect.POSTGRESQL;
        if (p.contains("oracle")) return SqlDialect.ORACLE;
        if (p.contains("sql server")) return SqlDialect.SQLSERVER;
        return SqlDialect.OTHER;
    }

    public static String createTableSql(SqlDialect dialect, String table, List<ColumnSpec> columns, String comment) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(checked(table)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            ColumnSpec cs = columns.get(i);
            if (i > 0) sb.append(", ");
            sb.append(checkedColumn(cs.col)).append(' ').append(columnType(dialect, cs));
            // Only MySQL gets inline column and table comments, and quote escapes the display
            // names placed there.
            if (dialect == SqlDialect.MYSQL) sb.append(" COMMENT ").append(quote(cs.name));
        }
        sb.append(')');
        if (dialect == SqlDialect.MYSQL && comment != null) sb.append(" COMMENT=").append(quote(comment));
        return sb.toString();
    }

    private static String columnType(SqlDialect dialect, ColumnSpec cs) {
        switch (cs.type) {
            case "int":
                return dialect == SqlDialect.ORACLE ? "NUMBER(19)" : "BIGINT";
            case "decimal":
                // Precision is 20 integer digits plus the scale: scale 2 gives DECIMAL(22,2), or
                // NUMBER(22,2) on Oracle.
                return (dialect == SqlDialect.ORACLE ? "NUMBER(" : "DECIMAL(") + (20 + cs.scale) + "," + cs.scale + ")";
            case "date":
                return "DATE";
            case "datetime":
                if (dialect == SqlDialect.POSTGRESQL || dialect == SqlDialect.ORACLE) return "TIMESTAMP";
                return "DATETIME";
            default:
                // Text up to 1000 characters becomes a sized VARCHAR. Longer text uses the
                // dialect's large text type.
                if (cs.length <= MAX_VARCHAR) {
                    return (dialect == SqlDialect.ORACLE ? "VARCHAR2(" : "VARCHAR(") + cs.length + ")";
                }
                if (dialect == SqlDialect.ORACLE) return "CLOB";
                return dialect == SqlDialect.SQLSERVER ? "NVARCHAR(MAX)" : "TEXT";
        }
    }

    public static String insertSql(String table, List<ColumnSpec> columns) {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (ColumnSpec cs : columns) {
            if (cols.length() > 0) {
                cols.append(", ");
                marks.append(", ");
            }
            cols.append(checkedColumn(cs.col));
            // One placeholder per column in list order; the caller must bind values in the same
            // order.
            marks.append('?');
        }
        return "INSERT INTO " + checked(table) + " (" + cols + ") VALUES (" + marks + ")";
    }

    public static String dropTableSql(String table) {
        return "DROP TABLE " + checked(table);
    }

    public static String renameTableSql(SqlDialect dialect, String from, String to) {
        // Both names are checked up front because the branches below concatenate them directly.
        checked(from);
        checked(to);
        switch (dialect) {
            case MYSQL:
                return "RENAME TABLE " + from + " TO " + to;
            case SQLSERVER:
                // sp_rename takes the names as string literals, and the pattern keeps quotes out
                // of them.
                return "EXEC sp_rename '" + from + "', '" + to + "'";
            default:
                return "ALTER TABLE " + from + " RENAME TO " + to;
        }
    }

    /** 单元格值 → 列类型的值；空值为 null，转换不了返回 INVALID。 */
    public static Object convertValue(ColumnSpec cs, Object value) {
        if (value == null) return null;
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) return null;
        try {
            switch (cs.type) {
                case "int":
                    BigDecimal n = number(value, s);
                    // Rounds half up, then requires a long: "2.5" gives 3. A value beyond long
                    // range throws ArithmeticException, which becomes INVALID.
                    return n.setScale(0, RoundingMode.HALF_UP).longValueExact();
                case "decimal":
                    return number(value, s).setScale(cs.scale, RoundingMode.HALF_UP);
                case "date":
                    String day = s.replace('/', '-');
                    // Slashes become dashes and only the first ten characters are parsed, so any
                    // time part is ignored. LocalDate.parse needs two-digit month and day.
                    return java.sql.Date.valueOf(LocalDate.parse(day.length() > 10 ? day.substring(0, 10) : day));
                case "datetime":
                    String d = s.replace('/', '-').replace('T', ' ');
                    // Date-only (10 characters) and minute-precision (16 characters) values are
                    // padded to seconds. Anything past 19 characters, such as fractions, is cut.
                    if (d.length() == 10) d = d + " 00:00:00";
                    if (d.length() == 16) d = d + ":00";
                    return Timestamp.valueOf(LocalDateTime.parse(d.substring(0, Math.min(19, d.length())),
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                default:
                    // A String keeps its untrimmed form, while other types use their trimmed
                    // string. Both are cut to the column length.
                    String text = value instanceof String ? (String) value : s;
                    return text.length() > cs.length ? text.substring(0, cs.length) : text;
            }
        } catch (RuntimeException e) {
            return INVALID;
        }
    }

    private static BigDecimal number(Object value, String s) {
        // Numbers go through toString, so a Double 0.1 becomes 0.1 rather than its binary
        // expansion.
        if (value instanceof Number) return new BigDecimal(value.toString());
        // ASCII and full-width commas are dropped as thousands separators: "1,234.5" becomes
        // 1234.5.
        return new BigDecimal(s.replace(",", "").replace("，", ""));
    }

    /** 写 NULL 时的 JDBC 类型。 */
    public static int sqlType(ColumnSpec cs) {
        switch (cs.type) {
            case "int": return Types.BIGINT;
            case "decimal": return Types.DECIMAL;
            case "date": return Types.DATE;
            case "datetime": return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    private static String checked(String table) {
        if (!isValidTableName(table)) throw new IllegalArgumentException("非法表名");
        return table;
    }

    private static String checkedColumn(String col) {
        if (col == null || !COLUMN_NAME_PATTERN.matcher(col).matches()) throw new IllegalArgumentException("非法列名");
        return col;
    }

    private static String quote(String s) {
        String v = s == null ? "" : s;
        // Doubling backslashes and single quotes keeps a display name inside one MySQL string
        // literal.
        return "'" + v.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
