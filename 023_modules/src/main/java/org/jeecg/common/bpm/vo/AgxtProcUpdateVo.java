package org.jeecg.common.bpm.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * A request's new approval status, sent when its process moves on.
 */
@Data
public class AgxtProcUpdateVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 流程实例ID */
    private String procId;
    /** 审批状态 (2 退回, 3 撤回, 6 办结, ...) */
    private String status;
}
