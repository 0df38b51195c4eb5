/*
 * Holds one comparison as four plain strings: operator, field, actual value and expected value. It
 * also holds an optional user attribute that the constructor leaves null until setUserAttribute is
 * called. The class only stores these values and does no comparing itself.
 */
package org.jeecg.modules.extbpm.process.condition;

public class Condition {
    private String operator;
    private String field;
    private String actualValue;
    private String expectedValue;

    //用户属性条件
    private String userAttribute;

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
     * Stores the four arguments exactly as given, with no null or format checks, so any of them
     * may be null.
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
