package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程节点部署: a design's node as it stood when the design was deployed (one a deployment)
 */
@Data
@TableName("ext_act_process_node_deploy")
public class ExtActProcessNodeDeployment implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程ID (ext_act_process.id) */
    private String processId;
    /** 流程部署ID */
    private String deploymentId;
    /** 节点编码 */
    private String processNodeCode;
    /** 节点名称 */
    private String processNodeName;
    /** 节点配置 (JSON) */
    private String nodeConfigJson;
}
