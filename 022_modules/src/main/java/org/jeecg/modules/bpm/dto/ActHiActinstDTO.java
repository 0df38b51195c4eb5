/*
 * Holds one record of a process node's run, linking the process definition, instance, execution,
 * node and task with its handler, start and end times, duration and tenant; Lombok's @Data
 * generates accessors, equals, hashCode and toString.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ActHiActinstDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Record identifier, the only field without its own comment.
     */
    private String id;
    
    /**
     * 流程定义 ID
     */
    private String procDefId;
    
    /**
     * 流程实例 ID
     */
    private String procInstId;
    
    /**
     * 执行实例 ID
     */
    private String executionId;
    
    /**
     * 节点 ID
     */
    private String actId;
    
    /**
     * 任务 ID
     */
    private String taskId;
    
    /**
     * 被调用的流程实例 ID
     */
    private String callProcInstId;
    
    /**
     * 节点名称
     */
    private String actName;
    
    /**
     * 节点类型
     */
    private String actType;
    
    /**
     * 处理人
     */
    private String assignee;
    
    /**
     * 开始时间
     */
    private Date startTime;
    
    /**
     * 结束时间
     */
    private Date endTime;
    
    /**
     * 耗时
     */
    private Long duration;
    
    /**
     * 租户
     */
    private String tenantId;
}
