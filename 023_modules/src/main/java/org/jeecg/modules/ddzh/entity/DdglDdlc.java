package org.jeecg.modules.ddzh.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 督导单据流程 (tab_szpt_ddgl_ddlc): a supervision document run through a process; the columns its
 * service and its mapper's SQL name
 */
@Data
@TableName("tab_szpt_ddgl_ddlc")
public class DdglDdlc implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 (the online form's row id) */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程实例ID */
    private String processInstId;
    /** 单据类型 */
    private String bpmType;
    /** 审批状态 */
    private String sqBpmStatus;
    /** 申请人ID (sys_user.id) */
    private String sqrbh;
    /** 申请人 (the account the notices go to) */
    private String sqrmc;
    /** 申请单位名称 */
    private String sqdwmc;
    /** 关联业务ID */
    private String glyw;
    /** 审核人角色编码 (cleared when the process ends, so an update writes it even when null) */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String shrjs;
    /** 完结时间 */
    private Date wjsj;
    /** 更新人 */
    private String updateBy;
    /** 更新时间 */
    private Date updateTime;
}
