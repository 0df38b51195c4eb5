/*
 * Maps one row of the ext_act_bpm_log table through MyBatis-Plus, recording an action taken on a
 * workflow task. Each row holds the process instance and task, who acted and when, the action type
 * and status, and remarks, plus the structured-task fields at the end. Lombok's @Data generates
 * the accessors, equals, hashCode and toString. On insert, MyBatis-Plus assigns the id when it is
 * null, and opTime reads and writes as yyyy-MM-dd HH:mm:ss, in GMT+8 for JSON. bpmFiles is carried
 * with the object but is not a table column.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 自定义流程操作日志
 */
@Data
@TableName("ext_act_bpm_log")
public class ExtActBpmLog implements Serializable {
    /**
     * Fixed serialization version, so serialized instances stay compatible only while this value
     * is left unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 主键
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**
     * 业务主键
     */
    private String businessKey;
    /**
     * 流程实例ID
     */
    private String procInstId;
    /**
     * 流程名称
     */
    private String procName;
    /**
     * 任务ID
     */
    private String taskId;
    /**
     * 任务定义key
     */
    private String taskDefKey;
    /**
     * 任务名称
     */
    private String taskName;
    /**
     * 操作人ID
     */
    private String opUserId;
    /**
     * 操作人姓名
     */
    private String opUserName;
    /**
     * 操作时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date opTime;
    /**
     * 操作类型
     */
    private String opType;
    /**
     * 操作状态
     */
    private String opStatus;
    /**
     * 备注
     */
    private String remarks;
    /**
     * 审批附件
     */
    @TableField(exist = false)
    private List<ExtActBpmFile> bpmFiles;

    /**
    * 结构化审批事项ID
    */
    private String privateTaskId;
    /**
    * 结构化待办列表
    */
    private String privateTaskUsers;
    /**
    * 结构化类型
    */
    private String privateType;
    /**
     * 结构化待办超时处理标识
     */
    private Integer privateHandleTimeout;
}
