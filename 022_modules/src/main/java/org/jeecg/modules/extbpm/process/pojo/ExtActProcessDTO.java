package org.jeecg.modules.extbpm.process.pojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jeecg.modules.extbpm.process.entity.ExtActProcess;

/**
 * A row of the process designs' lists (the columns of ext_act_process).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtActProcessDTO extends ExtActProcess {
    private static final long serialVersionUID = 1L;
}
