/*
 * Declares cron scheduling for flows: loading stored tasks, adding a task from a flow or a
 * trigger, and cancelling a task by id.
 */
package org.jeecg.modules.airag.flow.service;

import org.jeecg.modules.airag.flow.entity.AiragFlow;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowCronTrigger;

public interface IAiragFlowTaskService {

    /**
     * 从数据库初始化定时任务
     */
    void initCronTasksFromDB();

    boolean addCronTask(AiragFlow flow);

    void addCronTask(FlowCronTrigger flowCronTrigger);

    void cancelCronTask(String taskId);

}
