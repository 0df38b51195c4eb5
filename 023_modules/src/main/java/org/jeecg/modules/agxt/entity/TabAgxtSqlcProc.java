package org.jeecg.modules.agxt.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 案管申请流程 (tab_agxt_djlc): a file request run through a process; the columns its mapper's SQL names
 */
@Data
@TableName("tab_agxt_djlc")
public class TabAgxtSqlcProc implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 (the online form's row id) */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程实例ID */
    private String processInstId;
    /** 申请类型 (SqlcTypeEnum) */
    private String bpmType;
    /** 审批状态 */
    private String sqBpmStatus;
    /** 关联流程号 */
    private String gllc;
    /** 申请人编号 (username) */
    private String sqrbh;
    /** 当前任务ID */
    private String curTaskId;
    /** 当前任务名称 */
    private String curTaskName;
    /** 当前任务状态 (the task event) */
    private String curTaskState;
    /** 当前任务办理人 */
    private String curTaskAssignee;
    /** 更新人 */
    private String updateBy;
    /** 更新时间 */
    private Date updateTime;
    /** 申请人名称, 申请人角色 */
    private String sqrmc;
    private String sqRole;
    /** 申请单位: 编码, 名称, 层级 */
    private String sqdwbh;
    private String sqdwmc;
    private Integer sqdwcj;
    /** 审核单位: 编码, 名称, 层级; 审核人角色 */
    private String shdwbh;
    private String shdwmc;
    private Integer shdwcj;
    private String shrjs;
}
