/*
 * Maps one row of the ext_act_bpm_log table through MyBatis-Plus, holding a process log entry with
 * its business key, process instance, task, operating user, time, type, status and remarks.
 * Lombok's @Data generates the accessors, equals and hashCode.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("ext_act_bpm_log")
public class ExtActBpmLog implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus fills a null id on insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String businessKey;
    private String procInstId;
    private String procName;
    private String taskId;
    private String taskDefKey;
    private String taskName;
    private String opUserId;
    private String opUserName;
    /**
     * Written to JSON in GMT+8 and read from request parameters in the same pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date opTime;
    private String opType;
    private String opStatus;
    private String remarks;
    /**
     * Not a column, so MyBatis-Plus leaves it out of generated SQL.
     */
    @TableField(exist = false)
    private List<ExtActBpmFile> bpmFiles;

    private String privateTaskId;
    private String privateTaskUsers;
    private String privateType;
    private Integer privateHandleTimeout;
}
