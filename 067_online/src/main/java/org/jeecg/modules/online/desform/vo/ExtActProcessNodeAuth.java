package org.jeecg.modules.online.desform.vo;

import lombok.Data;

/**
 * A process node's right on a form field or button (a row of the process module's
 * {@code ext_act_process_node_auth}), as the form designer reads it for a task.
 */
@Data
public class ExtActProcessNodeAuth {
    private String id;
    private String processId;
    private String processNodeCode;
    private String formBizCode;
    /** the field ("sub::field" for a sub-table's field) or button the rule is on */
    private String ruleCode;
    private String ruleName;
    /** 1: the field is shown or editable, 2: it is hidden or read only */
    private String ruleType;
    private String desformComKey;
    private String status;
    private Boolean required;
}
