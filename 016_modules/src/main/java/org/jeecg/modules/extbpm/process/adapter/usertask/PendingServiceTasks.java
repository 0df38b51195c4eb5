/*
 * Its only method never returns a list: each call throws JeecgBootException with a fixed message.
 */
package org.jeecg.modules.extbpm.process.adapter.usertask;

import java.util.List;

import org.flowable.bpmn.model.ServiceTask;
import org.jeecg.common.exception.JeecgBootException;

/**
 * 待实现的自定义服务任务
 */
public class PendingServiceTasks {

    /**
     * 创建自定义服务任务，暂未实现，调用时抛出异常
     *
     * @return List<ServiceTask>
     */
    public static List<ServiceTask> createServiceTasks(){
        throw new JeecgBootException("对不起，该方法暂未实现");
    }

}
