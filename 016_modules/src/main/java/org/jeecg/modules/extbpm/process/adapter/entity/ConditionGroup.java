/*
 * Holds one group of branch conditions with an id, a match type and condition items.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;

import java.util.List;

@Data
public class ConditionGroup {

    private String id;
    private String matchType;
    private List<Conditions> queryItems;

    /** 条件（旧版设计器） */
    private List<Conditions> conditions;

}
