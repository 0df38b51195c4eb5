package org.jeecg.modules.xkzd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 申请流程: an object's request (bizType, BizTypeEnum) run through a process, with its status, reviewer role and current task
 */
@Data
@TableName("tab_xkzd_flw")
public class TabXkzdFlw implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String bizId;
    private String bizType;
    private String bizStatus;
    private String flowCode;
    private String processInstId;
    private String sqrbh;
    private String sqrmc;
    private String shjs;
    private Date dtUpdateTime;
    private String curTaskId;
    private String curTaskName;
    private String curTaskState;
    private String curTaskAssignee;
}
