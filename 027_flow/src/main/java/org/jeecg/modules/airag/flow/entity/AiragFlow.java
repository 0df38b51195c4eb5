package org.jeecg.modules.airag.flow.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

/**
 * An AI flow: its design (nodes and the edges between them), its status and its timed trigger.
 */
@Data
@TableName("airag_flow")
public class AiragFlow implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /** The design as JSON: {"nodes":[{id,type,properties}],"edges":[{sourceNodeId,targetNodeId}]}. */
    private String design;

    /** "release" once published. */
    private String status;

    /** The timed trigger as JSON (a FlowCronTrigger), or null. */
    private String triggerCron;

    private String tenantId;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
