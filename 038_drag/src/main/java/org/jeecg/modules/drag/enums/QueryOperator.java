/*
 * Lists filter operators, each with a numeric code, the SQL operator text and a query expression
 * token, and looks them up by code or by constant name. Codes repeat across the common_, text_ and
 * select_ groups, so fromType returns the first declared constant with that code. getValueByName
 * and getExpressionByName use the constant name, which is unique. Empty or unmatched input yields
 * null, except in fromName, which goes through Enum.valueOf.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.common.util.oConvertUtils;

/**
 * 过滤器操作
 *
 */
public enum QueryOperator {

    common_1("1", "=", "$eq"),
    common_2("2", "!=", "$ne"),
    common_3("3", ">", "$gt"),
    common_4("4", "<", "$lt"),
    common_5("5", ">=", "$gte"),
    common_6("6", "<=", "$lte"),
    common_7("7", "IS NULL", "$exists_false"),
    common_8("8", "IS NOT NULL", "$exists_true"),
    common_9("9", "BETWEEN", "between"),
    common_10("10", "NOT BETWEEN", "nbetween"),
    /**
     * Three LIKE constants share the SQL text and differ only in their expression, and the code
     * "4" also belongs to common_4 and select_4.
     */
    text_4("4", "LIKE", "like"),
    text_5("5", "LIKE", "like_begin"),
    text_6("6", "LIKE", "like_end"),
    select_3("3", "IN", "$in"),
    select_4("4", "NOT IN", "$nin");


    //获取所有变量
    public static QueryOperator[] allConstants() {
        return values().clone();
    }

    public static QueryOperator fromName(String name) {
        return Enum.valueOf(QueryOperator.class, name);
    }
    private QueryOperator(String type, String value, String expression) {
        this.type = type;
        this.value = value;
        this.expression = expression;
    }
    private String type;
    private String value;
    private String expression;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public static QueryOperator fromType(String type) {
        if (oConvertUtils.isEmpty(type)) {
            return null;
        }
        QueryOperator[] values = QueryOperator.allConstants();
        for (QueryOperator value : values) {
            // Example: "4" returns common_4 because it is declared first, so text_4 and select_4
            // are never returned here, and "11" gives null.
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
    
    public static String getValueByName(String name) {
        if (oConvertUtils.isEmpty(name)) {
            return null;
        }
        QueryOperator[] values = QueryOperator.allConstants();
        for (QueryOperator value : values) {
            // Example: "text_5" gives "LIKE". Matching is case-sensitive, so "TEXT_5" gives null.
            if (value.name().equals(name)) {
                return value.getValue();
            }
        }
        return null;
    }
    
    public static String getExpressionByName(String name) {
        if (oConvertUtils.isEmpty(name)) {
            return null;
        }
        QueryOperator[] values = QueryOperator.allConstants();
        for (QueryOperator value : values) {
            // Example: "select_4" gives "$nin" and "common_7" gives "$exists_false".
            if (value.name().equals(name)) {
                return value.getExpression();
            }
        }
        return null;
    }
}
