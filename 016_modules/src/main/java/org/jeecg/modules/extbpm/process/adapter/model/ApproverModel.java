/*
 * Data holder with Lombok-generated accessors that describes who approves a node. It holds single
 * approver fields, id and name arrays for users, departments, roles, posts and expressions, and
 * variable-based settings.
 */
package org.jeecg.modules.extbpm.process.adapter.model;

import lombok.Data;

@Data
public class ApproverModel {

    private String id;
    private String approverType;
    private String assigneeType;
    private String levelMode;
    /*用户ID*/
    private String[] approverIds;
    /*用户Name*/
    private String[] approverNames;
    private String[] deptIds;
    private String[] deptNames;
    private String[] roleIds;
    private String[] roleNames;
    private String[] postIds;
    private String[] postNames;
    private String approverId;
    private String approverName;
    private String[] expressionsIds;
    private String[] expressionsNames;
    private String variableContent;
    private String formTableType;
    private String variableTitle;
}
