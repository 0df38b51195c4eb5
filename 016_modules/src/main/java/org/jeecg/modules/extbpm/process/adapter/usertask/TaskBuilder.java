/*
 * Turns designer nodes for engine-executed steps into Flowable service tasks, script tasks and
 * call activities. For each node it also appends an ExtActProcessNode to a caller-supplied list.
 * Every create method copies the id and name to both objects, fills engine properties from the
 * node's attributes when present, and stores those attributes as JSON on the process node. Call
 * activities also get multi-instance settings, input and output variable mappings, and execution
 * listeners built through ProcessBpmnBuilder. Process nodes are appended in the same order as the
 * returned tasks, so the caller must pass a mutable list and can pair entries by index.
 */
package org.jeecg.modules.extbpm.process.adapter.usertask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.IOParameter;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.bpmn.model.ServiceTask;
import org.jeecg.modules.extbpm.process.adapter.ProcessBpmnBuilder;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 系统执行的节点建模：服务任务、脚本任务、调用子流程
 */
public class TaskBuilder {

    /**
     * 服务任务 serviceTask
     *
     * @param nodes         List<ChildNode>
     * @param processNodes  List<ExtActProcessNode>
     * @return List<ServiceTask>
     */
    public static List<ServiceTask> createServiceTasks(List<ChildNode> nodes, List<ExtActProcessNode> processNodes){
        // The returned tasks and the entries added to processNodes line up one-to-one, in input
        // order.
        List<ServiceTask> tasks = new ArrayList<>();
        for (ChildNode childNode : nodes) {
            ExtActProcessNode node = new ExtActProcessNode();
            ChildAttr attr = childNode.getAttr();
            String id = childNode.getId();
            String name = childNode.getName();
            ServiceTask serviceTask = new ServiceTask();
            serviceTask.setId(id);
            serviceTask.setName(name);
            node.setProcessNodeCode(id);
            node.setProcessNodeName(name);
            //判断是否有扩展属性，如果有则填充
            if(ObjectUtils.isNotEmpty(attr)){
                serviceTask.setResultVariableName(attr.getResultVariable());
                // The implementation type and the implementation value come straight from the
                // attributes' expressionType and expressionValue; no validation is done here.
                serviceTask.setImplementationType(attr.getExpressionType());
                serviceTask.setImplementation(attr.getExpressionValue());
                serviceTask.setDocumentation(attr.getDescription());
                //存放扩展属性，组件所使用的属性
                node.setNodeConfigJson(JSON.toJSONString(attr));
            }
            tasks.add(serviceTask);
            processNodes.add(node);
        }
        return tasks;
    }

    /**
     * 脚本任务 scriptTask
     *
     * @param nodes         List<ChildNode>
     * @param processNodes  List<ExtActProcessNode>
     * @return List<ScriptTask>
     */
    public static List<ScriptTask> createScriptTasks(List<ChildNode> nodes, List<ExtActProcessNode> processNodes){
        List<ScriptTask> tasks = new ArrayList<>();
        for (ChildNode childNode : nodes) {
            ExtActProcessNode node = new ExtActProcessNode();
            String id = childNode.getId();
            String name = childNode.getName();
            ChildAttr attr = childNode.getAttr();
            ScriptTask scriptTask = new ScriptTask();
            scriptTask.setId(id);
            scriptTask.setName(name);
            node.setProcessNodeCode(id);
            node.setProcessNodeName(name);
            //判断是否有扩展属性，如果有则填充
            if(ObjectUtils.isNotEmpty(attr)){
                scriptTask.setScript(attr.getScriptContent());
                scriptTask.setScriptFormat(attr.getScriptFormat());
                scriptTask.setDocumentation(attr.getDescription());
                //存放扩展属性，组件所使用的属性
                node.setNodeConfigJson(JSON.toJSONString(attr));
            }
            tasks.add(scriptTask);
            processNodes.add(node);
        }
        return tasks;
    }

    /**
     * 服务任务，可扩展服务
     *
     * @param nodes         List<ChildNode>
     * @param processNodes  List<ExtActProcessNode>
     * @return List<ServiceTask>
     */
    public static List<ServiceTask> createDelegateServiceTasks(List<ChildNode> nodes, List<ExtActProcessNode> processNodes){
        // Builds service tasks the same way createServiceTasks does, setting the same fields from
        // the same attributes.
        List<ServiceTask> tasks = new ArrayList<>();
        for (ChildNode childNode : nodes) {
            ServiceTask serviceTask = new ServiceTask();
            ExtActProcessNode node = new ExtActProcessNode();
            String id = childNode.getId();
            String name = childNode.getName();
            ChildAttr attr = childNode.getAttr();
            serviceTask.setId(id);
            serviceTask.setName(name);
            node.setProcessNodeCode(id);
            node.setProcessNodeName(name);
            //判断是否有扩展属性，如果有则填充
            if(ObjectUtils.isNotEmpty(attr)){
                serviceTask.setResultVariableName(attr.getResultVariable());
                serviceTask.setImplementationType(attr.getExpressionType());
                serviceTask.setImplementation(attr.getExpressionValue());
                serviceTask.setDocumentation(attr.getDescription());
                //存放扩展属性，组件所使用的属性
                node.setNodeConfigJson(JSON.toJSONString(attr));
            }
            tasks.add(serviceTask);
            processNodes.add(node);
        }
        return tasks;
    }

