/*
 * Turns the flow's configured output parameters into its final result and ends the flow. Each
 * output parameter is read from the flow context and stored in a name-to-value map. The output
 * type resolved from the node options then decides the result. For text, {{key}} placeholders in
 * the options' outputContent are filled from the map. For card, the same fill runs on a template
 * taken preferably from cardConfig and is wrapped with the serialized cardConfig. Any other type
 * stores the map itself. The slot is then marked as ended.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.service.impl.EndOutputResolver;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.stereotype.Component;

/**
 * 结束节点
 */
@Slf4j
@Component("end")
public class EndNode extends AbstractFlowNode {

    /**
     * 正则表达式，用于匹配 {{}} 中的内容
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{(.*?)}}");

    /**
     * Entry point invoked by LiteFlow; the end flag is set after the result has been shaped,
     * whichever output type applies.
     */
    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent slot) {
        JeecgFlowContext context = this.getContext(slot);
        FlowNodeConfig nodeConfig = super.getNodeConfig(slot);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", nodeConfig.getNodeType(), nodeConfig.getText(), nodeConfig.getNodeId());
        List<FlowNodeConfig.NodeParam> outputParams = nodeConfig.getOutputParams();
        Map<String, Object> outputMap = new HashMap<>();

        // Each parameter points at another node's field; if two parameters share a name, the later
        // one overwrites the earlier entry.
        for (FlowNodeConfig.NodeParam outputParam : outputParams) {
            Object contextData = context.getContextData(outputParam.getNodeId(), outputParam.getField());
            outputMap.put(outputParam.getName(), contextData);
        }
        // 解析输出类型
        String outputType = EndOutputResolver.resolveOutputType(nodeConfig.getOptions());
        // Round-tripping through a JSON string yields a JSONObject whatever type the options were
        // stored as; empty options give null.
        JSONObject options = oConvertUtils.isObjectNotEmpty(nodeConfig.getOptions()) ? JSONObject.parseObject(JSONObject.toJSONString(nodeConfig.getOptions())) : null;
        if ("text".equals(outputType)) {
            // 文本输出：替换 {{}} 占位符
            String outputContent = options.getString("outputContent");
            // With empty outputContent no result is set, though the flow is still ended below.
            if (oConvertUtils.isNotEmpty(outputContent)) {
                Matcher matcher = PLACEHOLDER_PATTERN.matcher(outputContent);
                StringBuffer replacedContent = new StringBuffer();
                // The non-greedy group stops at the first closing braces, so "Hi {{name}}, {{x}}"
                // with map {name: Ann} gives "Hi Ann, ".
                while (matcher.find()) {
                    String key = matcher.group(1); // 提取{{key}}的key
                    // Keys are matched exactly, so "{{ name }}" looks up " name " with the spaces
                    // and usually resolves to an empty string.
                    Object value = oConvertUtils.isObjectNotEmpty(outputMap) ? outputMap.get(key) : null;
                    // 构建替换值，如果outputMap不存在或key不存在，则替换为空字符串
                    String replacement = (value != null) ? value.toString() : "";
                    // 替换匹配到的内容
                    matcher.appendReplacement(replacedContent, Matcher.quoteReplacement(replacement));
                }
                // Copies the text after the last placeholder; without it any trailing literal text
                // would be dropped.
                matcher.appendTail(replacedContent);
                context.setResult(replacedContent.toString());
            }
        } else if ("card".equals(outputType)) {
            // 卡片输出
            renderCard(context, options, outputMap);
        } else {
            // 其他类型：直接返回输出参数映射
            context.setResult(outputMap);
        }
        slot.setIsEnd(true);
    }

    /**
     * Sets a result only when a template exists and the options contain cardConfig; otherwise the
     * context result is left untouched.
     */
    private void renderCard(JeecgFlowContext context, JSONObject options, Map<String, Object> outputMap) {
        String outputContent = getOutputContent(options);
        if (oConvertUtils.isNotEmpty(outputContent) && options.containsKey("cardConfig")) {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(outputContent);
            StringBuilder replacedContent = new StringBuilder();
            while (matcher.find()) {
                String matchKey = matcher.group(1);
                Object matchValue = oConvertUtils.isObjectNotEmpty(outputMap) ? outputMap.get(matchKey) : null;
                String replacement = (matchValue != null) ? matchValue.toString() : "";
                // quoteReplacement keeps "$" and "\" in values literal instead of being read as
                // group references.
                matcher.appendReplacement(replacedContent, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(replacedContent);
            // 返回结构，Json格式: { "content": "xxx","::cardConfig::" : "JSON格式cardConfig"}
            Map<String, Object> resultMap = new HashMap<>();
            JSONObject cardConfig = options.getJSONObject("cardConfig");
            resultMap.put("content", replacedContent.toString());
            // cardConfig is stored as a string inside the JSON, e.g. {"content":"Hi
            // Ann","::cardConfig::":"{...}"}.
            resultMap.put("::cardConfig::", cardConfig.toJSONString());
            context.setResult(JSONObject.toJSONString(resultMap));
        }
    }

    /**
     * Prefers cardConfig.outputContent and falls back to the top-level outputContent when
     * cardConfig is null or lacks that key.
     */
    private String getOutputContent(JSONObject options) {
        if (options.containsKey("cardConfig")) {
            JSONObject objectCardConfig = options.getJSONObject("cardConfig");
            if (null != objectCardConfig && objectCardConfig.containsKey("outputContent")) {
                return objectCardConfig.getString("outputContent");
            }
        }
        return options.getString("outputContent");
    }
}
