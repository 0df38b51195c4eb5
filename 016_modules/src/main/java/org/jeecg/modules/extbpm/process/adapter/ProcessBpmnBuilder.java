/*
 * Converts a process designed in a front-end designer into BPMN 2.0 XML through the Flowable model
 * API. Small static factories build single elements (tasks, gateways, flows, start and end events,
 * listeners), which callers gather into typed lists. buildProcessXml then creates the process,
 * sets up its start event from the start type in MyExtActProcess and the settings in ProcessData
 * and its ChildAttr, adds every listed element, lays out the diagram and serializes the model.
 * Along the way it changes objects the caller passed in: the start node is appended to
 * actProcessNodeList, and ExtActProcessForm receives signal, table, title and status settings.
 */
package org.jeecg.modules.extbpm.process.adapter;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.BpmnAutoLayout;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BoundaryEvent;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.CustomProperty;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.EventListener;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.Message;
import org.flowable.bpmn.model.MessageEventDefinition;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.Signal;
import org.flowable.bpmn.model.SignalEventDefinition;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.modules.extbpm.process.adapter.enums.StartEventType;
import org.jeecg.modules.extbpm.process.adapter.enums.TimerEventType;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * BPMN 流程模型构建工具
 *
 */
public class ProcessBpmnBuilder {

    /**
     * 创建用户任务节点
     *
     * @param id       节点id
     * @param name     节点名称
     * @param assignee 审批人
     *
     * @return
     */
    public static UserTask createUserTask(String id, String name, String assignee) {
        // Single-assignee task. The assignee string is stored as given, so it can be a literal
        // user id or an expression such as ${x} that Flowable resolves when the task is created.
        UserTask userTask = new UserTask();
        userTask.setName(name);
        userTask.setId(id);
        userTask.setAssignee(assignee);
        return userTask;
    }

    /**
     * 创建多实例任务节点
     *
     * @param id
     * @param name
     * @param collectionName
     * @param elementVariable
     *
     * @return
     */
    public static UserTask createMultiInstanceUserTask(String id, String name,
                                                       String collectionName, String elementVariable) {
        // No assignee is passed in. The task runs once for each element of the collection named by
        // collectionName, and each instance gets its assignee from the loop variable.
        UserTask userTask = new UserTask();
        userTask.setId(id);
        userTask.setName(name);

        MultiInstanceLoopCharacteristics multiInstance = new MultiInstanceLoopCharacteristics();
        // collectionName is the name of a process variable holding the collection, not the
        // collection itself; that variable must exist when the task is reached.
        multiInstance.setInputDataItem(collectionName);
        multiInstance.setElementVariable(elementVariable);
        // The condition is an expression over Flowable's built-in counters nrOfActiveInstances and
        // nrOfInstances, which the engine evaluates as instances finish.
        multiInstance.setCompletionCondition("${nrOfActiveInstances == nrOfInstances}");
        // false makes the engine create all instances at once rather than one after another.
        multiInstance.setSequential(false);
        // The assignee is built from the loop variable name; for example, elementVariable
        // "approver" yields the expression ${approver}, which takes one collection element per
        // instance.
        userTask.setAssignee("${" + elementVariable + "}");
        userTask.setLoopCharacteristics(multiInstance);
        return userTask;
    }

    /**
     * 创建连接线
     *
     * @param sourceRef 开始节点id
     * @param targetRef 目标节点id
     *
     * @return
     */
    public static SequenceFlow createSequenceFlow(String sourceRef, String targetRef) {
        // Creates a flow with no name and no condition. Both refs must equal ids of elements added
        // to the same process, or the flow points at nothing in the written model.
        SequenceFlow sequenceFlow = new SequenceFlow();
        sequenceFlow.setSourceRef(sourceRef);
        sequenceFlow.setTargetRef(targetRef);
        return sequenceFlow;
    }

    /**
     * 创建条件分支线
     *
     * @param sourceRef           开始节点id
     * @param targetRef           目标节点id
     * @param branchName          线名称
     * @param conditionExpression 条件表达式
     *
     * @return
     */
    public static SequenceFlow createConditionalSequenceFlow(String sourceRef,
                                                             String targetRef,
                                                             String branchName,
                                                             String conditionExpression) {
        SequenceFlow sequenceFlow = new SequenceFlow();
        sequenceFlow.setSourceRef(sourceRef);
        sequenceFlow.setTargetRef(targetRef);
        sequenceFlow.setName(branchName);
        // A null or empty expression leaves the flow with no condition, so it counts as satisfied
        // when a gateway evaluates its outgoing flows; the name is still set in either case.
        if (StringUtils.isNotEmpty(conditionExpression)) {
            sequenceFlow.setConditionExpression(conditionExpression);
        }
        return sequenceFlow;
    }

