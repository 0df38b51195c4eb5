/*
 * Lists the query condition operators, grouped into general, text and enumerated-field conditions.
 * Each constant pairs an SQL-style operator with an expression key. Several constants share the
 * same operator or key, so lookups go by exact constant name, such as "text_like_end". Both find
 * methods return null for an empty or unmatched name.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.modules.drag.util.ValueUtil;

/**
 * 查询条件表达式
 */
public enum ConditionOperator {

    // ---------- 通用适用条件 ---------- //

    // 等于
    common_eq("=", "$eq"),

    // 不等于
    common_ne("!=", "$ne"),

    // 大于
    common_gt(">", "$gt"),

    // 小于
    common_lt("<", "$lt"),

    // 大于等于
    common_gte(">=", "$gte"),

    // 小于等于
    common_lte("<=", "$lte"),

    // 字段为空
    common_exists_false("IS NULL", "$exists_false"),

    // 字段非空
    common_exists_true("IS NOT NULL", "$exists_true"),

    // 字段在指定范围内
    common_between("BETWEEN", "between"),

    // 字段不在指定范围内
    common_nbetween("NOT BETWEEN", "nbetween"),

    // 字段在指定集合内
    common_in("IN", "$in"),

    // 字段不在指定集合内
    common_nin("NOT IN", "$nin"),

    // ---------- 文本适用条件 ---------- //

    // 字段模糊匹配
    text_like("LIKE", "like"),

    // 字段以此开头
    text_like_begin("LIKE", "like_begin"),

    // 字段以此结尾
    text_like_end("LIKE", "like_end"),

    // ---------- 枚举适用条件 ---------- //

    // 枚举在指定集合内
    select_in("IN", "$in"),

    // 枚举不在指定集合内
    select_nin("NOT IN", "$nin"),

    // 枚举等于字符串
    select_eq("=", "$eq"),

    // 枚举不等于字符串
    select_ne("!=", "$ne");

    /**
     * SQL-style operator text. The three text_like constants all hold "LIKE", so only their
     * expression keys tell them apart.
     */
    private String value;

    /**
     * Most keys start with "$", but between, nbetween and the three like keys do not. The select_
     * constants repeat the keys of the matching common_ constants.
     */
    private String expression;

    public static ConditionOperator[] all() {
        return values().clone();
    }

    public static ConditionOperator fromName(String name) {
        return Enum.valueOf(ConditionOperator.class, name);
    }

    /**
     * The first argument is the operator text and the second is the expression key.
     */
    ConditionOperator(String value, String expression) {
        this.value = value;
        this.expression = expression;
    }

    public String getValue() {
        return value;
    }

    /**
     * Setters change the shared constant, and every later lookup sees the change.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * For example, findValueByName("common_gte") returns ">=", while "gte" returns null because
     * only full constant names match.
     */
    public static String findValueByName(String name) {
        if (ValueUtil.isEmpty((Object) name)) {
            return null;
        }
        for (ConditionOperator enmu : all()) {
            if (enmu.name().equals(name)) {
                return enmu.getValue();
            }
        }
        return null;
    }

    /**
     * For example, findExpressionByName("text_like_begin") returns "like_begin", and an empty name
     * returns null.
     */
    public static String findExpressionByName(String name) {
        if (ValueUtil.isEmpty((Object) name)) {
            return null;
        }
        for (ConditionOperator enmu : all()) {
            if (enmu.name().equals(name)) {
                return enmu.getExpression();
            }
        }
        return null;
    }
}
