/*
 * Maps a reminder row of ext_act_task_notification: which task of which instance, whose assignee
 * was reminded, how and when.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 任务催办: a reminder sent to the assignee of a running task
 */
@Data
@TableName("ext_act_task_notification")
public class ExtActTaskNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID: MyBatis-Plus fills the key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程实例ID */
    private String procInstId;
    /** 流程名称 */
    private String procName;
    /** 任务ID */
    private String taskId;
    /** 任务名称 */
    private String taskName;
    /** 办理人 */
    private String taskAssignee;
    /** 通知类型：1系统消息，2邮件，3短信 */
    private String notifyType;
    /** 催办说明 */
    private String remarks;
    /** 催办时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date opTime;
    /**
     * Creator and creation time of the row; opTime is kept separately as the reminder time.
     */
    private String createBy;
    /**
     * Serialized as yyyy-MM-dd HH:mm:ss in GMT+8, and bound from requests in the same pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}