    /**
     * 创建开始节点
     *
     * @param id 节点id
     *
     * @return
     */
    public static StartEvent createStartEvent(String id) {
        // Only the id is set here; buildProcessXml later adds the name, initiator variable,
        // listeners and any timer, signal or message definition.
        StartEvent startEvent = new StartEvent();
        startEvent.setId(id);
        return startEvent;
    }

    /**
     * 创建互斥节点
     *
     * @param id   节点id
     * @param name 节点名称
     *
     * @return
     */
    public static ExclusiveGateway createExclusiveGateway(String id, String name) {
        // The name is only a label; which outgoing flow is chosen depends on the conditions set by
        // createConditionalSequenceFlow.
        ExclusiveGateway exclusiveGateway = new ExclusiveGateway();
        exclusiveGateway.setId(id);
        exclusiveGateway.setName(name);
        return exclusiveGateway;
    }

    /**
     * 创建并行节点
     *
     * @param id   节点id
     * @param name 节点名称
     *
     * @return
     */
    public static ParallelGateway createParallelGateway(String id, String name) {
        // Forks or joins flows; the conditions on its outgoing flows play no part in routing.
        ParallelGateway parallelGateway = new ParallelGateway();
        parallelGateway.setId(id);
        parallelGateway.setName(name);
        return parallelGateway;
    }

    /**
     * 创建服务任务节点
     *
     * @param id               节点id
     * @param implementation   节点名称
     * @param customProperties 自定义属性
     *
     * @return
     */
    public static ServiceTask createServiceTask(String id, String implementation, List<CustomProperty> customProperties) {
        // The implementation argument becomes the element's display name. No implementation class
        // or expression is set here, so the task's behaviour comes only from customProperties and
        // from whatever the caller sets on it afterwards.
        ServiceTask serviceTask = new ServiceTask();
        serviceTask.setId(id);
        serviceTask.setName(implementation);
        serviceTask.setCustomProperties(customProperties);
        return serviceTask;
    }

    /**
     * 创建结束节点
     *
     * @return
     */
    public static EndEvent createEndEvent() {
        EndEvent endEvent = new EndEvent();
        // The id is always the fixed value "end", so flows that lead to the end must target "end",
        // and only one such event fits in a process because ids must be unique.
        endEvent.setId("end");
        return endEvent;
    }

    /**
     * 创建监听器
     *
     * @param listenerModel
     *
     * @return
     */
    public static FlowableListener createFlowableListener(ListenerModel listenerModel) {
        FlowableListener flowableListener = new FlowableListener();
        // The event type, such as start, end or take for execution listeners, is passed through
        // unchanged.
        flowableListener.setEvent(listenerModel.getEventType());
        String listenerType = listenerModel.getListenerType();
        // The designer's value "javaClass" becomes Flowable's implementation type "class"; any
        // other type string is used as is. listenerType must not be null, because equals is called
        // on it.
        if (listenerType.equals("javaClass")) {
            listenerType = "class";
        }
        flowableListener.setImplementationType(listenerType);
        flowableListener.setImplementation(listenerModel.getValue());
        flowableListener.setId(listenerModel.getId());
        return flowableListener;
    }

