/*
 * Turns process child nodes, together with the stored node records, into Flowable service, script
 * and call-activity elements for a BPMN model. None of the methods does the work itself. Each
 * forwards its arguments to ReflectiveInvoker.invokeMethod with the same two fixed strings, a
 * one-letter member name, the expected return type and null as the fifth argument, then returns
 * the cast result.
 */
package org.jeecg.modules.extbpm.process.adapter.convert;

import java.util.List;

import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.bpmn.model.ServiceTask;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 系统节点转化
 * 包含 CallActivity、ServiceTask、ScriptTask
 */
public class NodeTaskBuilder {

    public static List<ServiceTask> buildServiceTasks(List<ChildNode> childNodes, List<ExtActProcessNode> extActProcessNodes) {
        // The cast is unchecked: through generic erasure, a list holding other element types
        // passes here and fails only when an element is read as ServiceTask.
        return (List<ServiceTask>) ReflectiveInvoker.invokeMethod("NDdiYjAxZDNkZDA4YWYxYjc3YzdhMTg1MGY2YTUzN2Y=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmNKY2w=", "a", List.class, null, childNodes, extActProcessNodes);
    }

    public static List<ScriptTask> buildScriptTasks(List<ChildNode> childNodes, List<ExtActProcessNode> extActProcessNodes) {
        return (List<ScriptTask>) ReflectiveInvoker.invokeMethod("NDdiYjAxZDNkZDA4YWYxYjc3YzdhMTg1MGY2YTUzN2Y=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmNKY2w=", "b", List.class, null, childNodes, extActProcessNodes);
    }

    public static List<ServiceTask> buildDelegateTasks(List<ChildNode> childNodes, List<ExtActProcessNode> extActProcessNodes) {
        // Passes the same fixed strings and return type as buildServiceTasks; only the member name
        // differs.
        return (List<ServiceTask>) ReflectiveInvoker.invokeMethod("NDdiYjAxZDNkZDA4YWYxYjc3YzdhMTg1MGY2YTUzN2Y=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmNKY2w=", "c", List.class, null, childNodes, extActProcessNodes);
    }

    public static List<CallActivity> buildCallActivities(List<ChildNode> childNodes, List<ExtActProcessNode> extActProcessNodes) {
        return (List<CallActivity>) ReflectiveInvoker.invokeMethod("NDdiYjAxZDNkZDA4YWYxYjc3YzdhMTg1MGY2YTUzN2Y=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmNKY2w=", "d", List.class, null, childNodes, extActProcessNodes);
    }

    private static void configureCallActivity(CallActivity callActivity, ChildNode childNode) {
        // Shares the member name "a" with buildServiceTasks; the two calls differ only in the
        // declared return type, void here, and in the argument values passed.
        ReflectiveInvoker.invokeMethod("NDdiYjAxZDNkZDA4YWYxYjc3YzdhMTg1MGY2YTUzN2Y=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmNKY2w=", "a", void.class, null, callActivity, childNode);
    }
}
