/*
 * Static helpers for SQL sent to MongoDB through Calcite. They recognise a Calcite data source
 * type, cap a query with a trailing LIMIT, turn field types into display labels, and build the
 * rule text that tells SQL generation what it may write. The methods keep no state and depend on
 * no call order. appendLimit uses the LIMIT pattern, hasOrderBy uses the ORDER BY pattern, and
 * toDisplayType switches on the FieldSchema type constants.
 */
package org.jeecg.modules.chat2bi.mongo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * MongoDB（经 Calcite SQL 访问）的 SQL 辅助方法：数据源判定、补 LIMIT、类型标签与提示词规则段。
 */
public final class CalciteSqlHelper {

    public static final String PRODUCT_NAME = "Calcite-MongoDB";

    public static final String MYSQL_URL_PREFIX = "jdbc:mysql:";

    // 末尾已有 LIMIT 子句（含 offset / "m, n" 形式）则不再追加
    private static final Pattern LIMIT_PATTERN =
            Pattern.compile("(?is).*\\blimit\\s+(\\d+|\\d+\\s*,\\s*\\d+|\\d+\\s+offset\\s+\\d+)\\s*$");
    /**
     * Matches "order by" with any whitespace between the words, in any case, anywhere in the text,
     * including inside string literals.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile("(?is)\\border\\s+by\\b");

    private CalciteSqlHelper() {
    }

    /** 是否为 Calcite 数据源（类型名含 CALCITE），忽略大小写。 */
    public static boolean isCalcite(String dbType) {
        if (dbType == null) {
            return false;
        }
        // Locale.ROOT keeps upper-casing independent of the server locale, so "calcite-mongo"
        // yields true.
        return dbType.toUpperCase(Locale.ROOT).contains("CALCITE");
    }

    /**
     * 去掉尾随分号后在末尾追加 {@code LIMIT maxRows}；已有 LIMIT 或为空时原样返回。
     */
    public static String appendLimit(String sql, int maxRows) {
        // When sql is null or maxRows is not positive, the input comes back untouched and
        // untrimmed.
        if (sql == null || maxRows <= 0) {
            return sql;
        }
        String trimmed = sql.trim();
        // Strips repeated trailing semicolons, so "SELECT a FROM t ;;" becomes "SELECT a FROM t".
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        // The result is trimmed even when no LIMIT is added. "SELECT a FROM t LIMIT 10, 20" or
        // "... LIMIT 10 OFFSET 5" comes back as is. "SELECT a FROM t" with maxRows 50 becomes
        // "SELECT a FROM t LIMIT 50".
        if (trimmed.isEmpty() || LIMIT_PATTERN.matcher(trimmed).matches()) {
            return trimmed;
        }
        return trimmed + " LIMIT " + maxRows;
    }

    /** SQL 中是否含 ORDER BY。 */
    public static boolean hasOrderBy(String sql) {
        return sql != null && ORDER_BY_PATTERN.matcher(sql).find();
    }

    /**
     * 把字段类型映射成给人看的标签；只有 INT64 / DECIMAL128 / TIMESTAMP / OBJECTID 有标签，其余返回空串。
     */
    public static String toDisplayType(String dataType) {
        if (dataType == null) {
            return "";
        }
        // Upper-casing lets "int64" hit the same case labels as "INT64".
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case FieldSchema.TYPE_INT64:
                return "Int64";
            case FieldSchema.TYPE_DECIMAL128:
                return "Decimal";
            case FieldSchema.TYPE_TIMESTAMP:
                return "日期时间";
            case FieldSchema.TYPE_OBJECTID:
                return "ObjectId";
            default:
                return "";
        }
    }

    /**
     * 组装 MongoDB 的查询规则段（第 5、6 条），LIMIT 上限与今天的日期由参数传入。
     */
    public static String buildPrompt(int aggLimit, int detailLimit, LocalDate today) {
        // The limits are inserted verbatim. LocalDate prints as yyyy-MM-dd, which is the same
        // format the rules require for date filters.
        return "5. 目标库：MongoDB（经 Calcite SQL 访问），不是 MySQL。必须以 LIMIT n 结尾"
                + "（不要写 OFFSET）：聚合/统计/分组/趋势/排行类查询最多返回 " + aggLimit
                + " 行，明细/记录列表/条件筛选类查询最多返回 " + detailLimit + " 行。\n"
                + "   - 只能用：SELECT / WHERE / GROUP BY / HAVING / ORDER BY / LIMIT n；"
                + "比较、IN、LIKE、BETWEEN、IS [NOT] NULL、AND/OR；聚合只能用 SUM / COUNT / AVG / MIN / MAX / COUNT(DISTINCT 字段)；"
                + "SELECT 里的字段可以做四则运算（运算里的数字常量必须写整数，如 *100、/10000，不要写 100.0、0.5、1E2 这类小数）；"
                + "WHERE 和 HAVING 里只能写「字段 运算符 常量」，不能拿两个字段互相比较，也不能对字段做运算；只能写 CAST(字段 AS BIGINT|DOUBLE)。\n"
                + "   - 禁止其他任何函数（YEAR、MONTH、DATE_FORMAT、EXTRACT、SUBSTRING、CONCAT、IFNULL、COALESCE、ROUND、CASE WHEN、窗口函数），"
                + "禁止 JOIN、子查询、UNION、SELECT *、OFFSET。\n"
                + "   - 不能按年、月、日分组（没有日期函数）。时间只能用来筛选，写成 字段 >= 'yyyy-MM-dd'（日期按北京时间），"
                + "不要用 NOW()、CURRENT_DATE、INTERVAL。今天是 " + today + "。\n"
                + "   - 标了 Int64 的字段，比较时直接写数字，不加引号；标了 ObjectId 的字段不能按值筛选。\n"
                + "6. 表名、字段名、别名一律用反引号包裹：`amount`、AS `销售额`；字符串只用单引号；"
                + "不写库名或 schema 前缀。\n";
    }

    /** 当前 Asia/Shanghai 的日期。 */
    public static LocalDate today() {
        // A fixed zone keeps the date aligned with the Beijing time named in the prompt, whatever
        // the server's default zone.
        return LocalDate.now(ZoneId.of("Asia/Shanghai"));
    }
}
