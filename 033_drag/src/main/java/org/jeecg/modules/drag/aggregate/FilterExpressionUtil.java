package org.jeecg.modules.drag.aggregate;

import org.jeecg.modules.drag.enums.ConditionOperator;

/**
 * The filter conditions of a chart name their operator (common_eq, text_like, ...), the names of
 * {@link ConditionOperator}.
 */
public class FilterExpressionUtil {

    /** The SQL operator of a condition's expression name; null for an unknown name. */
    public static String convertExpression(String expression) {
        return ConditionOperator.findValueByName(expression);
    }
}
