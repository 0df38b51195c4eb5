package org.jeecg.modules.extbpm.process.pojo.taskApprover;

import java.io.Serializable;

import lombok.Data;

/**
 * 审批人详细信息: one approver of a task's approval settings (the user's login name and name).
 */
@Data
public class ApproverDetailDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 用户名 */
    private String username;
    /** 姓名 */
    private String realname;
}
