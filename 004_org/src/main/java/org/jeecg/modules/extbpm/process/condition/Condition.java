/*
 * Holds one comparison rule as plain strings: an operator code, the field it reads, the actual and
 * expected values, and optional user-attribute and field-type tags. It does no checking or
 * evaluation of its own.
 */
package org.jeecg.modules.extbpm.process.condition;

public class Condition {
    /**
     * Kept as raw text. Whether it is a valid operator code is decided elsewhere, for example by
     * ConditionOperator.fromValue.
     */
    private String operator;
    private String field;
    private String actualValue;
    private String expectedValue;
    private String userAttribute;
    private String fieldType;

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setActualValue(String actualValue) {
        this.actualValue = actualValue;
    }

    public void setExpectedValue(String expectedValue) {
        this.expectedValue = expectedValue;
    }

    /**
     * Sets only the four core strings. userAttribute and fieldType stay null until their setters
     * run, so readers of those getters must allow for null.
     */
    public Condition(String operator, String field, String actualValue, String expectedValue) {
        this.operator = operator;
        this.field = field;
        this.actualValue = actualValue;
        this.expectedValue = expectedValue;
    }

    public String getUserAttribute() {
        return userAttribute;
    }

    public void setUserAttribute(String userAttribute) {
        this.userAttribute = userAttribute;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getOperator() {
        return operator;
    }

    public String getField() {
        return field;
    }

    public String getActualValue() {
        return actualValue;
    }

    public String getExpectedValue() {
        return expectedValue;
    }
}