    /**
     * 调用子流程
     *
     * @param nodes         List<ChildNode>
     * @param processNodes  List<ExtActProcessNode>
     * @return List<CallActivity>
     */
    public static List<CallActivity> createCallActivities(List<ChildNode> nodes, List<ExtActProcessNode> processNodes){
        List<CallActivity> callActivities = new ArrayList<>();
        for (ChildNode childNode : nodes) {
            ExtActProcessNode node = new ExtActProcessNode();
            String id = childNode.getId();
            String name = childNode.getName();
            ChildAttr attr = childNode.getAttr();
            Integer approvalMode = childNode.getApprovalMode();
            // The attributes are read here and again for variableList outside the emptiness check,
            // so each call-activity node must carry attributes.
            Boolean isMulti = attr.getIsMulti();
            List<IOParameter> inVariableModels = childNode.getInVariableModels();
            List<IOParameter> outVariableModels = childNode.getOutVariableModels();
            CallActivity callActivity = new CallActivity();
            callActivity.setId(id);
            callActivity.setName(name);
            node.setProcessNodeCode(id);
            node.setProcessNodeName(name);
            //判断是否有扩展属性，如果有则填充
            if(ObjectUtils.isNotEmpty(attr)){
                callActivity.setCalledElement(attr.getCalledElement());
                // The approval mode is compared with the Integer constant on UserTaskBuilder; a
                // null mode counts as not single and so gets multi-instance settings.
                if (!UserTaskBuilder.SINGLE_APPROVAL_MODE.equals(approvalMode)){
                    //非单一审批模式，需要多实例 multiInstance
                    MultiInstanceLoopCharacteristics mi = new MultiInstanceLoopCharacteristics();
                    mi.setLoopCardinality(attr.getLoopCardinality());
                    mi.setElementVariable(attr.getElementVariable());
                    mi.setCompletionCondition(attr.getCompletionCondition());
                    mi.setSequential(attr.getIsSequential());
                    mi.setInputDataItem(attr.getCollection());
                    callActivity.setLoopCharacteristics(mi);
                }
                //动态多实例的扩展属性（表单组件勾选执行人多选）
                if (ObjectUtils.isNotEmpty(isMulti) && isMulti) {
                    MultiInstanceLoopCharacteristics mi = new MultiInstanceLoopCharacteristics();
                    //用于构造表单控件动态多实例主键ID集合
                    String formTableSourceTaskId = attr.getFormTableSourceTaskId();
                    // For example, formTableSourceTaskId "task1" gives "task1_assigneeDataIdList",
                    // and the input item becomes
                    // "${flowUtil.stringToList(task1_assigneeDataIdList)}"; MessageFormat renders
                    // a null id as "null".
                    String dataIdListVariable = MessageFormat.format("{0}_assigneeDataIdList",formTableSourceTaskId);
                    mi.setInputDataItem("${flowUtil.stringToList("+dataIdListVariable+")}");
                    // Each instance sees its current collection element under the variable
                    // handleDataId.
                    mi.setElementVariable("handleDataId");
                    mi.setSequential(attr.getIsSequential());
                    callActivity.setLoopCharacteristics(mi);
                }
                //存放扩展属性，组件所使用的属性
                node.setNodeConfigJson(JSON.toJSONString(attr));
            }
            //额外的传入变量
            JSONArray variableList = attr.getVariableList();
            if (ObjectUtils.isNotEmpty(variableList)){
                for (Object variableObj : variableList) {
                    // Each entry must be a JSONObject, or the cast throws ClassCastException; its
                    // "field" value names the variable.
                    JSONObject variable = (JSONObject) variableObj;
                    String variableName = variable.getString("field");
                    //由多实例本地变量映射到子流程变量
                    IOParameter ioParameter = new IOParameter();
                    // For example, field "amount" maps the source MI_LOCAL_amount to the target
                    // amount in the sub-process.
                    ioParameter.setSource("MI_LOCAL_"+variableName);
                    ioParameter.setTarget(variableName);
                    // The mapping is added to the list returned by getInVariableModels, so that
                    // list must be non-null whenever variableList has entries.
                    inVariableModels.add(ioParameter);
                }
            }
            //变量传递
            if (ObjectUtils.isNotEmpty(inVariableModels)){
                callActivity.setInParameters(inVariableModels);
            }
            if (ObjectUtils.isNotEmpty(outVariableModels)){
                callActivity.setOutParameters(outVariableModels);
            }

            callActivities.add(callActivity);
            // 添加监听
            attachExecutionListeners(callActivity, childNode);
            // 流程节点模型
            processNodes.add(node);
        }
        return callActivities;
    }

    /**
     * 挂参调用子流程执行监听器
     *
     * @param callActivity  调用子流程任务实例
     * @param childNode     流程节点
     */
    private static void attachExecutionListeners(CallActivity callActivity, ChildNode childNode){
        List<ListenerModel> listenerData = childNode.getListenerData();
        // Without listener data, the activity's execution listeners are left untouched; otherwise
        // they are replaced by the new list, one listener per model, in order.
        if (ObjectUtils.isNotEmpty(listenerData)){
            List<FlowableListener> executionListeners = new ArrayList<>();
            for (ListenerModel listenerModel : listenerData) {
                executionListeners.add(ProcessBpmnBuilder.createFlowableListener(listenerModel));
            }
            callActivity.setExecutionListeners(executionListeners);
        }
    }
}
