package org.jeecg.common.lowapp.model;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * A formula of a form field: the field it fills, the expression, the values of the expression's
 * variables (env) and the format of the result.
 */
@Data
public class FunExpression implements Serializable {
    private String field;
    private String expression;
    private Map<String, Object> env;
    private String format;
}