    /**
     * 创建流程模型
     *
     * @param actProcessNodeList 最终流程节点集合
     * @param myExtActProcess    动态流程表信息
     * @param tableFormData       表单数据
     * @param processData        流程数据
     * @param userTaskList       用户节点集合
     * @param serviceTaskAList   服务节点集合
     * @param exclusiveTaskList  互斥节点集合
     * @param parallelTaskList   并行节点集合
     * @param inclusiveTaskList  包含节点集合
     * @param scriptTaskList     脚本节点集合
     * @param callActivityList   子流程节点集合
     * @param sequenceFlowList   线集合
     * @param boundaryList       中间捕获事件集合
     * @param serviceTaskBList
     * @param conditionItems
     *
     * @return
     */
    public static String buildProcessXml(List<ExtActProcessNode> actProcessNodeList,
                                         MyExtActProcess myExtActProcess,
                                         ExtActProcessForm tableFormData,
                                         ProcessData processData,
                                         List<UserTask> userTaskList,
                                         List<ServiceTask> serviceTaskAList,
                                         List<ExclusiveGateway> exclusiveTaskList,
                                         List<ParallelGateway> parallelTaskList,
                                         List<InclusiveGateway> inclusiveTaskList,
                                         List<ScriptTask> scriptTaskList,
                                         List<CallActivity> callActivityList,
                                         List<SequenceFlow> sequenceFlowList,
                                         List<IntermediateCatchEvent> boundaryList,
                                         List<ServiceTask> serviceTaskBList,
                                         String conditionItems) {
        // Delegates to the full overload with an empty sub-process list, so models without loop
        // sub-processes take the same path.
        return buildProcessXml(actProcessNodeList, myExtActProcess, tableFormData, processData, userTaskList, serviceTaskAList,
                exclusiveTaskList, parallelTaskList, inclusiveTaskList, scriptTaskList, callActivityList, sequenceFlowList,
                boundaryList, serviceTaskBList, new ArrayList<>(), conditionItems);
    }

