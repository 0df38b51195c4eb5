/*
 * Maps a row of tab_zhkh_dxxq: a request of a configured type with its reviewing unit, process ids
 * and status, review state and time, and the current role.
 */
package org.jeecg.modules.zhkh.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 对象需求: an object's request of a configured type (xqpzid, tab_zhkh_xqpz) run through a process
 */
@Data
@TableName("tab_zhkh_dxxq")
public class TabZhkhDxxq implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String xqpzid;
    private String shdw;
    private String flowCode;
    private String processInstId;
    private String bpmStatus;
    private String shzt;
    private Date shsj;
    private String curRoleCode;
    private Date updateTime;
    /**
     * The four curTask fields describe the process's current task on the request row itself.
     */
    private String curTaskId;
    private String curTaskName;
    private String curTaskState;
    private String curTaskAssignee;
}
