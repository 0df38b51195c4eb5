/*
 * Turns designer child nodes into Activiti user tasks, with buildUserTasks driving the work. For
 * each node it records an ExtActProcessNode in the caller's list and adds multi-instance settings
 * unless the approval mode is 1. It then assigns approvers from the first approver group and calls
 * addTaskListeners and addBoundaryEvents on the same task. The string constants are the
 * approverType and assigneeType values it compares with equals, so they must match what the
 * designer sends. buildCandidateListeners builds a start listener that carries a user or role list
 * in a field.
 */
package org.jeecg.modules.extbpm.process.adapter.element;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.extbpm.process.adapter.BpmnXmlBuilder;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 用户任务
 *
 */
public class UserTaskConverter {

	public final static String orSignType = "orSign";
	/**
	 * 默认审批方式(单人审批)
	 */
	public final static Integer defaultApprovalMode = 1;
	/**
	 * 审批人为 部门
	 */
	public final static String candidateDeptsType = "candidateDepts";
	/**
	 * 审批人为 角色
	 */
	public final static String candidateGroupsType = "candidateGroups";
	/**
	 * 审批人为 多个用户
	 */
	public final static String candidateUsersType = "candidateUsers";
	/**
	 * 审批人为 单个用户
	 */
	public final static String candidateUserType = "candidateUser";
	/**
	 * 多个用户时的key
	 */
	public final static String candidateUsersKey = "candidateUsers";
	/**
	 * 根据姓名选人
	 */
	public final static String assigneeByNameType = "assigneeByName";
	/**
	 * 根据表达式选人
	 */
	public final static String assigneeByExpType = "assigneeByExp";
	/**
	 * 角色时的key
	 */
	public final static String candidateGroupsKey = "candidateGroups";
	/**
	 * 发起人自己
	 */
	public final static String myselfType = "myself";

