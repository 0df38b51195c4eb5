package org.jeecg.modules.online.desform.vo;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodePermission;

/**
 * A node's form right as the forms and the simple flows read it: a row of ext_act_process_node_auth.
 */
public class ExtActProcessNodeAuth extends ExtActProcessNodePermission {
    private static final long serialVersionUID = 1L;
}
