/*
 * Gathers Condition objects under one logic string, keeping them in the order addCondition was
 * called.
 */
package org.jeecg.modules.extbpm.process.condition;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup {
    private List<Condition> conditions;
    private String logic;

    public ConditionGroup(String logic) {
        this.logic = logic;
        this.conditions = new ArrayList<>();
    }

    /**
     * Returns this group, so calls can be chained.
     */
    public ConditionGroup addCondition(String operator, String field, String actualValue, String expectedValue) {
        conditions.add(new Condition(operator, field, actualValue, expectedValue));
        return this;
    }

    /**
     * Returns the group's own list rather than a copy, so changes made through it change the
     * group.
     */
    public List<Condition> getConditions() {
        return conditions;
    }

    public String getLogic() {
        return logic;
    }

}
