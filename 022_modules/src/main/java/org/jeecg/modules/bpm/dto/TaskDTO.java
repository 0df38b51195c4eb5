/*
 * Carries one workflow task's data: the task and its assignee, the owning process and applicant,
 * timing, urge and warning flags, and form labels. Lombok generates the accessors. The only
 * hand-written logic turns taskDueTime into a display string through FlowUtil.
 */
package org.jeecg.modules.bpm.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecg.modules.bpm.assignee.FlowUtil;
import org.springframework.format.annotation.DateTimeFormat;

@Data
public class TaskDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String taskName;
    private String taskId;  // 流程的taskId
    private String taskKey; // 流程的taskKey
    private String taskAssigneeName;
    private String taskAssigneeId;
    /**
     * taskAssigneeId是不是代办人，而非本人
     */
    private Boolean isAgentTask;
    private String taskAssigneeAvatar;
    /**
     * DateTimeFormat parses request parameters in this pattern, while JsonFormat writes and reads
     * JSON in the same pattern, fixed to GMT+8.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date taskBeginTime;
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date taskEndTime;
    private Long taskDueTime;
    private String processApplyUserName;
    private String processApplyUserAvatar;
    private String processApplyUserId;
    private String processApplyDepart;
    private String processDefinitionId;
    private String processDefinitionName;
    private String processInstanceId;
    /**
     * Without these annotations, processEndTime uses the mapper's default date handling.
     */
    private Date processEndTime;
    private String processDeleteReason;
    private Integer processIzSupervise;
    private String bpmBizTitle; // 这个审批单的标题
    private String bpmStatus;   // 流程状态
    private Boolean taskTimeoutWarn; //任务是否告警
    private Integer taskTimeout;
    private Boolean taskUrge;
    private String taskUrgeRemark;
    private String remarks;
    /**
     * 抄送阅读状态
     */
    private Integer ccReadFlag;
    private String lowAppName;
    private String lowFormName;
    private String currentTaskName;

    /**
     * Jackson treats this getter as a "durationStr" property. It returns null when taskDueTime is
     * null or formatting throws; the exception is printed and swallowed, so serialization
     * continues.
     */
    public String getDurationStr() {
        try {
            if(taskDueTime == null){
                return null;
            }else{
                return FlowUtil.formatDuration(taskDueTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
