/*
 * Keeps a form's current approval-task columns in step with Flowable task events. notify
 * dispatches on the event name. Create and assignment both write the task id, name, event name and
 * assignee through updateCurTask, while complete and delete write nulls to clear them. Each
 * handler first resolves the form id from process variables. When none is found it logs a warning
 * and skips the update.
 */
package org.jeecg.modules.agxt.process;

import org.apache.commons.lang3.StringUtils;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.agxt.mapper.TabAgxtSqLcProcMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 案管系统任务监听器
 */
public class AgxtTaskListener implements TaskListener {

	private static final Logger log = LoggerFactory.getLogger(AgxtTaskListener.class);

	@Override
	public void notify(DelegateTask task) {
		log.info("案管系统任务监听:{}, processInstId:{}, name:{}, event:{}, taskId:{}, candidates:{}, assignee:{}",
				task, task.getProcessInstanceId(), task.getName(), task.getEventName(), task.getId(),
				task.getCandidates(), task.getAssignee());
		switch (task.getEventName()) {
			case TaskListener.EVENTNAME_CREATE:
				onTaskCreate(task);
				break;
			case TaskListener.EVENTNAME_ASSIGNMENT:
				onTaskAssignment(task);
				break;
			case TaskListener.EVENTNAME_COMPLETE:
				onTaskComplete(task);
				break;
			// A deleted task is handled like a completed one, so its stored task fields are
			// cleared.
			case TaskListener.EVENTNAME_DELETE:
				onTaskComplete(task);
				break;
			default:
				break;
		}
	}
	/**
	 * 从流程变量中获取表单ID
	 */
	private String getId(DelegateTask task) {
		// 尝试获取id字段（设计器方式）
		String id = task.getVariable("id", String.class);
		if (StringUtils.isNotBlank(id)) {
			log.info("获取online表单ID:{}", id);
			return id;
		}
		// 尝试获取online_form_id字段（表单设计器方式）
		id = task.getVariable("online_form_id", String.class);
		// Checked only when the id variable is null or blank; online_form_id is the fallback.
		if (StringUtils.isNotBlank(id)) {
			log.info("从表单设计器获取online表单ID:{}", id);
			return id;
		}
		// 如果两个字段都没有值，记录警告
		log.warn("获取ID失败。");
		// Null here makes every handler take its warning branch instead of touching the database.
		return null;
	}
	/**
	 * 流程任务创建时
	 */
	public void onTaskCreate(DelegateTask task) {
		String id = getId(task);
		// The listener has no injected fields, so the mapper is fetched from the Spring context on
		// each event.
		TabAgxtSqLcProcMapper agxtProcMapper = SpringContextUtils.getBean(TabAgxtSqLcProcMapper.class);
		if (StringUtils.isNotBlank(id)) {
			log.info("任务开始，保存任务信息:{}, processInstId:{}, taskName:{}", id, task.getProcessInstanceId(), task.getName());
			agxtProcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
		} else {
			log.warn("ID为空，无法保存审批任务信息。");
		}
	}

	/**
	 * 任务处理人更新时
	 */
	public void onTaskAssignment(DelegateTask task) {
		String id = getId(task);
		TabAgxtSqLcProcMapper agxtProcMapper = SpringContextUtils.getBean(TabAgxtSqLcProcMapper.class);
		if (StringUtils.isNotBlank(id)) {
			log.info("更新任务审批人信息:{}, processInstId:{}, assignee:{}", id, task.getProcessInstanceId(), task.getAssignee());
			// Writes the same five values as onTaskCreate; the event name stored here is the
			// assignment event.
			agxtProcMapper.updateCurTask(id, task.getId(), task.getName(), task.getEventName(), task.getAssignee());
		} else {
			log.warn("ID为空，无法更新审批人。");
		}
	}

	/**
	 * 任务结束或删除时
	 */
	public void onTaskComplete(DelegateTask task) {
		String id = getId(task);
		TabAgxtSqLcProcMapper agxtProcMapper = SpringContextUtils.getBean(TabAgxtSqLcProcMapper.class);
		if (StringUtils.isNotBlank(id)) {
			log.info("清除整改督办任务信息:{}", id);
			agxtProcMapper.updateCurTask(id, null, null, null, null);
		} else {
			log.warn("ID为空，无法清除任务信息。");
		}
	}
}
