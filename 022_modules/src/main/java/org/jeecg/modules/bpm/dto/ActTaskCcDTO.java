package org.jeecg.modules.bpm.dto;

import lombok.Data;

/**
 * Unlike the sibling DTOs, this class is not Serializable.
 */
@Data
public class ActTaskCcDTO {
    
    /**
     * 流程定义 ID
     */
    private String procDefId;
    
    /**
     * 节点 ID
     */
    private String taskDefKey;
    
    /**
     * 流程实例 ID
     */
    private String procInstId;
    
    /**
     * 执行实例 ID
     */
    private String executionId;
    
    /**
     * 节点名称
     */
    private String taskName;
}
