/*
 * Carries one started process instance: its ids and definition name, its business title, its start
 * and end times, and the reason it was deleted, if any.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 我发起的流程（历史流程实例）
 */
@Data
public class MyHisProcessDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String processInstanceId;
    private String processDefinitionId;
    private String processDefinitionName;
    private String bpmBizTitle;
    private Date startTime;
    private Date endTime;
    private String deleteReason;
}
