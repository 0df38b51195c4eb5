/*
 * Flowable task listener that mirrors a process's current task onto its tab_zhkh_dxxq row. notify
 * dispatches on the event name. create and assignment write the task id, name, event name and
 * assignee through updateCurTask, while complete and delete both clear those four columns. The
 * record id is resolved from task variables in the same order as in ZhkhDxxqProcListener, and the
 * mapper is fetched from the Spring context on each call rather than injected.
 */
package org.jeecg.modules.zhkh.process;

import org.apache.commons.lang3.StringUtils;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.zhkh.mapper.TabZhkuDxxqProcMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZhkhTaskListener implements TaskListener {
    private static final Logger log = LoggerFactory.getLogger(ZhkhTaskListener.class);

    @Override
    public void notify(DelegateTask task) {
        log.info("对象需求任务监听:{}, processInstId:{}, name:{}, event:{}, taskId:{}, candidates:{}, assignee:{}",
                task, task.getProcessInstanceId(), task.getName(), task.getEventName(),
                task.getId(), task.getCandidates(), task.getAssignee());

        // Event names are matched as exact strings, and any other event changes nothing. "delete"
        // reuses onTaskComplete, so a removed task also leaves no task info on the row.
        switch (task.getEventName()) {
            case "create": // 任务创建
                onTaskCreate(task);
                break;
            case "assignment": // 任务分配
                onTaskAssignment(task);
                break;
            case "complete": // 任务完成
                onTaskComplete(task);
                break;
            case "delete": // 任务删除
                onTaskComplete(task);
                break;

            default:
                break;
        }
    }

    /**
     * 获取业务表单ID
     */
    private String getId(DelegateTask task){
        // Same lookup order as ZhkhDxxqProcListener.getId: "id", then "online_form_id", otherwise
        // null.
        String id = task.getVariable("id", String.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }
        id = task.getVariable("online_form_id", String.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }
        log.warn("获取ID失败。");
        return null;
    }


    public void onTaskCreate(DelegateTask task) {
        String id = getId(task);
        TabZhkuDxxqProcMapper yysqProcMapper = (TabZhkuDxxqProcMapper) SpringContextUtils.getBean(TabZhkuDxxqProcMapper.class);
        // A blank id only logs a warning; the task goes on without the record being updated.
        if(StringUtils.isNotBlank(id)) {
            log.info("任务开始，保存任务信息:{}, processInstId:{}, taskName:{}", id, task.getProcessInstanceId(), task.getName());
            // cur_task_state receives the event name, here "create", together with whatever
            // assignee the task has at creation.
            yysqProcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        }else {
            log.warn("ID为空，无法保存审批任务信息。");
        }
    }

    public void onTaskAssignment(DelegateTask task) {
        String id = getId(task);
        TabZhkuDxxqProcMapper yysqProcMapper = (TabZhkuDxxqProcMapper) SpringContextUtils.getBean(TabZhkuDxxqProcMapper.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("更新任务审批人信息:{}, processInstId:{}, assignee:{}", id, task.getProcessInstanceId(), task.getAssignee());
            // All four columns are rewritten, so cur_task_state becomes "assignment" and
            // cur_task_assignee becomes the new assignee.
            yysqProcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        }else {
            log.warn("ID为空，无法更新审批人。");
        }
    }

    public void onTaskComplete(DelegateTask task) {
        String id = getId(task);
        TabZhkuDxxqProcMapper yysqProcMapper = (TabZhkuDxxqProcMapper) SpringContextUtils.getBean(TabZhkuDxxqProcMapper.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("清除对象需求任务信息:{}", id);
            // Passing null for all four fields sets those columns to NULL; the row itself stays
            // and only its link to the task is cleared.
            yysqProcMapper.updateCurTask(id, null, null, null, null);
        }else {
            log.warn("ID为空，无法清除任务信息。");
        }
    }

}
