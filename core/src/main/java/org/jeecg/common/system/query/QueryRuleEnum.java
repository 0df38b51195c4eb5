/*
 * Lists the query rules, each with an operator text, a lower-case rule name and a label.
 * getByValue accepts either text, so callers can name a rule either way.
 */
package org.jeecg.common.system.query;

import lombok.Getter;

/**
 * The rules of a query condition: the operator (value), the rule's name (condition) and a label.
 */
@Getter
public enum QueryRuleEnum {

    GT(">", "gt", "大于"),
    GE(">=", "ge", "大于等于"),
    LT("<", "lt", "小于"),
    LE("<=", "le", "小于等于"),
    EQ("=", "eq", "等于"),
    NE("!=", "ne", "不等于"),
    IN("IN", "in", "包含"),
    NOT_IN("NOT_IN", "not_in", "不包含"),
    LIKE("LIKE", "like", "全模糊"),
    NOT_LIKE("NOT_LIKE", "not_like", "全模糊（不包含）"),
    LEFT_LIKE("LEFT_LIKE", "left_like", "左模糊"),
    NOT_LEFT_LIKE("NOT_LEFT_LIKE", "not_left_like", "左模糊（不包含）"),
    RIGHT_LIKE("RIGHT_LIKE", "right_like", "右模糊"),
    NOT_RIGHT_LIKE("NOT_RIGHT_LIKE", "not_right_like", "右模糊（不包含）"),
    EQ_WITH_ADD("EQWITHADD", "eq_with_add", "带加号等于"),
    LIKE_WITH_AND("LIKEWITHAND", "like_with_and", "多词模糊（且）"),
    LIKE_WITH_OR("LIKEWITHOR", "like_with_or", "多词模糊（或）"),
    LINKAGE("LINKAGE", "linkage", "关联"),
    RANGE("RANGE", "range", "范围"),
    NOT_RANGE("NOT_RANGE", "not_range", "不在范围"),
    EMPTY("EMPTY", "empty", "值为空"),
    NOT_EMPTY("NOT_EMPTY", "not_empty", "值不为空"),
    ELE_MATCH("ELE_MATCH", "ele_match", "元素匹配"),
    ELE_NOT_MATCH("ELE_NOT_MATCH", "ele_not_match", "元素不匹配"),
    CUSTOM_MONGODB("CUSTOM_MONGODB", "custom_mongodb", "自定义MongoDB查询");

    private final String value;

    private final String condition;

    private final String msg;

    QueryRuleEnum(String value, String condition, String msg) {
        this.value = value;
        this.condition = condition;
        this.msg = msg;
    }

    /** The rule whose operator or name is the given text (any case); null when none. */
    public static QueryRuleEnum getByValue(String value) {
        // A null or empty text gives null, which QueryGenerator's super query treats as a reason
        // to drop the condition.
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (QueryRuleEnum rule : values()) {
            // Case is ignored on both texts, so "GE", ">=" and "ge" all resolve to GE.
            if (rule.value.equalsIgnoreCase(value) || rule.condition.equalsIgnoreCase(value)) {
                return rule;
            }
        }
        return null;
    }
}
