/*
 * Builds an Activiti BPMN model from process-designer data and turns it into a BPMN XML string.
 * Static factory helpers create single elements such as tasks, flows, gateways, events and
 * listeners. buildProcessXml takes lists of elements the caller has already built, plus
 * process-level data. It configures the start event according to the start type, adds every
 * element to one Process, attaches execution and event listeners, runs auto layout and converts
 * the model to UTF-8 XML. Along the way it changes its arguments: it appends a start-node record
 * to the node list, may fill the form record, and sets the note on the process record.
 */
package org.jeecg.modules.extbpm.process.adapter;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.BpmnAutoLayout;
import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.CustomProperty;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.EventListener;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.IntermediateCatchEvent;
import org.activiti.bpmn.model.Message;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Signal;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.extbpm.process.adapter.types.StartEventType;
import org.jeecg.modules.extbpm.process.adapter.types.TimerEventType;
import org.jeecg.modules.extbpm.process.adapter.controller.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * Stateless utility: there are no fields and every method is static, so calls share nothing except
 * the objects passed in.
 */
public class BpmnXmlBuilder {

    /**
     * Copies the three values straight onto a new task with no checks, so the assignee may be a
     * literal user id or an expression string.
     */
    public static UserTask createUserTask(String taskId, String taskName, String assignee) {
        UserTask userTask = new UserTask();
        userTask.setName(taskName);
        userTask.setId(taskId);
        userTask.setAssignee(assignee);
        return userTask;
    }

    /**
     * Builds a parallel multi-instance task that has one instance per element of the collection
     * variable, with each instance's element stored under assigneeName. For example, collection
     * "users" and assigneeName "user" give the assignee "${user}", so each instance resolves to
     * its own element.
     */
    public static UserTask createMultiInstanceUserTask(String taskId, String taskName, String collection, String assigneeName) {
        UserTask userTask = new UserTask();
        userTask.setId(taskId);
        userTask.setName(taskName);
        //多实例的发起点
        //collection 指明当前审批任务执行人人数的集合的参数命名
        //assigneeName 指代每个审批人在执行节点的参数名
        MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristics();
        multiInstanceLoopCharacteristics.setInputDataItem(collection);
        multiInstanceLoopCharacteristics.setElementVariable(assigneeName);
        // The engine evaluates this condition as instances finish; it holds when the count of
        // active instances equals the total count of instances.
        multiInstanceLoopCharacteristics.setCompletionCondition("${nrOfActiveInstances == nrOfInstances}");
        // Parallel mode, so the engine creates all instances at once instead of one after another.
        multiInstanceLoopCharacteristics.setSequential(false);
        userTask.setAssignee("${" + assigneeName + "}");
        userTask.setLoopCharacteristics(multiInstanceLoopCharacteristics);
        return userTask;
    }

    /**
     * Sets only the source and target references; no id or name is given here.
     */
    public static SequenceFlow createSequenceFlow(String from, String to) {
        SequenceFlow flow = new SequenceFlow();
        flow.setSourceRef(from);
        flow.setTargetRef(to);
        return flow;
    }

    /**
     * The condition is attached only when it is non-empty, so null or "" leaves an unconditional
     * flow that still carries its name.
     */
    public static SequenceFlow createConditionalSequenceFlow(String from, String to, String flowName, String conditionExpression) {
        SequenceFlow flow = new SequenceFlow();
        flow.setSourceRef(from);
        flow.setTargetRef(to);
        flow.setName(flowName);
        if (StringUtils.isNotEmpty(conditionExpression)) {
            flow.setConditionExpression(conditionExpression);
        }
        return flow;
    }

    public static StartEvent createStartEvent(String id) {
        StartEvent startEvent = new StartEvent();
        startEvent.setId(id);
        return startEvent;
    }

    public static ExclusiveGateway createExclusiveGateway(String id, String name) {

        ExclusiveGateway exclusiveGateway = new ExclusiveGateway();
        exclusiveGateway.setId(id);
        exclusiveGateway.setName(name);
        return exclusiveGateway;
    }

