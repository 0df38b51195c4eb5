/*
 * Holds a list of Conditions under an id and a condition string, with Lombok-generated accessors.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.Data;

/**
  * 条件组类
*/
@Data
public class ConditionGroup {

    private String id;

    private String condition;

    private List<Conditions> conditions;

}
