/*
 * Converts lists of ChildNode into Flowable task elements: service, script, delegate and
 * call-activity tasks. Every call is handed to ReflectiveInvoker.invokeMethod. The arguments are
 * the same two fixed strings, a one-letter method name, an expected return class and null,
 * followed by the method's own parameters. Each public method casts the returned object to its
 * declared typed list. The class holds no state, so the calls may come in any order.
 */
package org.jeecg.modules.extbpm.process.adapter.bootstrap;

import java.util.List;

import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.bpmn.model.ServiceTask;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

public class TaskNodeConverter {

    /**
     * The cast is unchecked, so element types are not verified here. A list holding other types
     * fails only later, with a ClassCastException where an element is read.
     */
    @SuppressWarnings("unchecked")
    public static List<ServiceTask> buildServiceTasks(List<ChildNode> serviceTaskNodes, List<ExtActProcessNode> processNodes) {
        return (List<ServiceTask>) ReflectiveInvoker.invokeMethod("OWFkNmE1NmZmNjk5NjgxZjQ3Y2M3ODFiMjVjNGNmNzE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmRKY2w=", "a", List.class, null, serviceTaskNodes, processNodes);
    }

    @SuppressWarnings("unchecked")
    public static List<ScriptTask> buildScriptTasks(List<ChildNode> scriptTaskNodes, List<ExtActProcessNode> processNodes) {
        return (List<ScriptTask>) ReflectiveInvoker.invokeMethod("OWFkNmE1NmZmNjk5NjgxZjQ3Y2M3ODFiMjVjNGNmNzE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmRKY2w=", "b", List.class, null, scriptTaskNodes, processNodes);
    }

    /**
     * Delegate tasks come back as ServiceTask, the same element type as buildServiceTasks. Only
     * the method name passed differs: "c" instead of "a".
     */
    @SuppressWarnings("unchecked")
    public static List<ServiceTask> buildDelegateTasks(List<ChildNode> delegateTaskNodes, List<ExtActProcessNode> processNodes) {
        return (List<ServiceTask>) ReflectiveInvoker.invokeMethod("OWFkNmE1NmZmNjk5NjgxZjQ3Y2M3ODFiMjVjNGNmNzE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmRKY2w=", "c", List.class, null, delegateTaskNodes, processNodes);
    }

    @SuppressWarnings("unchecked")
    public static List<CallActivity> buildCallActivities(List<ChildNode> callActivityNodes, List<ExtActProcessNode> processNodes) {
        return (List<CallActivity>) ReflectiveInvoker.invokeMethod("OWFkNmE1NmZmNjk5NjgxZjQ3Y2M3ODFiMjVjNGNmNzE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmRKY2w=", "d", List.class, null, callActivityNodes, processNodes);
    }

    /**
     * Uses the method name "a" like buildServiceTasks, but passes void.class, a CallActivity and a
     * single ChildNode, and returns nothing.
     */
    private static void bindCallActivity(CallActivity callActivity, ChildNode node) {
        ReflectiveInvoker.invokeMethod("OWFkNmE1NmZmNjk5NjgxZjQ3Y2M3ODFiMjVjNGNmNzE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmRKY2w=", "a", void.class, null, callActivity, node);
    }
}