    public static ParallelGateway createParallelGateway(String id, String name) {
        ParallelGateway parallelGateway = new ParallelGateway();
        parallelGateway.setId(id);
        parallelGateway.setName(name);
        return parallelGateway;
    }

    public static ServiceTask createServiceTask(String id, String name, List<CustomProperty> customPropertyList) {
        ServiceTask serviceTask = new ServiceTask();
        serviceTask.setId(id);
        serviceTask.setName(name);
        serviceTask.setCustomProperties(customPropertyList);
        return serviceTask;
    }

    /**
     * The id is fixed to "end". Any flow that finishes the process must target "end", and no other
     * element may reuse that id.
     */
    public static EndEvent createEndEvent() {
        EndEvent endEvent = new EndEvent();
        endEvent.setId("end");
        return endEvent;
    }

    /**
     * Maps a listener model to an execution or task listener. "javaClass" becomes the class
     * implementation type, and any other type is passed through unchanged. A null listener type
     * throws a NullPointerException from equals.
     */
    public static ActivitiListener createActivitiListener(ListenerModel l) {
        ActivitiListener activitiListener = new ActivitiListener();
        activitiListener.setEvent(l.getEventType());
        String implementationType = l.getListenerType();
        if (implementationType.equals("javaClass")) {
            implementationType = ImplementationType.IMPLEMENTATION_TYPE_CLASS;
        }
        activitiListener.setImplementationType(implementationType);
        activitiListener.setImplementation(l.getValue());
        activitiListener.setId(l.getId());

        return activitiListener;
    }

