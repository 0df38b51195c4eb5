package org.jeecg.modules.extbpm.process.adapter.model;

import java.util.Arrays;

import lombok.Data;

/**
 * 审批人信息实体类
 *
 */
@Data
public class ApproverModel {

    /**
     * 审批人信息ID
     */
    private String id;

    /**
     * 审批人类型
     */
    private String approverType;

    /**
     * 审批方式
     */
    private String assigneeType;

    /**
     * 自定义层级模式
     */
    private String levelMode;

    /**
     * 选择的注册用户ID
     */
    private String[] approverIds;

    /**
     * 选择的注册用户姓名
     */
    private String[] approverNames;

    /**
     * 选择的部门ID
     */
    private String[] deptIds;

    /**
     * 选择的部门名称
     */
    private String[] deptNames;

    /**
     * 选择的角色ID
     */
    private String[] roleIds;

    /**
     * 选择的角色名称
     */
    private String[] roleNames;

    /**
     * 审批人用户ID
     */
    private String approverId;

    /**
     * 审批人用户姓名
     */
    private String approverName;

    /**
     * 自定义层级值ID
     */
    private String[] expressionsIds;

    /**
     * 自定义层级值名称
     */
    private String[] expressionsNames;

}
