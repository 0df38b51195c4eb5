/*
 * Converts designer child nodes into Activiti service tasks, script tasks and call activities. For
 * every input node, the service and script builders also append one ExtActProcessNode to the
 * caller's list. That record holds the node id and name and, when present, its attributes as JSON,
 * so the list grows by exactly the input size. Call activities instead get multi-instance
 * settings, input and output parameters converted from Flowable's IOParameter type, and execution
 * listeners built through BpmnXmlBuilder. The multi-instance switch uses
 * UserTaskConverter.defaultApprovalMode.
 */
package org.jeecg.modules.extbpm.process.adapter.element;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.IOParameter;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.modules.extbpm.process.adapter.BpmnXmlBuilder;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 普通节点（服务任务、脚本任务、调用子流程）
 *
 */
public class TaskConverter {

	/**
	 * 服务任务
	 */
	public static List<ServiceTask> buildServiceTasks(List<ChildNode> list, List<ExtActProcessNode> extProcessNodes) {
		// Adds to extProcessNodes as a side effect; nothing is removed, so entries from earlier
		// calls stay ahead of the new ones.
		List<ServiceTask> serviceTasks = new ArrayList<>();

		for (ChildNode coItem : list) {
			ExtActProcessNode extProcessNode = new ExtActProcessNode();
			ChildAttr attr = coItem.getAttr();
			String id = coItem.getId();
			String name = coItem.getName();
			ServiceTask serviceTask = new ServiceTask();
			serviceTask.setId(id);
			serviceTask.setName(name);

			extProcessNode.setProcessNodeCode(id);
			extProcessNode.setProcessNodeName(name);
			// Without attributes the task keeps only id and name, and the record gets no config
			// JSON.
			if (ObjectUtils.isNotEmpty(attr)) {
				serviceTask.setResultVariableName(attr.getResultVariable());
				// Implementation type and value are copied as given from the attributes.
				serviceTask.setImplementationType(attr.getExpressionType());
				serviceTask.setImplementation(attr.getExpressionValue());
				serviceTask.setDocumentation(attr.getDescription());

				// WriteMapNullValue keeps null attribute fields as explicit nulls, e.g. a missing
				// description is stored as "description":null instead of being omitted.
				extProcessNode.setNodeConfigJson(
						JSON.toJSONString(attr, SerializerFeature.WriteMapNullValue));
			}
			serviceTasks.add(serviceTask);
			extProcessNodes.add(extProcessNode);
		}
		return serviceTasks;
	}

	/**
	 * 脚本任务
	 */
	public static List<ScriptTask> buildScriptTasks(List<ChildNode> list, List<ExtActProcessNode> extProcessNodes) {
		List<ScriptTask> scriptTasks = new ArrayList<>();

		for (ChildNode coItem : list) {
			ExtActProcessNode extProcessNode = new ExtActProcessNode();
			String id = coItem.getId();
			String name = coItem.getName();
			ChildAttr attr = coItem.getAttr();

			ScriptTask scriptTask = new ScriptTask();
			scriptTask.setId(id);
			scriptTask.setName(name);

			extProcessNode.setProcessNodeCode(id);
			extProcessNode.setProcessNodeName(name);
			// Same pattern as service tasks: script text and format are set only when attributes
			// exist.
			if (ObjectUtils.isNotEmpty(attr)) {
				scriptTask.setScript(attr.getScriptContent());
				scriptTask.setScriptFormat(attr.getScriptFormat());
				scriptTask.setDocumentation(attr.getDescription());

				extProcessNode.setNodeConfigJson(
						JSON.toJSONString(attr, SerializerFeature.WriteMapNullValue));
			}
			scriptTasks.add(scriptTask);
			extProcessNodes.add(extProcessNode);
		}
		return scriptTasks;
	}

