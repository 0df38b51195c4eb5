/*
 * Holds a flow node's id and name, its handling user's id and name, and an end time; Lombok @Data
 * generates the accessors.
 */
package org.jeecg.modules.bpm.dto;

import java.util.Date;

import lombok.Data;

/**
 * @Description: 流程节点信息
 */
@Data
public class FlowNodeDto{

    /**
     * 节点id
     */
    private String nodeId;
    /**
     * 节点名
     */
    private String nodeName;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 节点处理人
     */
    private String userName;

    private Date endTime;
}