	/**
	 * 组装用户任务
	 */
	public static List<UserTask> buildUserTasks(List<ChildNode> list, List<ExtActProcessNode> extProcessNodes) {
		// Each node yields one task and one side record, so both the result and extProcessNodes
		// grow by the input size.
		List<UserTask> tasks = new ArrayList<>();

		for (ChildNode coItem : list) {
			ExtActProcessNode extProcessNode = new ExtActProcessNode();
			ChildAttr attr = coItem.getAttr();
			Integer approvalMode = coItem.getApprovalMode();
			String id = coItem.getId();
			String name = coItem.getName();
			extProcessNode.setProcessNodeCode(id);
			extProcessNode.setProcessNodeName(name);
			if (ObjectUtils.isNotEmpty(attr)) {
				extProcessNode.setNodeConfigJson(
						JSON.toJSONString(attr, SerializerFeature.WriteMapNullValue));
			}
			UserTask usertask = new UserTask();
			usertask.setId(id);
			usertask.setName(name);

			// 会签-多实例标识
			if (!defaultApprovalMode.equals(approvalMode)) {
				MultiInstanceLoopCharacteristics loopCharacteristics = new MultiInstanceLoopCharacteristics();
				loopCharacteristics.setLoopCardinality(attr.getLoopCardinality());
				loopCharacteristics.setElementVariable(attr.getElementVariable());
				loopCharacteristics.setCompletionCondition(attr.getCompletionCondition());
				loopCharacteristics.setInputDataItem(attr.getCollection());
				loopCharacteristics.setSequential(attr.getIsSequential());
				usertask.setLoopCharacteristics(loopCharacteristics);
				// 多实例时的审批人变量
				usertask.setAssignee("${assigneeUserId}");
			}
			// 只取第一个审批人配置
			List<ApproverModel> approveUserForUsers = coItem.getApproverGroups();

			// Null or empty approver groups skip both assignment and addTaskListeners, so such a
			// task gets no task or execution listeners. Only the first group is read; later ones
			// are ignored.
			if (!ObjectUtils.isEmpty(approveUserForUsers)) {
				ApproverModel approverModel = approveUserForUsers.get(0);
				String assigneeType = approverModel.getAssigneeType();
				String approverType = approverModel.getApproverType();

				// approverType picks the target (assignee, candidate users or candidate groups)
				// and assigneeType picks the source. By name uses the id arrays, while by
				// expression uses only the first expression id, e.g. ["e1","e2"] gives "e1".
				if (candidateUserType.equals(approverType)) {
					// 单个用户
					if (assigneeByNameType.equals(assigneeType)) {
						String approverId = approverModel.getApproverId();
						if (ObjectUtils.isNotEmpty(approverId)) {
							// An empty approver id leaves any earlier assignee in place.
							usertask.setAssignee(approverId);
						}
					}
					// 根据表达式选人
					if (assigneeByExpType.equals(assigneeType)) {
						String[] expressionIds = approverModel.getExpressionsIds();
						if (ObjectUtils.isNotEmpty(expressionIds)) {
							usertask.setAssignee(expressionIds[0]);
						}
					}
					if (myselfType.equals(assigneeType)) {
						// myself assigns the fixed expression ${applyUserId}, replacing any value
						// set above.
						usertask.setAssignee("${applyUserId}");
					}
				}
				// 多个用户
				if (candidateUsersType.equals(approverType)) {
					if (assigneeByNameType.equals(assigneeType)) {
						String[] approverIds = approverModel.getApproverIds();
						if (ObjectUtils.isNotEmpty(approverIds)) {
							// All ids become candidates, in array order.
							usertask.setCandidateUsers(Arrays.asList(approverIds));
						}
					}
					if (assigneeByExpType.equals(assigneeType)) {
						String[] expressionIds = approverModel.getExpressionsIds();
						List<String> selectIds = new ArrayList<>();
						if (ObjectUtils.isNotEmpty(expressionIds)) {
							selectIds.add(expressionIds[0]);
							usertask.setCandidateUsers(selectIds);
						}
					}
				}
				// 角色
				if (candidateGroupsType.equals(approverType)) {
					if (assigneeByNameType.equals(assigneeType)) {
						String[] roleIds = approverModel.getRoleIds();
						if (ObjectUtils.isNotEmpty(roleIds)) {
							usertask.setCandidateGroups(Arrays.asList(roleIds));
						}
					}
					if (assigneeByExpType.equals(assigneeType)) {
						String[] expressionIds = approverModel.getExpressionsIds();
						List<String> selectIds = new ArrayList<>();
						if (ObjectUtils.isNotEmpty(expressionIds)) {
							selectIds.add(expressionIds[0]);
							usertask.setCandidateGroups(selectIds);
						}
					}
				}

				// 部门
				if (candidateDeptsType.equals(approverType)) {
					if (assigneeByNameType.equals(assigneeType)) {
						String[] deptIds = approverModel.getDeptIds();
						if (ObjectUtils.isNotEmpty(deptIds)) {
							usertask.setCandidateGroups(Arrays.asList(deptIds));
						}
					}
					if (assigneeByExpType.equals(assigneeType)) {
						String[] expressionIds = approverModel.getExpressionsIds();
						List<String> selectIds = new ArrayList<>();
						if (ObjectUtils.isNotEmpty(expressionIds)) {
							selectIds.add(expressionIds[0]);
							usertask.setCandidateGroups(selectIds);
						}
					}
				}
				// 监听器
				addTaskListeners(usertask, coItem, approverType);
			}
			// 用户任务上设置定时边界事件
			addBoundaryEvents(usertask, coItem);
			tasks.add(usertask);
			extProcessNodes.add(extProcessNode);
		}
		return tasks;
	}

	// 或签
	private static List<ActivitiListener> buildCandidateListeners(String candidateUsers, String approver) {
		// Builds a single start listener using the ${groupCounterSignListener} delegate expression
		// with one string field. The field is userList when approver is candidateUsers and
		// roleList when it is candidateGroups. Any other value throws JeecgBootException, and a
		// null approver throws NullPointerException at equals.
		ArrayList<ActivitiListener> listenerList = new ArrayList<>();
		ActivitiListener activitiListener = new ActivitiListener();
		activitiListener.setEvent("start");
		activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
		// 或签监听器表达式
		activitiListener.setImplementation("${groupCounterSignListener}");

		List<FieldExtension> fieldExtensionList = new ArrayList<>();
		if (approver.equals(candidateUsersKey)) {
			FieldExtension candidateUsersExt = new FieldExtension();
			candidateUsersExt.setFieldName("userList");
			// The caller's string is stored unchanged as the field's value.
			candidateUsersExt.setStringValue(candidateUsers);
			fieldExtensionList.add(candidateUsersExt);
		} else if (approver.equals(candidateGroupsKey)) {
			FieldExtension candidateUsersExt = new FieldExtension();
			candidateUsersExt.setFieldName("roleList");
			candidateUsersExt.setStringValue(candidateUsers);
			fieldExtensionList.add(candidateUsersExt);
		} else {
			throw new JeecgBootException("请求的参数不合法");
		}
		activitiListener.setFieldExtensions(fieldExtensionList);
		listenerList.add(activitiListener);
		return listenerList;
	}

