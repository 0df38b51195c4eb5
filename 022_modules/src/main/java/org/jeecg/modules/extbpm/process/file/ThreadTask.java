/*
 * Contract for background sync jobs: implementors put the work in runSync, and call() runs it so
 * the task can be submitted to an executor as a Callable.
 */
package org.jeecg.modules.extbpm.process.file;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * 多线程任务调用
 *
 **/
public interface ThreadTask extends Serializable, Callable {

    /**
     * 运行同步流程
     * @return
     */
    Boolean runSync();

    /**
     * 任务调用
     * @return
     * @throws Exception
     */
    @Override
    default Object call() throws Exception {
        // Returns runSync's Boolean, so a Future from this task yields true or false.
        return runSync(); // 默认实现，子类可以重写
    }
}
