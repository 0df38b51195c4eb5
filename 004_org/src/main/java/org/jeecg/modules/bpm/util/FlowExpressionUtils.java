/*
 * Every helper here, the private expandUrl included, hands its work to
 * ReflectiveInvoker.invokeMethod, passing the Class of its return type, and casts whatever comes
 * back to that type. The class holds no state, so calls may come in any order and from any thread
 * that can call ReflectiveInvoker. A result of the wrong type surfaces as ClassCastException at
 * the cast, except that the two boolean helpers first map null to false.
 */
package org.jeecg.modules.bpm.util;

import java.util.Map;
import java.util.Set;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.modules.bpm.process.ReflectiveInvoker;

public class FlowExpressionUtils {
    public static String resolveFormUrl(Map<String, Object> variables, String formUrl, String dataId) {
        return (String) ReflectiveInvoker.invokeMethod("",
            "", "", String.class, null,
            new Object[]{},
            "");
    }

    private static String expandUrl(String url) {
        return (String) ReflectiveInvoker.invokeMethod("",
            "", "", String.class, null, new Object[]{},
            "");
    }

    public static String evalExpression(Map<String, Object> variables, String exp) {
        return (String) ReflectiveInvoker.invokeMethod("",
            "", "", String.class, null, new Object[]{},
            "");
    }

    public static Set<String> extractVariableNames(String exp) {
        // The raw Set cast is unchecked, so the element type is not verified until elements are
        // read.
        return (Set) ReflectiveInvoker.invokeMethod("",
            "", "", Set.class, null, new Object[]{},
            "");
    }

    public static String formatDuration(long time) {
        return (String) ReflectiveInvoker.invokeMethod("",
            "", "", String.class, null, new Object[]{},
            "");
    }

    public static FlowElement getStartFlowElement(String processDefinitionId) {
        // A non-FlowElement result fails here with ClassCastException.
        return (FlowElement) ReflectiveInvoker.invokeMethod("",
            "", "", FlowElement.class, null,
            new Object[]{},
            "");
    }

    public static boolean evalTaskCondition(DelegateTask delegateTask) {
        Object value = ReflectiveInvoker.invokeMethod("",
            "", "", boolean.class, null, new Object[]{},
            "");
        // A null result means false. Any non-null value that is not a Boolean throws
        // ClassCastException on unboxing.
        return null == value ? false : (boolean) value;
    }

    public static String cutAfter(String str, String substring) {
        return (String) ReflectiveInvoker.invokeMethod("",
            "", "", String.class, null, new Object[]{},
            "");
    }

    public static boolean isFormKeyEnabled(String formKey) {
        Object value = ReflectiveInvoker.invokeMethod("",
            "", "", boolean.class, null, new Object[]{},
            "");
        // The null handling matches evalTaskCondition, so callers never see a null result.
        return null == value ? false : (boolean) value;
    }
}
