/*
 * Collects Condition objects under one shared logic string and offers a chainable way to build up
 * that list.
 */
package org.jeecg.modules.extbpm.process.condition;

import java.util.ArrayList;
import java.util.List;

// 条件组类
public class ConditionGroup {
    private List<Condition> conditions;
    private String logic;

    public ConditionGroup(String logic) {
        this.logic = logic;
        // Starts with an empty mutable list so addCondition can append right away.
        this.conditions = new ArrayList<>();
    }

    /**
     * Returns this so calls chain. A repeated condition is stored again as a separate entry.
     */
    public ConditionGroup addCondition(String operator, String field, String actualValue, String expectedValue) {
        conditions.add(new Condition(operator, field, actualValue, expectedValue));
        return this;
    }

    /**
     * Returns the live list, so changes made by callers show up in the group.
     */
    public List<Condition> getConditions() {
        return conditions;
    }

    public String getLogic() {
        return logic;
    }
}