    /**
     * Assembles the whole process. The start event comes first: its branch is chosen by the start
     * type in the attribute data. The caller's element lists are then added, followed by
     * listeners, layout and XML conversion. processData.getAttr() must be non-null, because
     * getStartType is called on it without a check.
     */
    public static String buildProcessXml(List<ExtActProcessNode> extActProcessNodeList, MyExtActProcess actProcess, ExtActProcessForm actProcessForm, ProcessData processData, List<UserTask> userTasks, List<ServiceTask> serviceTasks, List<ExclusiveGateway> exclusiveGateways, List<ParallelGateway> parallelGateways, List<InclusiveGateway> inclusiveGateways,
                                         List<ScriptTask> scriptTasks, List<CallActivity> callActivities, List<SequenceFlow> sequenceFlows,
                                         List<IntermediateCatchEvent> intermediateCatchEvents, List<ServiceTask> tabServices) {

        ChildAttr chidAttr = processData.getAttr();
        BpmnModel bpmnModel = new BpmnModel();
        bpmnModel.setTargetNamespace("http://www.workflow.example");
        ExtensionAttribute nodeAttribute = new ExtensionAttribute();
        nodeAttribute.setName("designerJSON");
        nodeAttribute.setValue("http://www.workflow.example");

        //创建一个新的流程
        Process process = new Process();
        process.setId(actProcess.getProcessKey());
        process.setName(actProcess.getProcessName());
        //流程执行监听
        List<ActivitiListener> activitiListenerList = buildExecutionListeners(processData.getExecuteListeners());

        //创建开始事件
        StartEvent startEvent = createStartEvent(processData.getId());
        startEvent.setName(processData.getName());


        // Appends a record for the start event to the caller's node list so it is kept with the
        // other nodes. WriteMapNullValue keeps null attribute fields in the JSON.
        ExtActProcessNode startNote = new ExtActProcessNode();
        startNote.setProcessNodeCode(startEvent.getId());
        startNote.setProcessNodeName(processData.getName());
        if (ObjectUtils.isNotEmpty(chidAttr)) {
            startNote.setNodeConfigJson(JSON.toJSONString(chidAttr, SerializerFeature.WriteMapNullValue));
        }
        extActProcessNodeList.add(startNote);
        // Listeners of the start event itself, read from a different list than the process-level
        // ones above.
        List<ActivitiListener> startListener = buildExecutionListeners(processData.getListenerData());

        if (ObjectUtils.isNotEmpty(startListener)) {
            startEvent.setExecutionListeners(startListener);
        }
        // The initiator value names the variable in which the engine stores the starting user.
        if (StringUtils.isNotEmpty(processData.getInitiator())) {
            //以当前发起人start节点id为发起人字段
            startEvent.setInitiator(processData.getInitiator());
        }
        // "manual" reads the start kind from processData; any other value reads timer or form
        // settings from the attribute data and also fills the form record.
        String startType = chidAttr.getStartType();

        //流程执行监听
        ActivitiListener signalActivitiListener = getSignalProcessStartListener();

        if (StartEventType.manual.name().equals(startType)) {
            String processDataStartType = processData.getStartType();
            //定时开始
            if (StartEventType.timerEvent.name().equals(processDataStartType)) {
                String time = processData.getTimeCycle();
                String timeType = processData.getTimeType();
                String date = processData.getTimeDate();
                if (StringUtils.isNotEmpty(date)) {
                    // Drops everything from the last colon on; for example "08:30:00" becomes
                    // "08:30". A non-empty date without a colon gives index -1, and substring then
                    // throws StringIndexOutOfBoundsException.
                    int index = date.lastIndexOf(":");
                    date = date.substring(0, index);
                }
                //表达式,如 R3/PT8H
                TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
                // The id suffix is the first 7 hex characters of a random UUID; uniqueness is not
                // checked.
                timerEventDefinition.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
                // When timeType is empty, the timer definition is still added below, but with no
                // time value set.
                if (ObjectUtils.isNotEmpty(timeType)) {

                    // For timeCycle the chosen value goes into timeCycle. A time of "custom" picks
                    // the entered date instead of the preset. Time must be non-null for a cycle or
                    // duration, since equals is called on it.
                    if (TimerEventType.timeCycle.name().equals(timeType)) {
                        if (!time.equals("custom")) {
                            timerEventDefinition.setTimeCycle(time);
                        } else {
                            timerEventDefinition.setTimeCycle(date);
                        }
                    }
                    if (TimerEventType.timeDuration.name().equals(timeType)) {
                        //间隔时间
                        if (!time.equals("custom")) {
                            timerEventDefinition.setTimeDuration(time);
                        } else {
                            timerEventDefinition.setTimeDuration(date);
                        }
                    }

                    if (TimerEventType.timeDate.name().equals(timeType)) {
                        //固定日期 无论选固定还是自定义，都需要set值
                        timerEventDefinition.setTimeDate(date);
                    }
                }
                // Added whenever the start kind is timerEvent, whichever time field was filled.
                startEvent.addEventDefinition(timerEventDefinition);
            }

            //信号开始
            if (StartEventType.signal.name().equals(processDataStartType)) {
                String signalEventName = processData.getSignalEventName();
                // Registers a model-level signal with this name and points the start event at it.
                addSignalEventDefinition(signalEventName, startEvent, bpmnModel);
            }
            //消息开始
            if (StartEventType.message.name().equals(processDataStartType)) {
                String messageName = processData.getMessageEventName();
                // Same pattern as signals, using a model-level message definition.
                addMessageEventDefinition(messageName, startEvent, bpmnModel);
            }
        } else {
            String date = chidAttr.getBeginDate();

            //定时开始
            if (StartEventType.timerEvent.name().equals(startType) && StringUtils.isNotEmpty(date)) {
                int index = date.lastIndexOf(":");
                // Same trimming as in the manual branch; the begin date must contain a colon.
                date = date.substring(0, index);
                TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
                String time = chidAttr.getTimeCycle();
                String endTime = chidAttr.getEndDate();
                if (StringUtils.isNotEmpty(endTime)) {
                    // The end date is passed through as entered, without the trimming applied to
                    // the begin date.
                    timerEventDefinition.setEndDate(endTime);
                }
                if (StringUtils.isNotEmpty(time)) {
                    // With a cycle, the value becomes a repeating interval of one repetition from
                    // the begin time. For example, begin "T08:30" and cycle "PT8H" give
                    // "R1/T08:30/PT8H". Without a cycle, the trimmed begin date alone becomes the
                    // cycle value.
                    date = "R1/" + date + "/" + time;
                }
                timerEventDefinition.setTimeCycle(date);
                timerEventDefinition.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
                startEvent.addEventDefinition(timerEventDefinition);
                // Timer starts also get the signal start listener on the process.
                activitiListenerList.add(signalActivitiListener);
            }

            //表单事件
            if (StartEventType.tableEvent.name().equals(startType)) {
                String tableCode = chidAttr.getFormTableCode();
                String tableStartEvent = chidAttr.getStartEventType();
                // The signal name joins the table code and the trigger event; for example "order"
                // and "create" give "order_create".
                String signalEventName = tableCode + "_" + tableStartEvent;
                addSignalEventDefinition(signalEventName, startEvent, bpmnModel);
                activitiListenerList.add(signalActivitiListener);
            }

            //设置流程节点关联表单数据
            actProcessForm.setTriggerAction(chidAttr.getStartEventType());
            actProcessForm.setFormTableName(chidAttr.getFormTableCode());
            String titleField = chidAttr.getTitleField();
            if (StringUtils.isNotEmpty(titleField)) {
                // For example, form name "Leave" and title field "name" give the title expression
                // "Leave【${name}】".
                actProcessForm.setTitleExp(chidAttr.getFormTableName() + "【${" + titleField + "}】");
            }
            actProcessForm.setFormType(chidAttr.getFormType());
            actProcessForm.setFormDealStyle("default");
        }

        //创建结束事件
        EndEvent endEvent = createEndEvent();

        // 将节点加入到流程中
        process.addFlowElement(startEvent);
        process.addFlowElement(endEvent);

        StringBuilder note = new StringBuilder();
        //往process中添加元素
        for (UserTask userTask : userTasks) {
            process.addFlowElement(userTask);
            // Boundary events attached to a user task must also be added to the process as flow
            // elements, or they are not written out.
            List<BoundaryEvent> boundaryEventList = userTask.getBoundaryEvents();
            if (ObjectUtils.isNotEmpty(boundaryEventList)) {
                for (BoundaryEvent boundaryEvent : boundaryEventList) {
                    process.addFlowElement(boundaryEvent);
                }
            }
        }
        for (ServiceTask serviceTask : serviceTasks) {
            process.addFlowElement(serviceTask);
        }
        // Services from the separate tab list are added after the regular service tasks, in the
        // same way.
        for (ServiceTask serviceTask : tabServices) {
            process.addFlowElement(serviceTask);
        }
        for (ScriptTask scriptTask : scriptTasks) {
            process.addFlowElement(scriptTask);
        }
        for (ExclusiveGateway exclusiveGateway : exclusiveGateways) {
            process.addFlowElement(exclusiveGateway);
        }
        for (ParallelGateway parallelGateway : parallelGateways) {
            process.addFlowElement(parallelGateway);
        }
        for (CallActivity callActivity : callActivities) {
            process.addFlowElement(callActivity);
        }
        for (InclusiveGateway inclusiveGateway : inclusiveGateways) {
            process.addFlowElement(inclusiveGateway);
        }
        // Flows refer to elements by id, so their source and target ids must match elements added
        // above or the start and end ids.
        for (SequenceFlow sequenceFlow : sequenceFlows) {
            process.addFlowElement(sequenceFlow);
        }
        for (IntermediateCatchEvent intermediateCatchEvent : intermediateCatchEvents) {
            process.addFlowElement(intermediateCatchEvent);
        }


        // Process listeners are set only when there is at least one, whether it came from the
        // designer or is the signal start listener.
        if (ObjectUtils.isNotEmpty(activitiListenerList)) {
            process.setExecutionListeners(activitiListenerList);
        }
        //添加process到bpmnModel
        bpmnModel.addProcess(process);

        //增加事件监听类型
        addEventListeners(processData, process);

        // Auto layout generates diagram shapes and edges for the elements in the model, so it has
        // to run after every element has been added.
        new BpmnAutoLayout(bpmnModel).execute();
        BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
        // The converter produces bytes, which are decoded as UTF-8 to form the returned string.
        byte[] bpmnBytes = bpmnXMLConverter.convertToXML(bpmnModel);
        String bpmnXML = new String(bpmnBytes, StandardCharsets.UTF_8);

        //保存备注
        actProcess.setNote(note.toString());
        return bpmnXML;
    }