	/**
	 * 组装任务监听器与执行监听器
	 */
	private static void addTaskListeners(UserTask usertask, ChildNode coItem, String approver) {
		// 任务监听器列表
		List<ListenerModel> taskListeners = coItem.getTaskListenerData();
		// The approval listener is only considered for single-user approvers with attributes.
		ChildAttr attr = coItem.getAttr();
		if (!ObjectUtils.isEmpty(attr) && candidateUserType.equals(approver)) {
			Integer mode = attr.getSameMode();
			// sameMode 不为 1 时加入审批监听器
			if (ObjectUtils.isNotEmpty(mode) && !mode.equals(defaultApprovalMode)) {
				ListenerModel listenerModel = new ListenerModel();
				listenerModel.setListenerType("javaClass");
				listenerModel.setEventType("create");
				listenerModel.setValue("org.jeecg.modules.listener.easyoa.TaskApprovalListener");
				listenerModel.setId("listener" + IdWorker.getId());
				// The listener is appended to the list the node returned, before conversion, so it
				// is converted together with the configured ones.
				taskListeners.add(listenerModel);
			}
		}
		// Each listener model is converted by BpmnXmlBuilder, and the whole list replaces the
		// task's task listeners.
		if (ObjectUtils.isNotEmpty(taskListeners)) {
			List<ActivitiListener> listeners = new ArrayList<>();
			for (ListenerModel listenerData2 : taskListeners) {
				ActivitiListener activitiListener = BpmnXmlBuilder.createActivitiListener(listenerData2);
				listeners.add(activitiListener);
			}
			usertask.setTaskListeners(listeners);
		}
		// 执行监听器列表
		List<ListenerModel> listenerData = coItem.getListenerData();
		// Execution listeners are handled the same way from the node's listenerData.
		if (ObjectUtils.isNotEmpty(listenerData)) {
			List<ActivitiListener> listeners = new ArrayList<>();
			for (ListenerModel listenerData2 : listenerData) {
				ActivitiListener activitiListener = BpmnXmlBuilder.createActivitiListener(listenerData2);
				listeners.add(activitiListener);
			}
			usertask.setExecutionListeners(listeners);
		}
	}

	/**
	 * 用户任务上设置定时边界事件
	 */
	private static void addBoundaryEvents(UserTask usertask, ChildNode coItem) {
		// Only the attribute timeDate is used. A non-empty value yields one timer boundary event
		// fired at that date; an empty one leaves the task without boundary events set here.
		ChildAttr attr = coItem.getAttr();
		if (ObjectUtils.isNotEmpty(attr)) {
			String timeDateStr = attr.getTimeDate();
			if (ObjectUtils.isNotEmpty(timeDateStr)) {
				List<BoundaryEvent> events = new ArrayList<>();
				BoundaryEvent boundaryEvent = new BoundaryEvent();
				// Event and timer ids use seven hex characters of separate fresh UUIDs, so they
				// change on every build.
				boundaryEvent.setId("Event_" + IdUtil.simpleUUID().substring(0, 7));
				// The event references the task it is attached to; the list set below replaces any
				// boundary events the task already had.
				boundaryEvent.setAttachedToRef(usertask);
				// 定义定时器
				TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
				timerEventDefinition.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
				timerEventDefinition.setTimeDate(timeDateStr);
				boundaryEvent.addEventDefinition(timerEventDefinition);
				events.add(boundaryEvent);
				usertask.setBoundaryEvents(events);
			}
		}
	}

}
