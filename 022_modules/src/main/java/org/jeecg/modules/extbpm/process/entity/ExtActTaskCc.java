package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程抄送: a process task (or a whole process) copied to a user
 */
@Data
@TableName("ext_act_task_cc")
public class ExtActTaskCc implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程定义ID */
    private String procDefId;
    /** 流程实例ID */
    private String procInstId;
    /** 执行ID */
    private String executionId;
    /** 任务定义key */
    private String taskDefKey;
    /** 任务ID */
    private String taskId;
    /** 任务名称 */
    private String taskName;
    /** 抄送人账号 */
    private String fromUserName;
    /** 被抄送人账号 */
    private String ccUserName;
    /** 知会配置ID (ext_act_cc_config.id) */
    private String ccConfigId;
    /** 备注 */
    private String remarks;
    /** 已读标志 (0 未读) */
    private Integer readFlag;
    /** 代理人抄送 (1 是) */
    private Integer izAgent;
}