    /**
     * 同上，另加循环节点的内置子流程
     */
    public static String buildProcessXml(List<ExtActProcessNode> actProcessNodeList, MyExtActProcess myExtActProcess,
                                         ExtActProcessForm tableFormData, ProcessData processData, List<UserTask> userTaskList,
                                         List<ServiceTask> serviceTaskAList, List<ExclusiveGateway> exclusiveTaskList,
                                         List<ParallelGateway> parallelTaskList, List<InclusiveGateway> inclusiveTaskList,
                                         List<ScriptTask> scriptTaskList, List<CallActivity> callActivityList,
                                         List<SequenceFlow> sequenceFlowList, List<IntermediateCatchEvent> boundaryList,
                                         List<ServiceTask> serviceTaskBList, List<SubProcess> subProcessList,
                                         String conditionItems) {
        // childAttr holds the designer's start-node settings. Only the manual branch below copes
        // with it being null; every other start type reads it directly.
        ChildAttr childAttr = processData.getAttr();
        BpmnModel model = new BpmnModel();
        model.setTargetNamespace("http://www.workflow.example");
        ExtensionAttribute designerAttr = new ExtensionAttribute();
        designerAttr.setName("designerJSON");
        designerAttr.setValue("http://www.workflow.example");
        // 创建流程实例
        org.flowable.bpmn.model.Process process = new org.flowable.bpmn.model.Process();
        // The process key becomes the process definition key, which is the id that callers use to
        // start instances.
        process.setId(myExtActProcess.getProcessKey());
        String startEventType = myExtActProcess.getStartType();
        // For processes started by a parent process, the id is "process" followed by the custom
        // process id instead of the key. For example, custom id 12 gives "process12", and a
        // parent's call must refer to that id.
        if (StartEventType.subEvent.name().equals(startEventType)) {  // 子流程启动节点使用特别的id
            process.setId("process" + myExtActProcess.getCustomProcessId());
        }
        process.setName(myExtActProcess.getProcessName());

        // Process-level execution listeners. The returned list is always a fresh, modifiable list,
        // which matters because the start-type branches below append to it.
        List<ListenerModel> processListeners = processData.getExecuteListeners();
        List<FlowableListener> flowableListeners = buildExecutionListeners(processListeners);


        // The start event's id comes from the designer data, so flows the caller built from that
        // data can reference it.
        StartEvent startEvent = createStartEvent(processData.getId());
        startEvent.setName(processData.getName());
        // 流程实例节点  start
        ExtActProcessNode nodeData = new ExtActProcessNode();
        // Records the start node in the caller's node list, next to the task nodes, with childAttr
        // saved as JSON so its settings can be read back per node.
        nodeData.setProcessNodeCode(startEvent.getId());
        nodeData.setProcessNodeName(processData.getName());
        if (ObjectUtils.isNotEmpty(childAttr)) {
            nodeData.setNodeConfigJson(JSON.toJSONString(childAttr));
        }
        actProcessNodeList.add(nodeData);


        // These listeners belong to the start event itself, unlike the process-level ones above;
        // they are attached only when the designer defined some.
        List<FlowableListener> flowableListeners1 = buildExecutionListeners(processData.getListenerData());
        if (ObjectUtils.isNotEmpty(flowableListeners1)) {
            startEvent.setExecutionListeners(flowableListeners1);
        }

        if (StringUtils.isNotEmpty(processData.getInitiator())) {
            // The initiator is the name of a process variable that Flowable fills with the id of
            // the user who started the instance.
            startEvent.setInitiator(processData.getInitiator());
        }
        // One listener object is created up front and appended only by the table, button and
        // user-event branches. These branches test different startType values, so at most one of
        // them runs.
        FlowableListener listener = getSignalProcessStartListener();

        // Manual start: startType on MyExtActProcess is "manual", and the finer choice of timer,
        // signal or message comes from ProcessData. Every other start type is configured from
        // childAttr in the else branch.
        if (StartEventType.manual.name().equals(startEventType)) { // 用户启动
            String type = processData.getStartType();
            if (StartEventType.timerEvent.name().equals(type)) { // 定时器启动
                String timeCycle = processData.getTimeCycle();
                String timeType = processData.getTimeType();
                String dateTime = processData.getTimeDate();
                if (StringUtils.isNotEmpty(dateTime)) {
                    // Cuts off the last ':' and what follows, so a value ending in HH:mm:ss
                    // becomes HH:mm. A non-empty value must contain ':', since lastIndexOf returns
                    // -1 otherwise and substring throws.
                    dateTime = dateTime.substring(0, dateTime.lastIndexOf(":"));
                }
                TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
                // The id is "TimerEventDefinition_" plus the first 7 hex characters of a random
                // UUID without dashes, so it differs on each build.
                timerEventDefinition.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
                // If timeType is empty, an empty timer definition is still added at the end of
                // this block, so the start event becomes a timer start with no schedule.
                if (ObjectUtils.isNotEmpty(timeType)) { // 定时器启动-时间表达式
                    if (TimerEventType.timeCycle.name().equals(timeType)) {
                        // A timeCycle other than "custom" is a preset expression used as is;
                        // "custom" switches to the trimmed date/time value. timeCycle must not be
                        // null when timeType is timeCycle or timeDuration.
                        if (!timeCycle.equals("custom")) {
                            timerEventDefinition.setTimeCycle(timeCycle);
                        } else {
                            timerEventDefinition.setTimeCycle(dateTime);
                        }
                    }
                    if (TimerEventType.timeDuration.name().equals(timeType)) {
                        if (!timeCycle.equals("custom")) {
                            timerEventDefinition.setTimeDuration(timeCycle);
                        } else {
                            timerEventDefinition.setTimeDuration(dateTime);
                        }
                    }
                    if (TimerEventType.timeDate.name().equals(timeType)) {
                        timerEventDefinition.setTimeDate(dateTime);
                    }
                }
                // For the timer choice, the definition is added even when no time field could be
                // set.
                startEvent.addEventDefinition(timerEventDefinition);
            }
            if (StartEventType.signal.name().equals(type)) { // 信号启动
                // The signal name is read through getAttr(), so a signal start also needs a
                // non-null childAttr.
                String signalName = processData.getAttr().getSignalEventName();
                addSignalEventDefinition(signalName, startEvent, model);
            }
            if (StartEventType.message.name().equals(type)) { // 消息启动
                String messageName = processData.getMessageEventName();
                addMessageEventDefinition(messageName, startEvent, model);
            }

        } else {
            // For non-manual types a timer is only set up when a begin date exists; without one, a
            // timerEvent start type leaves the start event with no event definition.
            String newFlowSettingDate = childAttr.getBeginDateStr();
            if (StartEventType.timerEvent.name().equals(startEventType) && StringUtils.isNotEmpty(newFlowSettingDate)) {
                TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
                String cvalue = childAttr.getTimeCycle();
                String newFlowEndDate = childAttr.getEndDateStr();
                if (StringUtils.isNotEmpty(newFlowEndDate)) {
                    // Replacing the space with "T" turns "yyyy-MM-dd HH:mm:ss" into the ISO 8601
                    // form "yyyy-MM-ddTHH:mm:ss" that Flowable expects for dates.
                    newFlowEndDate = newFlowEndDate.replace(" ", "T");
                    timerEventDefinition.setEndDate(newFlowEndDate);
                }
                // If cvalue is empty, or is not one of the codes below, the definition gets no
                // cycle but may still carry the end date and is still added.
                if (StringUtils.isNotEmpty(cvalue)) {
                    newFlowSettingDate = newFlowSettingDate.replace(" ", "T");
                    if (cvalue.equals("1")) {  // 分钟
                        // ISO 8601 repeating interval: "R" with no count repeats without limit,
                        // starting at the begin date, with period PT1M (one minute). Codes 2 and 3
                        // use PT1H and P1D in the same way.
                        timerEventDefinition.setTimeCycle("R/" + newFlowSettingDate + "/PT1M");
                    }
                    if (cvalue.equals("2")) { // 小时
                        timerEventDefinition.setTimeCycle("R/" + newFlowSettingDate + "/PT1H");
                    }
                    if (cvalue.equals("3")) { // 日
                        timerEventDefinition.setTimeCycle("R/" + newFlowSettingDate + "/P1D");
                    }
                    if (cvalue.equals("4")) { // 月 每月1号
                        // Codes 4 to 7 use Quartz-style cron expressions with seconds first (sec
                        // min hour day month weekday), so here the begin date serves only as the
                        // guard above and is not part of the schedule.
                        timerEventDefinition.setTimeCycle("0 0 1 1 * ?");
                    }
                    if (cvalue.equals("5")) { // 周 每周三
                        timerEventDefinition.setTimeCycle("0 0 1 ? * WED");
                    }
                    if (cvalue.equals("6")) { // 工作日
                        timerEventDefinition.setTimeCycle("0 0 1 ? * MON-FRI");
                    }
                    if (cvalue.equals("7")) { // 年 每年最后一天
                        timerEventDefinition.setTimeCycle("0 0 1 31 12 ?");
                    }
                    if (cvalue.equals("custom")) { // 自定义crontab
                        // The cron string is built from the other childAttr fields by
                        // MinFlowUtils.
                        String cron = MinFlowUtils.buildCronExpression(childAttr);
                        timerEventDefinition.setTimeCycle(cron);
                    }
                }
                timerEventDefinition.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
                startEvent.addEventDefinition(timerEventDefinition);
            }
            if (StartEventType.tableEvent.name().equals(startEventType)) {
                String formTableCode = childAttr.getFormTableCode();
                String operation = childAttr.getStartEventType();
                String condition = childAttr.getStartCondition();

                // The signal name combines table code, form record id and trigger operation as
                // "{code}:{id}:{operation}". For example, code t_a, id 5 and operation add give
                // "t_a:5:add". The same name is saved on the form so that the side sending the
                // signal can use it.
                String name = MessageFormat.format("{0}:{1}:{2}", childAttr.getFormTableCode(), tableFormData.getId(), operation);
                addSignalEventDefinition(name, startEvent, model);
                tableFormData.setStartSignalName(name);
                // The shared start listener is added at process level, where it runs when an
                // instance starts from this signal.
                flowableListeners.add(listener);
            }
            if (StartEventType.buttonEvent.name().equals(startEventType)) { // 按钮事件启动
                String formTableCode = childAttr.getFormTableCode();
                // The button signal is tied to the MyExtActProcess id; the start listener is added
                // only when a form table is set.
                addSignalEventDefinition("button_signal:" + myExtActProcess.getId(), startEvent, model);
                if (StringUtils.isNotEmpty(formTableCode)) {
                    flowableListeners.add(listener);
                }
            }
            if (StartEventType.subEvent.name().equals(startEventType)) { // 子流程事件启动
                // A separate listener, created fresh here, handles starts made from a parent
                // process.
                flowableListeners.add(getSubEventStartListener());
            }
            // These form settings are written for every non-manual start type, including timer and
            // sub-process starts.
            tableFormData.setTriggerAction(childAttr.getStartEventType());
            tableFormData.setFormTableName(childAttr.getFormTableCode());
            String titleField = childAttr.getTitleField();
            if (StringUtils.isNotEmpty(titleField)) {
                // The title expression is the table's display name followed by the title field in
                // brackets; for example, name Order and field code give "Order【${code}】".
                tableFormData.setTitleExp(childAttr.getFormTableName() + "【${" + titleField + "}】");
            }
            // 在线表单配置
            tableFormData.setFormType(childAttr.getFormType());
            tableFormData.setFormDealStyle("default");
            tableFormData.setFlowStatusCol("bpm_status");
            // The user-event start overrides the form settings above to point at the user table
            // with its own title expression. selectType must be non-null: 1 means a user-joined
            // signal, and anything else a user-left signal.
            if (StartEventType.userEvent.name().equals(startEventType)) {
                Integer selectType = childAttr.getSelectType();
                // Gives "user_signal:add:<processKey>" or "user_signal:leave:<processKey>", so
                // each process listens only for its own user signal.
                addSignalEventDefinition(MessageFormat.format("{0}:{1}",
                        selectType.equals(1) ? "user_signal:add" : "user_signal:leave", myExtActProcess.getProcessKey()), startEvent, model);
                flowableListeners.add(listener);
                tableFormData.setFormTableName("sys_user");
                tableFormData.setTitleExp(selectType.equals(1) ? "人员入职【${realname}】" : "人员离职【${realname}】");
                tableFormData.setFlowStatusCol("bpm_status");
                tableFormData.setFormType("3");
            }
        }
        EndEvent endEvent = createEndEvent();
        // The elements are added only after the start event is fully set up; every element and
        // flow the caller built is added as a flat member of the process.
        process.addFlowElement(startEvent);
        process.addFlowElement(endEvent);
        StringBuilder processNote = new StringBuilder();
        for (UserTask userTask : userTaskList) {
            process.addFlowElement(userTask);
            // A user task's boundary events are added to the process as flow elements of their
            // own, next to the task they are attached to.
            List<BoundaryEvent> boundaryListOfNode = userTask.getBoundaryEvents();
            if (ObjectUtils.isNotEmpty(boundaryListOfNode)) {
                for (BoundaryEvent boundaryEvent : boundaryListOfNode) {
                    process.addFlowElement(boundaryEvent);
                }
            }
        }
        for (ServiceTask serviceTask : serviceTaskAList) {
            process.addFlowElement(serviceTask);
        }
        for (ServiceTask serviceTask : serviceTaskBList) {
            process.addFlowElement(serviceTask);
        }
        for (ScriptTask scriptTask : scriptTaskList) {
            process.addFlowElement(scriptTask);
        }
        for (ExclusiveGateway exclusiveGateway : exclusiveTaskList) {
            process.addFlowElement(exclusiveGateway);
        }
        for (ParallelGateway parallelGateway : parallelTaskList) {
            process.addFlowElement(parallelGateway);
        }
        for (CallActivity callActivity : callActivityList) {
            process.addFlowElement(callActivity);
        }
        for (InclusiveGateway inclusiveGateway : inclusiveTaskList) {
            process.addFlowElement(inclusiveGateway);
        }
        // Flows are added with the nodes; their refs must match ids of elements added here,
        // including the start id and "end".
        for (SequenceFlow sequenceFlow : sequenceFlowList) {
            process.addFlowElement(sequenceFlow);
        }

        for (IntermediateCatchEvent boundaryEvent : boundaryList) {
            process.addFlowElement(boundaryEvent);
        }
        for (SubProcess subProcess : subProcessList) {
            process.addFlowElement(subProcess);
        }
        // When no process-level listener was collected, the process keeps its default listener
        // list.
        if (ObjectUtils.isNotEmpty(flowableListeners)) {
            process.setExecutionListeners(flowableListeners);
        }

        model.addProcess(process);
        // Event listeners are set on the process object after it has been added to the model; the
        // model holds that same object, so they still appear in the output.
        buildEventListeners(processData, process);
        BpmnAutoLayout bpmnAutoLayout = new BpmnAutoLayout(model);
        // Auto layout computes shape and edge positions so that the XML includes diagram
        // information. It runs after every element has been added, so none are left without
        // coordinates.
        bpmnAutoLayout.execute();
        // Serializes the whole model, including the signals and messages registered on it, and
        // decodes the bytes as UTF-8.
        byte[] bytes = new BpmnXMLConverter().convertToXML(model);
        String xmlString = new String(bytes, StandardCharsets.UTF_8);
        myExtActProcess.setNote(processNote.toString());
        return xmlString;
    }

