/*
 * Flowable task listener that mirrors the open task of an approval onto its tab_xkzd_flw row.
 * notify routes by event name. create and assignment write the task id, name, event name and
 * assignee into the cur_task columns, and create also sets msgTitle and msgContent on the task.
 * complete and delete clear those columns. The class has no Spring annotation, so each handler
 * fetches the mapper through SpringContextUtils, and a blank id is logged and skipped.
 */
package org.jeecg.modules.xkzd.process;

import org.apache.commons.lang3.StringUtils;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.xkzd.entity.TabXkzdFlw;
import org.jeecg.modules.xkzd.enums.BizTypeEnum;
import org.jeecg.modules.xkzd.mapper.TabXkzdFlwMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 待办任务监听
 */
public class XkzdApplyTaskListener implements TaskListener {
    private static final Logger log = LoggerFactory.getLogger(XkzdApplyTaskListener.class);

    @Override
    public void notify(DelegateTask task) {
        log.info("对象需求任务监听:{}, processInstId:{}, name:{}, event:{}, taskId:{}, candidates:{}, assignee:{}",
                 task, task.getProcessInstanceId(), task.getName(), task.getEventName(), task.getId(), task.getCandidates(), task.getAssignee());
        switch (task.getEventName()) {
            case "create":
                onTaskCreate(task);
                break;
            case "assignment":
                onTaskAssignment(task);
                break;
            case "complete":
                onTaskComplete(task);
                break;
            // Treated like complete, so a removed task also leaves no current task on the row. Any
            // event name not listed is ignored.
            case "delete":
                onTaskComplete(task);
                break;
            default:
                break;
        }
    }

    /**
     * 获取ID
     * 根据onlcoe表单、表单设计器（自定义表单）同时兼容
     * @param task DelegateTask
     * @return ID
     */
    private String getId(DelegateTask task) {
        // Resolves the id with the same precedence as the execution listeners: id, then
        // online_form_id, with blanks skipped.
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

    /**
     * 任务创建时触发，更新当前节点及消息提示
     */
    public void onTaskCreate(DelegateTask task) {
        String id = getId(task);

        TabXkzdFlwMapper tabXkzdFlwMapper = SpringContextUtils.getBean(TabXkzdFlwMapper.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("task create id:{}, processInstId:{}, taskName:{}", id, task.getProcessInstanceId(), task.getName());
            // 更新工单当前节点
            tabXkzdFlwMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
            // 更新节点消息提示
            TabXkzdFlw flw = tabXkzdFlwMapper.selectById(id);
            // Reads the row after the update to get the applicant name and business type. An
            // unknown bizType yields a null desc.
            String desc = BizTypeEnum.getDesc(flw.getBizType());

            // For example, bizType "2" with sqrmc A gives the title 【A对象抽血申请】.
            task.setVariable("msgTitle", "【"+flw.getSqrmc()+desc+"】");
            task.setVariable("msgContent", "等待您审批！");
        } else {
            log.warn("task create id is null。");
        }
    }

    /**
     * 任务受理时触发
     */
    public void onTaskAssignment(DelegateTask task) {
        String id = getId(task);

        TabXkzdFlwMapper tabXkzdFlwMapper = SpringContextUtils.getBean(TabXkzdFlwMapper.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("task assignment:{}, processInstId:{}, assignee:{}", id, task.getProcessInstanceId(), task.getAssignee());
            // cur_task_state receives the event name, so it reads create after creation and
            // assignment once the assignee column is filled.
            tabXkzdFlwMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
        } else {
            log.warn("task assignment id is null 。");
        }
    }
    /**
     * 任务完成时触发
     */
    public void onTaskComplete(DelegateTask task) {
        String id = getId(task);

        TabXkzdFlwMapper tabXkzdFlwMapper = SpringContextUtils.getBean(TabXkzdFlwMapper.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("task complete id:{}", id);
            // Nulls in all four columns mean no task is open until the next create writes them
            // again.
            tabXkzdFlwMapper.updateCurTask(id, null, null, null, null);
        } else {
            log.warn("task complete id is null。");
        }
    }


}