	/**
	 * 服务任务
	 */
	public static List<ServiceTask> buildServiceTaskNodes(List<ChildNode> list, List<ExtActProcessNode> extProcessNodes) {
		// Maps nodes exactly as buildServiceTasks does, field for field, including the side
		// records.
		List<ServiceTask> serviceTasks = new ArrayList<>();

		for (ChildNode coItem : list) {
			ServiceTask serviceTask = new ServiceTask();
			ExtActProcessNode extProcessNode = new ExtActProcessNode();
			String id = coItem.getId();
			String name = coItem.getName();
			ChildAttr attr = coItem.getAttr();

			serviceTask.setId(id);
			serviceTask.setName(name);

			extProcessNode.setProcessNodeCode(id);
			extProcessNode.setProcessNodeName(name);
			if (ObjectUtils.isNotEmpty(attr)) {
				serviceTask.setResultVariableName(attr.getResultVariable());
				serviceTask.setImplementationType(attr.getExpressionType());
				serviceTask.setImplementation(attr.getExpressionValue());
				serviceTask.setDocumentation(attr.getDescription());

				extProcessNode.setNodeConfigJson(
						JSON.toJSONString(attr, SerializerFeature.WriteMapNullValue));
			}
			serviceTasks.add(serviceTask);
			extProcessNodes.add(extProcessNode);
		}
		return serviceTasks;
	}

	/**
	 * 调用子流程
	 */
	public static List<CallActivity> buildCallActivities(List<ChildNode> list) {
		List<CallActivity> callActivities = new ArrayList<>();

		for (ChildNode coItem : list) {
			ChildAttr attr = coItem.getAttr();
			// The approval mode is read from the node itself, not from its attributes.
			Integer approvalMode = coItem.getApprovalMode();
			// Either list may be null; toIOParameters then returns null and the parameters are
			// left unset below.
			List<IOParameter> inParameters = toIOParameters(coItem.getInVariableModels());
			List<IOParameter> outParameters = toIOParameters(coItem.getOutVariableModels());

			CallActivity callActivity = new CallActivity();
			callActivity.setId(coItem.getId());
			callActivity.setName(coItem.getName());

			if (ObjectUtils.isNotEmpty(attr)) {
				callActivity.setCalledElement(attr.getCalledElement());
				// 非默认审批方式时开启多实例
				if (!UserTaskConverter.defaultApprovalMode.equals(approvalMode)) {
					MultiInstanceLoopCharacteristics loopCharacteristics = new MultiInstanceLoopCharacteristics();
					loopCharacteristics.setLoopCardinality(attr.getLoopCardinality());
					loopCharacteristics.setElementVariable(attr.getElementVariable());
					loopCharacteristics.setCompletionCondition(attr.getCompletionCondition());
					loopCharacteristics.setSequential(attr.getIsSequential());
					loopCharacteristics.setInputDataItem(attr.getCollection());
					callActivity.setLoopCharacteristics(loopCharacteristics);
				}
			}
			// isNotEmpty rejects both null and empty lists, so an empty conversion result leaves
			// the activity's parameters as they were.
			if (ObjectUtils.isNotEmpty(inParameters)) {
				callActivity.setInParameters(inParameters);
			}
			if (ObjectUtils.isNotEmpty(outParameters)) {
				callActivity.setOutParameters(outParameters);
			}
			callActivities.add(callActivity);
			// Listeners are attached after the activity is listed; this works because the list
			// holds the same object.
			addExecutionListeners(callActivity, coItem);
		}
		return callActivities;
	}

	/**
	 * The call parameters as this model's type (the flow entities hold the engine's own).
	 */
	private static List<IOParameter> toIOParameters(List<org.flowable.bpmn.model.IOParameter> parameters) {
		// Null in gives null out; an empty list gives an empty list.
		if (parameters == null) {
			return null;
		}
		List<IOParameter> result = new ArrayList<>();
		for (org.flowable.bpmn.model.IOParameter parameter : parameters) {
			IOParameter ioParameter = new IOParameter();
			// Only source, source expression and target are carried over to the Activiti type.
			ioParameter.setSource(parameter.getSource());
			ioParameter.setSourceExpression(parameter.getSourceExpression());
			ioParameter.setTarget(parameter.getTarget());
			result.add(ioParameter);
		}
		return result;
	}

	/**
	 * Replaces the activity's execution listeners only when the node has at least one. Each model
	 * becomes one listener through BpmnXmlBuilder, in list order.
	 */
	private static void addExecutionListeners(CallActivity callActivity, ChildNode coItem) {
		List<ListenerModel> listenerData = coItem.getListenerData();
		if (ObjectUtils.isNotEmpty(listenerData)) {
			List<ActivitiListener> listeners = new ArrayList<>();
			for (ListenerModel listenerData2 : listenerData) {
				ActivitiListener activitiListener = BpmnXmlBuilder.createActivitiListener(listenerData2);
				listeners.add(activitiListener);
			}
			callActivity.setExecutionListeners(listeners);
		}
	}
}
