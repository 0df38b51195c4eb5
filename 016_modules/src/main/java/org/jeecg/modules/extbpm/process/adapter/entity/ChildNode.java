package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;

/**
 * @Description 处理BPM引擎子节点的实体
 */
@Data
public class ChildNode extends Node {
    /**
     * 审批者/抄送者model列表
     */
    private List<ApproverModel> approverGroups;

    /**
     * 审批人类型
     */
    private String assigneeType;

    /**
     * 审批人选定方式
     */
    private String approverType;

    /**
     * 审批人为空时处理方式
     */
    private Integer approvalMode;

    /**
     * 表单控制属性
     */
    private List<FormOperate> formOperates;

    /**
     * 别名
     */
    private String outerNodeId;

    /**
     * 节点属性
     */
    private ChildAttr attr;


}
