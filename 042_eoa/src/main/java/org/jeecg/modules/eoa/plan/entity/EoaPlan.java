package org.jeecg.modules.eoa.plan.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A schedule entry (日程计划): who takes part, when, and how and how often they are reminded.
 */
@Data
@TableName("eoa_plan")
@ApiModel(value = "eoa_plan对象", description = "日程计划")
public class EoaPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "标题", width = 20)
    private String title;
    @Excel(name = "开始时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startTime;
    @Excel(name = "结束时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;
    /** minutes before the start to remind; 0 or empty: no reminder */
    @Excel(name = "提前提醒(分钟)", width = 15)
    private String remind;
    /** 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly */
    @Excel(name = "重复提醒", width = 15)
    private String reminders;
    /** how to remind, comma-separated: 1 e-mail, 2 SMS, 3 WeChat, 4 system message */
    @Excel(name = "提醒方式", width = 15)
    private String remindType;
    /** written on every update, so that an edit without a reminder clears it */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date reminderTime;
    /** user names, comma-separated */
    @Excel(name = "参与人", width = 30)
    private String joinPerson;
    /** 0 not started, 1 reminded, 2 in progress, 3 completed */
    @Excel(name = "状态", width = 10)
    private String status;
    @Excel(name = "备注", width = 40)
    private String remark;
    @TableField(fill = FieldFill.INSERT)
    private String createBy;
    @TableField(fill = FieldFill.INSERT)
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @TableField(fill = FieldFill.UPDATE)
    private String updateBy;
    @TableField(fill = FieldFill.UPDATE)
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
