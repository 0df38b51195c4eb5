/*
 * Builds the final output of a flow run from the end node's configuration. renderEndOutput first
 * gathers every configured output parameter from the flow context into a name-to-value map. The
 * node options then pick one of three shapes for the result: text, where placeholders in a
 * template are filled from that map; card, where the same filling is wrapped with the card
 * configuration into a JSON string; or, by default, the raw map itself. When done, the node marks
 * itself as the end of the chain.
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
import org.jeecg.modules.airag.flow.component.base.AbstractFlowComponent;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.stereotype.Component;

/**
 * @Description: 结束节点
 */
@Component("end")
@Slf4j
public class EndComponent extends AbstractFlowComponent {
    /**
     * Non-greedy, so "{{a}}-{{b}}" yields the keys "a" and "b" rather than one key spanning both;
     * the key is taken verbatim, so "{{ a }}" looks up " a ".
     */
    public static final Pattern placeholderPattern = Pattern.compile("\\{\\{(.*?)}}");

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void renderEndOutput(NodeComponent bindCmp) {
        JeecgFlowContext contextBean = getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = getNodeConfig(bindCmp);

        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        List<FlowNodeConfig.NodeParam> outputParams = flowNodeConfig.getOutputParams();

        Map<String, Object> outputMap = new HashMap<>();
        // Output names act as map keys, so if two parameters share a name, the later one in the
        // list wins.
        for (FlowNodeConfig.NodeParam outputParam : outputParams) {
            Object data = contextBean.getContextData(outputParam.getNodeId(), outputParam.getField());
            outputMap.put(outputParam.getName(), data);
        }
        boolean outputText = false;
        boolean outputCard = false;
        JSONObject options = null;
        if (oConvertUtils.isObjectNotEmpty(flowNodeConfig.getOptions())) {
            // Serialising and re-parsing turns whatever object the options hold into a JSONObject
            // that the typed getters below can read.
            options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));
            outputText = options.getBooleanValue("outputText");
            // outputType can only switch a flag on. If outputText is true and outputType is
            // "card", both flags end up set and the text branch below wins, because it is checked
            // first.
            if (options.containsKey("outputType")) {
                String outputType = options.getString("outputType");
                if ("text".equals(outputType)) {
                    outputText = true;
                } else if ("card".equals(outputType)) {
                    outputCard = true;
                }
            }
        }
        if (outputText) {
            String outputContent = options.getString("outputContent");
            // With no template, no result is set at all in text mode.
            if (oConvertUtils.isNotEmpty(outputContent)) {
                // 正则替换 {{}} 里面的内容
                Matcher matcher = placeholderPattern.matcher(outputContent);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String key = matcher.group(1);
                    // 直接取原始值，不转JSON字符串
                    Object val = oConvertUtils.isObjectNotEmpty(outputMap) ? outputMap.get(key) : null;
                    // quoteReplacement keeps a "$" or "\" inside a value literal instead of being
                    // read as a group reference. Missing or null values become an empty string, so
                    // "Hi {{name}}" with no name gives "Hi ".
                    matcher.appendReplacement(sb,
                            val != null
                                    ? Matcher.quoteReplacement(val.toString())
                                    : ""
                    );
                }
                matcher.appendTail(sb);
                contextBean.setResult(sb.toString());
            }
        } else if (outputCard) {
            renderCard(contextBean, options, outputMap);
        } else {
            contextBean.setResult(outputMap);
        }
        // This runs after any result has been set, and tells LiteFlow to stop the chain at this
        // node.
        bindCmp.setIsEnd(true);
    }


    // 处理 card 输出类型
    private void renderCard(JeecgFlowContext contextBean, JSONObject options, Map<String, Object> outputMap) {
        String outputContent = resolveCardContent(options);
        // A card result is produced only when a template exists and the options carry a cardConfig
        // key; otherwise the result is left untouched.
        if (oConvertUtils.isNotEmpty(outputContent) && options.containsKey("cardConfig")) {
            Matcher matcher = placeholderPattern.matcher(outputContent);
            StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                String key = matcher.group(1);
                // 直接取原始值，不转JSON字符串
                Object val = oConvertUtils.isObjectNotEmpty(outputMap) ? outputMap.get(key) : null;
                matcher.appendReplacement(sb,
                        val != null
                                ? Matcher.quoteReplacement(val.toString())
                                : ""
                );
            }
            matcher.appendTail(sb);
            Map<String, String> map = new HashMap<>();
            JSONObject cardConfig = options.getJSONObject("cardConfig");
            map.put("content", sb.toString());
            // 增加一个特殊内容标识
            map.put("::cardConfig::", cardConfig.toJSONString());
            contextBean.setResult(JSONObject.toJSONString(map));
        }
    }

    // 解析 card 输出内容
    private String resolveCardContent(JSONObject options) {
        // The template inside cardConfig takes precedence. Options holding
        // {"outputContent":"A","cardConfig":{"outputContent":"B"}} resolve to "B".
        if (options.containsKey("cardConfig")) {
            JSONObject cardConfig = options.getJSONObject("cardConfig");
            if (null != cardConfig && cardConfig.containsKey("outputContent")) {
                return cardConfig.getString("outputContent");
            }
        }
        return options.getString("outputContent");
    }
}
