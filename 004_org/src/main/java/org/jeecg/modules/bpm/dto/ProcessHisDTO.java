/*
 * Carries one process-history record as a serializable bean. Lombok's @Data generates the
 * accessors for its flat fields on the process, its current task, the user who started it and its
 * various statuses. One hand-written getter derives a display string from taskDueTime through
 * FlowExpressionUtils.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;

import lombok.Data;

import org.jeecg.modules.bpm.util.FlowExpressionUtils;

/**
 * 功能：流程历史记录实体输出DTO
 **/
@Data
public class ProcessHisDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 流程id
     */
    private String id;

    /**
     * 流程名称
     */
    private String name;

    /**
     * 流程实例Id
     */
    private String processInstanceId;

    /**
     * 流程定义Id
     */
    private String processDefinitionId;

    /**
     * 流程定义名称
     */
    private String prcocessDefinitionName;

    /**
     * 流程开始时间
     */
    private String startTime;

    /**
     * 流程结束时间
     */
    private String endTime;

    /**
     * 流程创始人id
     */
    private String owner;

    /**
     * 当前实例节点处理人id
     */
    private String assignee;

    /**
     * 任务代理人
     */
    private String assigneeName;


    /**
     * 当前人头像
     */
    private String assigneeAvatar;

    /**
     * Kept together with currentTaskName and currentTaskId below; all are plain strings set by
     * whoever builds the DTO.
     */
    private String currentTaskKey;

    private String currentTaskName;
    /**
     * 任务id
     */
    private String currentTaskId;

    /**
     * 删除原因
     */
    private String deleteReason;

    /**
     * 创建人id
     */
    private String startUserId;

    /**
     * 创建人姓名
     */
    private String startUserName;

    /**
     * 创建人头像
     */
    private String startUserAvatar;

    /**
     * 耗时
     */
    private String spendTimes;
    /**
     * 流程中文名
     */
    private String bpmBizTitle;
    /**
     * 状态
     */
    private String bpmStatus;
    private String sysOrgCode;

    /**
     * 是否有“催办”
     */
    private String urgeStatus;
    /**
     * 是否有“退回”
     */
    private String backStatus;
    /**
     * 归档状态
     */
    private Integer xOaArchiveStatus;

    private String graphicStatus;
    /**
     * 自动提交状态
     */
    private String autoSubmitStatus;
    /**
     * 通知方式
     */
    private String notifyWay;
    /**
     * 低代码应用名称
     */
    private String lowAppName;
    /**
     * 低代码表单名称
     */
    private String lowFormName;

    private String remarks;

    /**
     * 在办截止时间
     */
    private Long taskDueTime;

    /**
     * Has no backing field; it is recomputed from taskDueTime on every call, so it always reflects
     * the latest value set through the Lombok setter.
     */
    public String getDurationStr(){
        try {
            // A null due time returns null rather than failing when the Long is unboxed.
            if(this.taskDueTime==null){
                return null;
            } else {
                return FlowExpressionUtils.formatDuration(this.taskDueTime.longValue());
            }
        }catch (Exception e){
            // Any exception from formatting is printed and swallowed, so callers get null, just as
            // for a missing due time.
            e.printStackTrace();
            return null;
        }

    }
}
