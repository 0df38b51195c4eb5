/*
 * Merges several candidate values into one named output per configured group. processNode walks
 * varGroups, and for each group scans vars in order, reading either another node's context value
 * or a literal customValue. It keeps the first value that isEmptyValue accepts for the group's
 * type. That value is written under this node's id with the group name as key; when no candidate
 * qualifies, the key is removed instead.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.stereotype.Component;

/**
 * 变量合并节点
 *
 * 功能: 将多个输出字段赋值给同一个输出变量，按照 vars 内的优先级返回值。
 * - 配置 varGroups: 每组 { name, type, vars: [{节点字段} | {自定义值}] }
 * - vars 顺序即优先级：1-n，先取优先级高的变量，若为空再取次优先级
 * - type 匹配空值规则: string→null或空字符串, number/boolean→null, object/数组→类型不匹配或为空, 其他→null
 */
@Slf4j
@Component("varMerge")
public class VarMergeComponent extends AbstractFlowNode {

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void processNode(NodeComponent bindCmp) {
        JeecgFlowContext contextBean = getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = getNodeConfig(bindCmp);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        // Rejects null or empty options before conversion.
        if (oConvertUtils.isObjectEmpty(flowNodeConfig.getOptions())) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "节点配置错误");
        }
        // The JSON round-trip gives a fastjson JSONObject whatever the options' concrete type.
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));

        // A missing or empty varGroups array is a configuration error.
        JSONArray groups = options.getJSONArray("varGroups");
        if (groups == null || groups.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "请配置至少一个变量分组");
        }

        // 遍历每个变量分组，按优先级取第一个非空值
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            String groupName = group.getString("name");
            String type = group.getString("type");
            JSONArray vars = group.getJSONArray("vars");
            // Groups without a name or without vars are skipped silently and leave the context
            // untouched.
            if (oConvertUtils.isEmpty(groupName) || vars == null || vars.isEmpty()) {
                continue;
            }

            Object chosen = null;
            for (int j = 0; j < vars.size(); j++) {
                JSONObject item = vars.getJSONObject(j);
                String nodeId = item.getString("nodeId");
                String field = item.getString("field");
                Object value;
                // A context reference needs both nodeId and field; if either is blank, the item's
                // customValue is used.
                if (oConvertUtils.isNotEmpty(nodeId) && oConvertUtils.isNotEmpty(field)) {
                    value = contextBean.getContextData(nodeId, field);
                } else {
                    // 自定义值直接取 customValue
                    value = item.get("customValue");
                }
                // The first acceptable value wins, so earlier vars take priority over later ones.
                if (!isEmptyValue(type, value)) {
                    chosen = value;
                    break;
                }
            }
            // A value that passes isEmptyValue is never null for any type, so null here means no
            // candidate qualified.
            if (chosen != null) {
                contextBean.setContextData(flowNodeConfig.getNodeId(), groupName, chosen);
            } else {
                // Removes the group key rather than storing null.
                contextBean.removeContextData(flowNodeConfig.getNodeId(), groupName);
            }
        }
    }

    /**
     * 判断值是否为空 按照变量类型: string为null或者空字符串，number/boolean为null，object/数组为类型不匹配或空集合，其他为null
     */
    private boolean isEmptyValue(String type, Object value) {
        // For "string", "" counts as empty but " " does not, and a non-String value is accepted
        // when it is not null.
        if(Objects.equals(type, "string")){
            return value == null || "".equals(value);
        }else if (Objects.equals(type, "number")) {
            // For "number", 0 is a valid value; only null is empty.
            return value == null;
        }else if (Objects.equals(type, "boolean")) {
            return value == null;
        }else if (Objects.equals(type, "object")) {
            // Anything that is not a Map, for example a String or a List, counts as empty; a
            // fastjson JSONObject is a Map.
            if (!(value instanceof Map)) {
                return true;
            }
            return ((Map) value).isEmpty();
        }else if (type != null && type.endsWith("[]")) {
            if (!(value instanceof List)) {
                return true;
            }
            return ((List) value).isEmpty();
        }else{
            // Unknown or null types treat only null as empty.
            return value == null;
        }
    }
}
