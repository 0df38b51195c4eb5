/*
 * Mirrors the Flowable task currently open on a DdglDdlc record into that record's row. notify
 * routes each task event to a handler, and every handler finds the record through the "id" or
 * "online_form_id" variable, then calls updateCurTask. Create and assignment store the task's id,
 * name, event name and assignee. Complete and delete clear all four, so the row shows no open task
 * until the next create.
 */
package org.jeecg.modules.ddzh.process;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.ddzh.mapper.DdglDdlcMapper;
import org.jeecg.modules.ddzh.service.DdglDdlcService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DdzhTaskListener implements TaskListener {
    private static final Logger log = LoggerFactory.getLogger(DdzhTaskListener.class);

    @Resource
    private DdglDdlcService ddglDdlcService;

    @Override
    public void notify(DelegateTask delegateTask) {
        log.info("实战平台系统任务监听:{}, processInstId:{}, name:{}, event:{}, taskId:{}, candidates:{}, assignee:{}", new Object[]{delegateTask,
                delegateTask.getProcessInstanceId(), delegateTask.getName(), delegateTask.getEventName(), delegateTask.getId(), delegateTask.getCandidates(), delegateTask.getAssignee()});
        // The EVENTNAME_* constants come from the TaskListener interface. Delete is routed to
        // onTaskComplete so a removed task also clears the stored info; any other event is
        // ignored.
        switch (delegateTask.getEventName()) {
            case EVENTNAME_CREATE:
                onTaskCreate(delegateTask);
                break;
            case EVENTNAME_ASSIGNMENT:
                onTaskAssignment(delegateTask);
                break;
            case EVENTNAME_COMPLETE:
                onTaskComplete(delegateTask);
                break;
            case EVENTNAME_DELETE:
                onTaskComplete(delegateTask);
                break;
            default:
                break;
        }
    }

    /**
     * Same lookup order as the process listener, read from task variables; returns null when both
     * are blank.
     */
    private String getId(DelegateTask task) {
        String id = task.getVariable("id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }
        id = task.getVariable("online_form_id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }
        log.warn("获取ID失败。");
        return null;
    }

    public void onTaskCreate(DelegateTask task) {
        String id = getId(task);
        // Each handler fetches the mapper from the Spring context on every call, so it does not
        // depend on this listener instance being a Spring-managed bean.
        DdglDdlcMapper ddlcMapper = SpringContextUtils.getBean(DdglDdlcMapper.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("任务开始，保存任务信息:{}, processInstId:{}, taskName:{}", new Object[]{id,
                    task.getProcessInstanceId(), task.getName()});
            // At creation the assignee may still be null, for example when the task has only
            // candidates; the event name stored here is "create".
            ddlcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        } else {
            log.warn("ID为空，无法保存审批任务信息。");
        }
    }

    public void onTaskAssignment(DelegateTask task) {
        String id = getId(task);
        DdglDdlcMapper ddlcMapper = SpringContextUtils.getBean(DdglDdlcMapper.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("更新任务审批人信息:{}, processInstId:{}, assignee:{}", new Object[]{id,
                    task.getProcessInstanceId(), task.getAssignee()});
            // Same call as on create, but now the stored event name is "assignment" and the row
            // gets the latest assignee.
            ddlcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        } else {
            log.warn("ID为空，无法更新审批人。");
        }
    }

    public void onTaskComplete(DelegateTask task) {
        String id = getId(task);
        DdglDdlcMapper ddlcMapper = SpringContextUtils.getBean(DdglDdlcMapper.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("清除整改督办任务信息:{}", id);
            // Nulls the task id, name, event and assignee together, so the row never keeps a
            // partial task.
            ddlcMapper.updateCurTask(id, null, null, null, null);
        } else {
            log.warn("ID为空，无法清除任务信息。");
        }
    }
}
