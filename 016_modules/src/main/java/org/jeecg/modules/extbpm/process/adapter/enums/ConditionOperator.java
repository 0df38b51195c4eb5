/*
 * Maps condition keywords to templates that build calls on branchExpressUtils, with %s slots in
 * the style of String.format. findExpress looks up a template by its keyword.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 条件比较运算符
 */
public enum ConditionOperator {
    EQ("eq", "branchExpressUtils.eq2(%s,%s,%s,%s)"),
    NE("ne", "branchExpressUtils.ne2(%s,%s,%s,%s)"),
    GT("gt", "branchExpressUtils.gt2(%s,%s,%s,%s)"),
    GE("ge", "branchExpressUtils.ge2(%s,%s,%s,%s)"),
    LT("lt", "branchExpressUtils.lt2(%s,%s,%s,%s)"),
    LE("le", "branchExpressUtils.le2(%s,%s,%s,%s)"),
    EMPTY("empty", "branchExpressUtils.empty2(%s,%s,%s,%s)"),
    NOT_EMPTY("not_empty", "branchExpressUtils.notEmpty(%s,%s,%s,%s)"),
    RIGHT_LIKE("right_like", "branchExpressUtils.rightLike(%s,%s,%s,%s)"),
    LEFT_LIKE("left_like", "branchExpressUtils.leftLike(%s,%s,%s,%s)"),
    LIKE("like", "branchExpressUtils.like(%s,%s,%s,%s)"),
    NOT_IN("not_in", "branchExpressUtils.notIn(%s,%s,%s,%s)"),
    IN("in", "branchExpressUtils.in2(%s,%s,%s,%s)"),
    /**
     * RANGE alone has five slots instead of four, so it needs one more argument when filled in.
     */
    RANGE("range", "branchExpressUtils.range(%s,%s,%s,%s,%s)");
    String condition;
    String expression;

    ConditionOperator(String condition, String expression) {
        this.condition = condition;
        this.expression = expression;
    }

    /**
     * 根据条件返回表达式模板，未匹配时返回 null
     */
    public static String findExpress(String condition) {
        // Scans in declaration order with an exact, case-sensitive match, so "EQ" finds nothing. A
        // null argument never matches because equals(null) is false.
        for (ConditionOperator operator : ConditionOperator.values()) {
            if (operator.condition.equals(condition)) {
                return operator.expression;
            }
        }
        // Reached for any unknown keyword, so callers must handle null.
        return null;
    }
}
