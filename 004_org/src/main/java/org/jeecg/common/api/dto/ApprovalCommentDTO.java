/*
 * Holds one approval entry for a workflow task (the task, the approver, their comment and its
 * time), with Lombok generating the accessors, equals, hashCode and toString.
 */
package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ApprovalCommentDTO implements Serializable {

    /**
     * A fixed version ID keeps serialized copies readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 审批人ID
     */
    private String approverId;

    /**
     * 审批人名称
     */
    private String approverName;

    /**
     * 审批意见
     */
    private String approvalComment;

    /**
     * 审批时间
     */
    private Date approvalTime;

}
