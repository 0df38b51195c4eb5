/*
 * Task listener that mirrors the current task of a supervision process into its TAB_ZFJD_ZGDB_PROC
 * row through updateCurTask. Create and assignment events write the task id, name, event name and
 * assignee. Complete and delete events write nulls to the same fields. The class has no injected
 * fields, so each handler fetches the mapper from the Spring context. When no id variable is
 * found, nothing is written and a warning is logged.
 */
package org.jeecg.modules.zfjd.process;

import org.apache.commons.lang3.StringUtils;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.zfjd.mapper.TabZfjdZgdbProcMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 整改督办流程任务监听器，主要是为了更新ZGDB_PROC表的当前审批任务的信息。此表用来建索引
 * 查找当前任务。可以查找某个部门需要签收的任务，某个用户已签收但未审批的任务等。
 * 注释可以参考org.flowable.task.service.delegate.DelegateTask
 */
public class ZgdbTaskListener implements TaskListener {
    private final static Logger log = LoggerFactory.getLogger(ZgdbTaskListener.class);

    @Override
    public void notify(DelegateTask task) {
        log.info("整改督办任务监听:{}, processInstId:{}, name:{}, event:{}, taskId:{}, candidates:{}, assignee:{}",
                task, task.getProcessInstanceId(), task.getName(), task.getEventName(), task.getId(), task.getCandidates(), task.getAssignee());
        // Event names other than these four fall through without any update.
        switch (task.getEventName()) {
            case TaskListener.EVENTNAME_CREATE:
                // 1. 任务创建
                // 2. 创建子任务
                // 3. 回退任务后，任务会重新创建。
                onTaskCreate(task);
                break;
            case TaskListener.EVENTNAME_ASSIGNMENT:
                // 1. 候选人签收
                // 2. 分配用户
                onTaskAssignment(task);
                break;
            case TaskListener.EVENTNAME_COMPLETE:
                // 1. 任务完成
                onTaskComplete(task);
                break;
            // Delete is handled like complete, so rejected or cancelled tasks also clear the
            // current-task fields.
            case TaskListener.EVENTNAME_DELETE:
                // 1. 任务驳回，会走到这个路径上
                // 2. 任务取消，会走到这个路径。
                onTaskComplete(task);
                break;
        }
    }

    /**
     * 获取TAB_ZFJD_ZGDB_PROC表ID
     * ID来自online的表单。在流程设计中获取，如果是第三方项目调用流程，在调用时传参。
     * @param task
     * @return
     */
    private String getId(DelegateTask task) {
        // Uses the same lookup order as the process listener: "id" first, then "online_form_id",
        // with blank text treated as missing. The variables are read through the task here.
        String id = task.getVariable("id", String.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }
        // 表单设计器的id
        id = task.getVariable("online_form_id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }
        log.warn("获取ID失败。");
        return null;
    }

    /**
     * 任务创建时，保存任务相关信息。
     * @param task flowable任务信息，可以获取相关的变量，如用户信息，流程变量，任务信息，节点信息等等。具体的可以参考org.flowable.task.service.delegate.DelegateTask
     */
    public void onTaskCreate(DelegateTask task) {
        String id = getId(task);
        TabZfjdZgdbProcMapper zgdbProcMapper = SpringContextUtils.getBean(TabZfjdZgdbProcMapper.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("任务开始，保存任务信息:{}, processInstId:{}, taskName:{}", id, task.getProcessInstanceId(), task.getName());
            // The assignee is whatever the task holds when it is created. A later assignment event
            // rewrites the same columns once a candidate claims the task or a user is assigned.
            zgdbProcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        } else {
            log.warn("ID为空，无法保存审批任务信息。");
        }
    }

    /**
     * 任务签收时，保存签收人。
     * @param task flowable任务信息，可以获取相关的变量，如用户信息，流程变量，任务信息，节点信息等等。具体的可以参考org.flowable.task.service.delegate.DelegateTask
     */
    public void onTaskAssignment(DelegateTask task) {
        String id = getId(task);
        TabZfjdZgdbProcMapper zgdbProcMapper = SpringContextUtils.getBean(TabZfjdZgdbProcMapper.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("更新任务审批人信息:{}, processInstId:{}, assignee:{}", id, task.getProcessInstanceId(), task.getAssignee());
            // This writes the same five columns as task creation, so the stored event name becomes
            // the assignment event.
            zgdbProcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        } else {
            log.warn("ID为空，无法更新审批人。");
        }
    }

    /**
     * 任务完成，清除相关信息
     * @param task flowable任务信息，可以获取相关的变量，如用户信息，流程变量，任务信息，节点信息等等。具体的可以参考org.flowable.task.service.delegate.DelegateTask
     */
    public void onTaskComplete(DelegateTask task) {
        String id = getId(task);
        TabZfjdZgdbProcMapper zgdbProcMapper = SpringContextUtils.getBean(TabZfjdZgdbProcMapper.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("清除整改督办任务信息:{}", id);
            // Passing null for all four fields clears the task id, name, event and assignee on the
            // row, leaving it with no current task until the next create event.
            zgdbProcMapper.updateCurTask(id, null, null, null, null);
        } else {
            log.warn("ID为空，无法清除任务信息。");
        }
    }
}
