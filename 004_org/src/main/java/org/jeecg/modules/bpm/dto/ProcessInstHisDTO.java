/*
 * Serializable data holder for one historical process instance record, with Lombok's @Data
 * generating getters, setters, equals, hashCode and toString for every field. Records can nest
 * into a tree through a list of the same type.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 历史流程实例对象
 *
 */
@Data
public class ProcessInstHisDTO implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String parentId;

    /**
    * 对应的流程实例id
    */
    private String processInstanceId;

    /**
    * 对应的流程定义id
    */
    private String processDefinitionId;

    /**
    * 对应的流程定义名称
    */
    private String prcocessDefinitionName;

    /**
    * 流程开始时间
    */
    private String startTime;

    /**
    * 流程结束时间
    */
    private String endTime;

    /**
    * 关联的任务节点id
    */
    private String taskId;

    /**
    * 执行人（办理人）
    */
    private String assignee;
    private String assigneeName;

    /**
    * 删除的原因
    */
    private String deleteReason;

    /**
    * 流程发起人
    */
    private String startUserId;

    /**
    * 流程开始人名称，即流程发起人名称
    */
    private String startUserName;

    /**
    * 流程实例耗时
    */
    private String spendTimes;

    /**
    * 业务标题
    */
    private String bpmBizTitle;

    /**
    * 流程是否已挂起
    */
    private String isSuspended;

    /**
     * Lombok's generated equals, hashCode and toString recurse into this list, so a record
     * reachable from its own children would overflow the stack.
     */
    private List<ProcessInstHisDTO> children;


    /**
     * 流程状态
     */
    private String bpmStatus;

    /**
     * 是否允许加签
     */
    private Boolean allowCountersign;

}
