package org.jeecg.modules.zfjd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 整改督办: a rectification case run through a process; the columns its mapper's SQL names
 */
@Data
@TableName("tab_zfjd_zgdb_proc")
public class TabZfjdZgdbProc implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 (the online form's row id) */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 通知时间 */
    private Date tzsj;
    /** 督办时间 */
    private Date dbsj;
    /** 核查反馈时间 */
    private Date hcfksj;
    /** 整改反馈时间 */
    private Date zgfksj;
    /** 反馈时间 */
    private Date fksj;
    /** 当前任务ID */
    private String curTaskId;
    /** 当前任务名称 */
    private String curTaskName;
    /** 当前任务状态 (the task event) */
    private String curTaskState;
    /** 当前任务办理人 */
    private String curTaskAssignee;
}
