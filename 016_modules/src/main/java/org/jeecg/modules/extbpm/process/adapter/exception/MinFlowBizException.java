/*
 * Business error raised with a message only, as a subtype of BpmException.
 */
package org.jeecg.modules.extbpm.process.adapter.exception;

import org.jeecg.modules.extbpm.process.exception.BpmException;

public class MinFlowBizException extends BpmException {

    private static final long serialVersionUID = 1L;

    public MinFlowBizException(String message) {
        super(message);
    }
}
