/*
 * Carries one entry of process instance history as a serializable bean whose accessors, equals,
 * hashCode and toString come from Lombok's @Data. Entries nest through the children list of the
 * same type to form a tree. The generated methods walk the children, so the tree must contain no
 * cycles. Times, durations and the suspended flag are held as plain strings.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 流程实例历史表dto
 */
@Data
public class ProcessInstHisDTO implements Serializable {
    /**
     * Explicit serial version id; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 任务的 ID
     */
    private String id;

    /**
     * 任务的名字
     */
    private String name;

    /**
     * 父id
     */
    private String parentId;

    /**
     * 流程实例 ID
     */
    private String processInstanceId;

    /**
     * 流程定义 ID
     */
    private String processDefinitionId;

    /**
     * 流程定义名称
     */
    private String prcocessDefinitionName;

    /**
     * 创建时间
     */
    private String startTime;

    /**
     * 完成时间
     */
    private String endTime;

    /**
     * 任务 ID
     */
    private String taskId;

    /**
     * 审批人标识码
     */
    private String assignee;

    /**
     * 审批人姓名
     */
    private String assigneeName;

    /**
     * 审批原因
     */
    private String deleteReason;

    /**
     * 发起人账号
     */
    private String startUserId;
    /**
     * 发起人名称
     */
    private String startUserName;

    /**
     * 实际耗时
     */
    private String spendTimes;

    /**
     * 流程标题
     */
    private String bpmBizTitle;
    /**
     * 挂起状态
     */
    private String isSuspended;

    /**
     * 办理节点列表，树结构
     */
    private List<ProcessInstHisDTO> children;

}
