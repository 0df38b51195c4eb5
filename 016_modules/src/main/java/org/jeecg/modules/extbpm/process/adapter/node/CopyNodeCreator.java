/*
 * Builds no Flowable ServiceTask nodes: its single factory method only throws.
 */
package org.jeecg.modules.extbpm.process.adapter.node;

import java.util.List;

import org.flowable.bpmn.model.ServiceTask;
import org.jeecg.common.exception.JeecgBootException;

/**
 * 抄送节点
 */
public class CopyNodeCreator {

    public static List<ServiceTask> create() {
        // Callers get JeecgBootException, never a list, not even an empty one.
        throw new JeecgBootException("对不起，该方法暂未实现");
    }

}