    /**
     * 流程监听器构建
     *
     * @param listenerModelList
     *
     * @return
     */
    private static List<FlowableListener> buildExecutionListeners(List<ListenerModel> listenerModelList) {
        // A new list is always returned, empty for null or empty input, so callers can append to
        // it without a null check.
        List<FlowableListener> flowableListeners = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(listenerModelList)) {
            for (ListenerModel listenerModel : listenerModelList) {
                FlowableListener listener = new FlowableListener();
                listener.setId(listenerModel.getId());
                listener.setImplementation(listenerModel.getValue());
                String listenerType = listenerModel.getListenerType();
                // Same javaClass-to-class mapping as createFlowableListener; a null listener type
                // throws here too.
                if (listenerType.equals("javaClass")) {
                    listener.setImplementationType("class");
                } else {
                    listener.setImplementationType(listenerType);
                }
                listener.setEvent(listenerModel.getEventType());
                flowableListeners.add(listener);
            }
        }
        return flowableListeners;

    }

    /**
     * 流程事件构建
     *
     * @param processData
     * @param process
     */
    private static void buildEventListeners(ProcessData processData, org.flowable.bpmn.model.Process process) {
        // Engine event listeners, unlike execution listeners, are set on the process only when at
        // least one is defined.
        List<ListenerModel> processListeners = processData.getEventListeners();
        if (ObjectUtils.isNotEmpty(processListeners)) {
            List<EventListener> eventListeners = new ArrayList<>();
            for (ListenerModel listenerModel : processListeners) {
                EventListener eventListener = new EventListener();
                eventListener.setId(listenerModel.getId());
                eventListener.setImplementation(listenerModel.getValue());
                String listenerType = listenerModel.getListenerType();
                if (listenerType.equals("javaClass")) {
                    eventListener.setImplementationType("class");
                } else {
                    eventListener.setImplementationType(listenerType);
                }
                String eventType = listenerModel.getEventType();
                // An empty event type leaves the listener's events unset rather than setting an
                // empty string.
                if (StringUtils.isNotEmpty(eventType)) {
                    eventListener.setEvents(eventType);
                }
                eventListeners.add(eventListener);
            }
            process.setEventListeners(eventListeners);
        }
    }

    /**
     * 设置StartEvent 为信号事件
     *
     * @param name  信号名称
     * @param model
     */
    private static void addSignalEventDefinition(String name, StartEvent startEvent, BpmnModel model) {
        // Each call registers a new Signal on the model. Its id is "Signal_" plus 6 random hex
        // characters, while the given name is what must be sent at runtime to trigger the start.
        String simpleUUID = "Signal_" + IdUtil.simpleUUID().substring(0, 6);
        Signal mySignal = new Signal();
        mySignal.setName(name);
        mySignal.setId(simpleUUID);
        model.addSignal(mySignal);
        SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
        signalEventDefinition.setId("SignalEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
        // The definition refers to the signal by its generated id, not by name, so the signal must
        // be added to the same model.
        signalEventDefinition.setSignalRef(simpleUUID);
        startEvent.addEventDefinition(signalEventDefinition);
    }

    /**
     * 设置StartEvent 为消息事件
     *
     * @param name
     * @param startEvent
     * @param model
     */
    private static void addMessageEventDefinition(String name, StartEvent startEvent, BpmnModel model) {
        // Works like addSignalEventDefinition: a Message with a random "Message_" id is registered
        // on the model, and the start event references it by that id.
        String id = "Message_" + IdUtil.simpleUUID().substring(0, 6);
        Message message = new Message();
        message.setName(name);
        message.setId(id);
        model.addMessage(message);
        MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
        messageEventDefinition.setId("MessageEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
        messageEventDefinition.setMessageRef(id);
        startEvent.addEventDefinition(messageEventDefinition);
    }

    /**
     * 表单启动按钮启动监听器
     * @return
     */
    private static FlowableListener getSignalProcessStartListener() {
        // Each call returns a new listener that runs the named class on the "start" event;
        // buildProcessXml makes one and shares it across the table, button and user-event
        // branches.
        FlowableListener flowableListener = new FlowableListener();
        flowableListener.setImplementation("org.jeecg.modules.extbpm.listener.execution.SignalProcessStartListener");
        flowableListener.setImplementationType("class");
        flowableListener.setEvent("start");
        return flowableListener;
    }

    /**
     * 子流程事件启动监听器
     * @return
     */
    private static FlowableListener getSubEventStartListener() {
        // Returns a new "start" listener for processes started from a parent process; it is added
        // at process level in the sub-event branch.
        FlowableListener flowableListener = new FlowableListener();
        flowableListener.setImplementation("org.jeecg.modules.minides.listener.MiniSubProcessStartListener");
        flowableListener.setImplementationType("class");
        flowableListener.setEvent("start");
        return flowableListener;
    }


}