    /**
     * Null or empty input yields an empty mutable list. Each entry maps the same way as in
     * createActivitiListener, and a null listener type throws a NullPointerException.
     */
    private static List<ActivitiListener> buildExecutionListeners(List<ListenerModel> listListener) {
        List<ActivitiListener> activitiListenerList = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(listListener)) {
            for (ListenerModel l : listListener) {
                ActivitiListener activitiListener = new ActivitiListener();
                activitiListener.setId(l.getId());
                activitiListener.setImplementation(l.getValue());
                String implementationType = l.getListenerType();
                if (implementationType.equals("javaClass")) {
                    activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
                } else {
                    activitiListener.setImplementationType(implementationType);
                }
                activitiListener.setEvent(l.getEventType());
                activitiListenerList.add(activitiListener);
            }
        }
        return activitiListenerList;
    }

    //添加监听类型
    private static void addEventListeners(ProcessData processData, Process process) {
        // Nothing is set on the process when the designer supplies no event listeners.
        List<ListenerModel> listenerModelList = processData.getEventListeners();
        if (ObjectUtils.isNotEmpty(listenerModelList)) {
            List<EventListener> eventListeners = new ArrayList<>();
            for (ListenerModel l : listenerModelList) {
                EventListener activitiListener = new EventListener();
                activitiListener.setId(l.getId());
                activitiListener.setImplementation(l.getValue());
                String implementationType = l.getListenerType();
                // "javaClass" maps to the class implementation type; other types pass through
                // unchanged and must not be null.
                if (implementationType.equals("javaClass")) {
                    activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
                } else {
                    activitiListener.setImplementationType(implementationType);
                }
                String eventType = l.getEventType();
                // The event types are set only when non-empty; otherwise the listener is left
                // without an events value.
                if (StringUtils.isNotEmpty(eventType)) {
                    activitiListener.setEvents(eventType);
                }
                eventListeners.add(activitiListener);
            }
            process.setEventListeners(eventListeners);
        }
    }


    private static void addSignalEventDefinition(String signalEventName, StartEvent startEvent, BpmnModel bpmnModel) {
        // The signal id is "Signal_" plus 6 random hex characters. Every call creates a new
        // signal, even when one with the same name already exists.
        String signid = "Signal_" + IdUtil.simpleUUID().substring(0, 6);
        Signal signal = new Signal();
        signal.setName(signalEventName);
        signal.setId(signid);
        // The signal is registered on the model so that the definition's signalRef below resolves
        // to it.
        bpmnModel.addSignal(signal);

        SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
        signalEventDefinition.setId("SignalEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
        signalEventDefinition.setSignalRef(signid);
        startEvent.addEventDefinition(signalEventDefinition);
    }


    private static void addMessageEventDefinition(String messageEventName, StartEvent startEvent, BpmnModel bpmnModel) {
        // Holds the message id, "Message_" plus 6 random hex characters, which the definition's
        // messageRef below points to.
        String signid = "Message_" + IdUtil.simpleUUID().substring(0, 6);
        Message message = new Message();
        message.setName(messageEventName);
        message.setId(signid);
        //暂无其他属性
        bpmnModel.addMessage(message);

        MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
        messageEventDefinition.setId("MessageEventDefinition_" + IdUtil.simpleUUID().substring(0, 7));
        messageEventDefinition.setMessageRef(signid);
        startEvent.addEventDefinition(messageEventDefinition);
    }

    /**
     * Returns a new listener each call that runs the fixed listener class on the execution "start"
     * event.
     */
    private static ActivitiListener getSignalProcessStartListener() {
        ActivitiListener activitiListener = new ActivitiListener();
        activitiListener.setImplementation("org.jeecg.modules.extbpm.listener.execution.SignalProcessStartListener");
        activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
        activitiListener.setEvent("start");
        return activitiListener;
    }

}
