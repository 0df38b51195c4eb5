/*
 * Builds SQL fragments by string concatenation. The constants hold keywords and comparison
 * operators, and buildCondition turns a field and a value into an equality or IN clause with
 * single quotes doubled inside each value.
 */
package org.jeecg.modules.drag.util.sql;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.util.ValueUtil;

@Slf4j
public class SqlConditions {

    public static String sqlBuffer = "";
    public static final String SELECT = "SELECT ";
    public static final String FROM = " FROM ";
    public static final String AND = " AND ";
    public static final String LIKE = " like ";
    public static final String COUNT = " COUNT(*) ";
    public static final String WHERE_1_1 = " where 1=1  ";
    public static final String WHERE = " where  ";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String ASC = "asc";
    public static final String DESC = "desc";
    public static final String EQ = "=";
    public static final String NE = "!=";
    public static final String GE = ">=";
    public static final String GT = ">";
    public static final String LE = "<=";
    public static final String LT = "<";

    /**
     * The value is inserted unquoted, so the caller must pass an already quoted literal or a
     * column expression.
     */
    public static String toDate(String value) {
        return " to_date(" + value + ",'yyyy-MM-dd HH24:mi:ss')";
    }
    /**
     * Returns an empty string for empty values. The alias is joined directly to the converted
     * column name, so it must carry its own separator, for example t. with the dot.
     */
    public static String aliasCondition(String field, String alias, Object value) {
        if (ValueUtil.isNotEmpty(value)) {
            field = alias + ValueUtil.toColumnName(field);
            return buildCondition(field, value);
        }
        return "";
    }
    /**
     * value must be non-null because toString is called on it. For example, field name with O'Neil
     * gives name = 'O''Neil', and with a,b it gives name in('a','b').
     */
    public static String buildCondition(String field, Object value) {
        String res = "";
        // 值中含逗号时按 IN 条件处理, 否则按等值条件处理
        String rule = value.toString().contains(",") ? "IN" : "EQ";
        switch (rule) {
            case "EQ":
                res = field + " = '" + value.toString().replace("'", "''") + "'";
                break;
            case "IN":
                res = buildInCondition(value, field);
            break;
            default:
                res = field + " = '" + value.toString().replace("'", "''") + "'";
                break;
        }
        return res;
    }
    private static String buildInCondition(Object value, String field) {
        StringBuilder dbSql = new StringBuilder(field + " in(");
        String[] temp = value.toString().split(",");
        for (String fieldValue : temp) {
            dbSql.append("'" + fieldValue.replace("'", "''") + "'").append(",");
        }
        // The comma after the last item is cut before the closing parenthesis. Because
        // String.split drops trailing empty strings, a,b, yields the same two items as a,b.
        return dbSql.substring(0, dbSql.lastIndexOf(",")) + ")";
    }
}
