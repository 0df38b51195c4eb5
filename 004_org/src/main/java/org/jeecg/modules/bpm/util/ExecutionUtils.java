/*
 * getRootExecution walks up the parent chain and stops at the first multi-instance root, the given
 * execution included. With no such root it returns the topmost ancestor.
 */
package org.jeecg.modules.bpm.util;

import org.flowable.engine.delegate.DelegateExecution;

public class ExecutionUtils {
    private ExecutionUtils() {

    }

    /**
     * 获取泳道上级主执行流
     * @param execution 当前流
     * @return 上级主执行流
     */
    public static DelegateExecution getRootExecution(DelegateExecution execution) {
        DelegateExecution parentExecution = execution;
        while(parentExecution != null) {
            if (parentExecution.isMultiInstanceRoot()) {
                break;
            }
            if (parentExecution.getParent() == null) {
                break;
            }
            parentExecution = parentExecution.getParent();
        }
        // The loop never moves to a null parent, so this fallback to execution only applies when
        // execution itself was null.
        return null == parentExecution ? execution : parentExecution;
    }
}
