/*
 * Maps a row of ext_act_design_flow_data through MyBatis-Plus: a designed form's record tied to a
 * flow code, with its title and status.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 表单设计器的流程数据: a form designer record started (or kept as a draft) on a process
 */
@Data
@TableName("ext_act_design_flow_data")
public class ExtActDesignFlowData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key is assigned by MyBatis-Plus on insert (ASSIGN_ID), so callers leave it null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程编码（流程表单的关联编码） */
    private String flowCode;
    /** 表单设计器编码 */
    private String desformCode;
    /** 表单设计器数据ID */
    private String desformDataId;
    /** 表单数据所在的在线表 */
    private String tableName;
    /** 标题表达式 */
    private String titleExp;
    /** 流程标题 */
    private String bpmTitle;
    /** 流程状态 */
    private String bpmStatus;
    private String createBy;
    /**
     * JSON dates use this pattern in the GMT+8 zone; request parameters bind with the same
     * pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /** 关联的表单数据、流程编码和流程实例（发起时带入） */
    @TableField(exist = false)
    private String linkFormDataId;
    /**
     * Like linkFormDataId, not a column: it only carries data when the process starts and is never
     * stored.
     */
    @TableField(exist = false)
    private String linkRelationCode;
    /**
     * Not stored either.
     */
    @TableField(exist = false)
    private String linkProcInstId;
}
