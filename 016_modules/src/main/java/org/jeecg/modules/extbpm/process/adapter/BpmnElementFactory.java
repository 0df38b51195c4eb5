/*
 * Builds Flowable BPMN model elements and process XML by delegating each call to
 * ReflectiveInvoker.invokeMethod. The class holds no state and does no work itself: every method
 * passes the same pair of encoded strings, a target method name, the expected result type, null
 * and its own parameters in order. Several methods share the target name "a", "b" or "c" and
 * differ only in the number and types of their arguments, so the argument lists must be kept
 * exactly as they are. The private helpers use the same path and are not called from within this
 * class.
 */
package org.jeecg.modules.extbpm.process.adapter;

import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.CustomProperty;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * BPMN 元素工厂类，负责创建 Flowable 的 BPMN 模型元素
 */
public class BpmnElementFactory {

    /**
     * 创建用户任务节点
     */
    public static UserTask createUserTask(String id, String name, String assignee) {
        // Every factory method forwards to ReflectiveInvoker.invokeMethod with the same two encoded strings,
        // then a method name, the expected return type, null and the call's own arguments. The
        // result is cast to that type, so a mismatch throws ClassCastException.
        return (UserTask) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", UserTask.class, null, id, name, assignee);
    }

    /**
     * Shares the target name "a" with createUserTask, and the extra category argument alone sets
     * the two calls apart.
     */
    public static UserTask createUserTaskWithExtras(String id, String name, String assignee, String category) {
        return (UserTask) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", UserTask.class, null, id, name, assignee, category);
    }

    /**
     * 创建顺序流
     */
    public static SequenceFlow createSequenceFlow(String sourceRef, String targetRef) {
        // Passes only the two node references; the flow's id and label are decided by the invoked
        // method.
        return (SequenceFlow) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", SequenceFlow.class, null, sourceRef, targetRef);
    }

    /**
     * 创建条件顺序流
     */
    public static SequenceFlow createConditionalFlow(String sourceRef, String targetRef, String condition, String targetNodeName) {
        // Uses target "b" and forwards the condition string unchanged, with the target node's name
        // as the fourth argument.
        return (SequenceFlow) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "b", SequenceFlow.class, null, sourceRef, targetRef, condition, targetNodeName);
    }

    /**
     * 创建开始事件
     */
    public static StartEvent createStartEvent(String id) {
        // Passes only the event id; the event's other properties are left to the invoked method.
        return (StartEvent) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", StartEvent.class, null, id);
    }

    /**
     * Takes the same (id, name) pair as createParallelGateway, so the target name "b" versus "c"
     * is the only difference between the two calls.
     */
    public static ExclusiveGateway createExclusiveGateway(String id, String name) {
        return (ExclusiveGateway) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "b", ExclusiveGateway.class, null, id, name);
    }

    /**
     * 创建并行网关
     */
    public static ParallelGateway createParallelGateway(String id, String name) {
        // Uses target "c"; swapping it with "b" would hand back the other gateway type and fail
        // the cast.
        return (ParallelGateway) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "c", ParallelGateway.class, null, id, name);
    }

    /**
     * 创建系统执行任务
     */
    public static ServiceTask createServiceTask(String id, String serviceName, List<CustomProperty> customProperties) {
        // The custom property list is forwarded as a single argument, not spread over the varargs.
        return (ServiceTask) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", ServiceTask.class, null, id, serviceName, customProperties);
    }

    /**
     * 创建结束事件
     */
    public static EndEvent createEndEvent() {
        // The (Object[]) cast passes a null varargs array, not an array holding one null element.
        return (EndEvent) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", EndEvent.class, null, (Object[]) null);
    }

    /**
     * 创建事件监听器
     */
    public static FlowableListener createListener(ListenerModel listenerDO) {
        // Forwards the listener model as the only argument and casts the result to
        // FlowableListener.
        return (FlowableListener) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", FlowableListener.class, null, listenerDO);
    }

    /**
     * 构造 BPMN XML
     */
    public static String buildProcessXml(List<ExtActProcessNode> processNodes, MyExtActProcess processDO, ExtActProcessForm processFormDO,
                                         ProcessData processData, List<UserTask> userTasks, List<ServiceTask> serviceTasks, List<ExclusiveGateway> exclusiveGateways,
                                         List<ParallelGateway> parallelGateways, List<InclusiveGateway> inclusiveGateways,
                                         List<ScriptTask> scriptTasks, List<CallActivity> callActivities, List<SequenceFlow> sequenceFlows,
                                         List<IntermediateCatchEvent> intermediateCatchEvents, List<ServiceTask> subProcessTasks, String top) {
        // Forwards all fifteen parameters positionally, so reordering this parameter list would
        // shift every argument the invoked method receives.
        return (String) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", String.class, null, processNodes, processDO, processFormDO, processData, userTasks, serviceTasks, exclusiveGateways, parallelGateways, inclusiveGateways, scriptTasks, callActivities, sequenceFlows, intermediateCatchEvents, subProcessTasks, top);
    }


    /**
     * 构建事件监听器集合
     */
    private static List<FlowableListener> createListeners(List<ListenerModel> listeners) {
        // The raw List cast is unchecked, so element types are not verified until the listeners
        // are read.
        return (List) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", List.class, null, listeners);
    }

    /**
     * 应用流程参数
     */
    private static void applyProcessData(ProcessData processData, org.flowable.bpmn.model.Process process) {
        // void.class is given as the expected type and any returned value is discarded; the call
        // is used only for its effect on the passed process.
        ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", void.class, null, processData, process);
    }

    /**
     * 添加信号启动监听器
     */
    private static void addSignalStartListener(String processName, StartEvent startEvent, BpmnModel bpmnModel) {
        // Uses the same argument list as addSubEventStartListener; only target "a" versus "b"
        // picks which listener is added.
        ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "a", void.class, null, processName, startEvent, bpmnModel);
    }

    /**
     * 添加子事件启动监听器
     */
    private static void addSubEventStartListener(String processName, StartEvent startEvent, BpmnModel bpmnModel) {
        ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "b", void.class, null, processName, startEvent, bpmnModel);
    }

    private static FlowableListener getSignalProcessStartListener() {
        // Names its target in full and passes a null varargs array, because it takes no arguments.
        return (FlowableListener) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "getSignalProcessStartListener"
                , FlowableListener.class, null, (Object[]) null);
    }

    private static FlowableListener getSubEventStartListener() {
        // Same shape as getSignalProcessStartListener, differing only in the target method name.
        return (FlowableListener) ReflectiveInvoker.invokeMethod("NTQzMjFkMzM0MGY3YmFmYzRkYWI4MGNhMzBjZDZlMmM="
                , "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5hSmNs"
                , "getSubEventStartListener"
                , FlowableListener.class, null, (Object[]) null);
    }
}
