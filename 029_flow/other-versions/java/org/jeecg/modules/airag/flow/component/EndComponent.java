/*
 * Gathers values that earlier nodes wrote to the flow context into a map keyed by output name, and
 * records each name's declared type beside it. It then builds the flow result from the output type
 * resolved from the node options. For "text", the {{name}} placeholders in a template are filled
 * from that map. For "card", the filled template is returned with the card configuration as one
 * JSON string. Any other type returns the map itself, and in every case the node is flagged as the
 * end of the flow.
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
import org.jeecg.modules.airag.flow.service.support.OutputTypeResolver;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.stereotype.Component;

@Slf4j
@Component("end")
public class EndComponent extends AbstractFlowNode{

    /**
     * 匹配 {{变量名}} 占位符
     */
    public static final Pattern placeholderPattern = Pattern.compile("\\{\\{(.*?)}}");

    /**
     * 结束节点：汇总输出参数，并按输出类型生成流程结果
     */
    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent bindCmp) {

        JeecgFlowContext contextBean = this.getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = this.getNodeConfig(bindCmp);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        //step.1 处理输出参数
        List<FlowNodeConfig.NodeParam> outputParams = flowNodeConfig.getOutputParams();
        Map<String, Object> outputMap = new HashMap<>();
        Map<String, String> outputTypes = new HashMap<>();
        // Each parameter reads its value by source node id and field. If two parameters share a
        // name, the later one overwrites the earlier in both maps.
        for(FlowNodeConfig.NodeParam outputParam: outputParams){
            Object data = contextBean.getContextData(outputParam.getNodeId(), outputParam.getField());
            outputMap.put(outputParam.getName(), data);
            outputTypes.put(outputParam.getName(), outputParam.getType());
        }
        // Types and values are stored before any result is built, so they stay set even when the
        // text or card branch leaves the result unset.
        contextBean.setResultTypes(outputTypes);
        contextBean.setResultValues(outputMap);

        //step.2 处理输出内容
        final String outputType = OutputTypeResolver.resolve(flowNodeConfig.getOptions());
        // Options are round-tripped through JSON to get a JSONObject, and the value is null when
        // the options are empty.
        JSONObject options = oConvertUtils.isObjectNotEmpty(flowNodeConfig.getOptions()) ? JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions())) : null;
        if ("text".equals(outputType)) {
            String outputContent = options.getString("outputContent");
            if(oConvertUtils.isNotEmpty(outputContent)){
                // The reluctant group makes "{{a}}{{b}}" two matches, and keys are not trimmed.
                // For example, "Hi {{user}}{{x}}" with outputs {user: "Ann"} becomes "Hi Ann",
                // because a missing or null key is replaced by an empty string.
                Matcher matcher = placeholderPattern.matcher(outputContent);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String key = matcher.group(1);
                    Object val = oConvertUtils.isObjectNotEmpty(outputMap) ? outputMap.get(key) : null;
                    // quoteReplacement keeps any $ or \ in a value literal, so appendReplacement
                    // does not read them as group references.
                    matcher.appendReplacement(
                            sb,
                            val != null ? Matcher.quoteReplacement(val.toString()) : ""
                    );
                }
                // Copies the text after the last placeholder, or the whole template if there was
                // none.
                matcher.appendTail(sb);
                contextBean.setResult(sb.toString());
            }
        }else if("card".equals(outputType)){
            renderCard(contextBean, options, outputMap);
        }else{
            contextBean.setResult(outputMap);
        }
        //此节点为结束节点
        bindCmp.setIsEnd(true);
    }

    /**
     * card卡片逻辑
     */
    private void renderCard(JeecgFlowContext contextBean, JSONObject options, Map<String, Object> outputMap) {
        // The template comes from cardConfig.outputContent when present, otherwise from the
        // top-level outputContent.
        String outputContent = getOutputContent(options);
        // The result is set only when there is a template and a cardConfig key. Otherwise the
        // result is left untouched.
        if(oConvertUtils.isNotEmpty(outputContent) && options.containsKey("cardConfig")){
            Matcher matcher = placeholderPattern.matcher(outputContent);
            StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                String key = matcher.group(1);
                Object val = oConvertUtils.isObjectNotEmpty(outputMap) ? outputMap.get(key) : null;
                matcher.appendReplacement(
                        sb,
                        val != null ? Matcher.quoteReplacement(val.toString()) : ""
                );
            }
            matcher.appendTail(sb);
            Map<String,String> map = new HashMap<>();
            JSONObject cardConfig = options.getJSONObject("cardConfig");
            map.put("content",sb.toString());
            // The card config is stored as a nested JSON string, giving a result like
            // {"content":"...","::cardConfig::":"{...}"}.
            map.put("::cardConfig::",cardConfig.toJSONString());
            //返回内容及卡片配置
            contextBean.setResult(JSONObject.toJSONString(map));
        }
    }

    private String getOutputContent(JSONObject options) {
        if(options.containsKey("cardConfig")){
            JSONObject cardConfig = options.getJSONObject("cardConfig");
            if(null != cardConfig) {
                if (cardConfig.containsKey("outputContent")) {
                    return cardConfig.getString("outputContent");
                }
            }
        }
        return options.getString("outputContent");
    }

}
