/*
 * Answers yes-or-no questions about one node of a Flowable BpmnModel, which is looked up by its
 * id: whether it is multi-instance, a countersign user task, a countersign whose collection comes
 * from the assignee variable, set to be assigned by the previous node, or a parallel gateway.
 * Every check starts from find or loop, so a null model or key gives false instead of throwing.
 * The class holds no state, so the checks can be called in any order.
 */
package org.jeecg.modules.bpm.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;

/**
 * 流程模型（BpmnModel）上的节点判断：会签（多实例）、选人会签、由上一节点指定办理人、并行网关
 */
public final class BpmProcessXmlUtil {

    private BpmProcessXmlUtil() {
    }

    private static FlowElement find(BpmnModel bpmnModel, String key) {
        // With a null model or key the model is never queried.
        return bpmnModel == null || key == null ? null : bpmnModel.getFlowElement(key);
    }

    private static MultiInstanceLoopCharacteristics loop(BpmnModel bpmnModel, String key) {
        FlowElement element = find(bpmnModel, key);
        // Only Activity nodes carry loop characteristics, so gateways and events give null here.
        return element instanceof Activity ? ((Activity) element).getLoopCharacteristics() : null;
    }

    /** 节点是否多实例 */
    public static boolean isMultiInstance(BpmnModel bpmnModel, String key) {
        return loop(bpmnModel, key) != null;
    }

    /** 节点是否会签节点（多实例的用户任务） */
    public static boolean isCountersignNode(BpmnModel bpmnModel, String key) {
        // Both tests must hold, so a multi-instance node that is not a user task gives false.
        return find(bpmnModel, key) instanceof UserTask && isMultiInstance(bpmnModel, key);
    }

    /** 会签节点的办理人集合是否取自提交时选的人（assigneeUserIdList） */
    public static boolean isCountersignNeedAssignUsers(BpmnModel bpmnModel, String key) {
        MultiInstanceLoopCharacteristics loop = loop(bpmnModel, key);
        if (loop == null || loop.getInputDataItem() == null) {
            return false;
        }
        // Whitespace is stripped so that spaces inside the collection expression do not defeat the
        // substring test below.
        String collection = loop.getInputDataItem().replaceAll("\\s+", "");
        // This is a contains test, so the call also matches inside a wrapper such as ${...}.
        return collection.contains("flowUtil.stringToList(" + ProcessConstants.ASSIGNEE_VARIABLE_KEY + ")");
    }

    /** 用户任务的扩展配置 taskExtendJson 是否要求由上一个节点指定办理人 */
    public static boolean isAssignedByPreviousNode(BpmnModel bpmnModel, String key) {
        FlowElement element = find(bpmnModel, key);
        if (!(element instanceof UserTask)) {
            return false;
        }
        Map<String, List<ExtensionElement>> extensions = element.getExtensionElements();
        List<ExtensionElement> configs = extensions == null ? null : extensions.get("taskExtendJson");
        if (configs == null || configs.isEmpty()) {
            return false;
        }
        // Only the first taskExtendJson element is read, from its un-namespaced value attribute.
        String value = configs.get(0).getAttributeValue(null, "value");
        // JSON is parsed only when the text holds "isAssignedByPreviousNode".
        if (value == null || !value.contains("isAssignedByPreviousNode")) {
            return false;
        }
        JSONObject json = JSONObject.parseObject(value);
        // Boolean.TRUE.equals turns a missing flag, which comes back as null, into false.
        return Boolean.TRUE.equals(json.getBoolean("isAssignedByPreviousNode"))
                || Boolean.TRUE.equals(json.getBoolean("isEmptyAssignedByPreviousNode"));
    }

    /** 节点是否并行网关 */
    public static boolean isParallelGateway(BpmnModel bpmnModel, String key) {
        // Only an exact ParallelGateway passes; exclusive and inclusive gateways give false.
        return find(bpmnModel, key) instanceof ParallelGateway;
    }
}
