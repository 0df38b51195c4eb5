package org.jeecg.modules.jmreport.desreport.render.vo;

import lombok.Data;

@Data
public class FuncField {
    private String fieldName;

    private String funcName;

    private Integer decimalPlaces;

    private String condition;

    /**
     * Builds the function key; a non-blank condition adds a hash suffix so that
     * the same function with different conditions gets distinct keys.
     */
    public static String buildFuncKey(String funcName, String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return funcName;
        }
        // Equal conditions after trimming share one key, so " a>1" and "a>1" name the same
        // function; blank or null conditions give the bare function name.
        return funcName + "_c" + Math.abs(condition.trim().hashCode());
    }

    public String conditionKey() {
        return buildFuncKey(funcName, condition);
    }

    /**
     * Example: field "amount", function "sum", no condition gives "amount_sum".
     */
    public String getFullName() {
        return fieldName + "_" + conditionKey();
    }
}
