/*
 * Writes a text document into the memory store linked to the flow context, records its id and then
 * waits for vectorization. A memory id, non-empty options and a non-empty content template are
 * required; otherwise FlowNodeException is thrown. Resolved input parameters fill variable
 * placeholders in the title and content, and an empty title template falls back to node text plus
 * current milliseconds. After the write, the id is stored under a single-id key and a one-element
 * list key before waiting.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.airag.api.IAiragBaseApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.component.vectorize.DocumentVectorWaiter;
import org.jeecg.modules.airag.flow.consts.FlowConsts;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 记忆写入节点
 *
 * 将输入参数的内容写入记忆库，
 * 可设置记忆标题（支持变量占位符）。
 *
 * options配置:
 *   title: 记忆标题（支持变量占位符）
 *   content: 写入内容（支持变量占位符）
 */
@Slf4j
@Component("chatMemorySet")
public class MemoryWriteNode extends AbstractFlowNode {

    /** 文档ID在上下文节点数据中的key */
    public static final String DOCUMENT_ID_KEY = "documentId";

    /** 文档ID列表在上下文节点数据中的key */
    public static final String DOCUMENT_IDS_KEY = "documentIds";

    /**
     * Used both to write the document and, through the waiter, to poll its vectorization.
     */
    @Autowired
    private IAiragBaseApi airagBaseApi;

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent slot) {
        JeecgFlowContext context = this.getContext(slot);
        FlowNodeConfig nodeConfig = this.getNodeConfig(slot);

        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", nodeConfig.getNodeType(), nodeConfig.getText(), nodeConfig.getNodeId());

        // 1. 获取记忆库ID
        String memoryId = context.getMemoryId();
        // Checked before the options, so a flow without a memory store fails here whatever the
        // node configuration.
        if (oConvertUtils.isEmpty(memoryId)) {
            throw new FlowNodeException(nodeConfig.getNodeId(), nodeConfig.getText(), "记忆写入需要关联AI应用并配置记忆库");
        }

        // 2. 获取配置参数
        if (oConvertUtils.isObjectEmpty(nodeConfig.getOptions())) {
            throw new FlowNodeException(nodeConfig.getNodeId(), nodeConfig.getText(), "节点配置错误");
        }
        // Round-trip through a JSON string to read options as a JSONObject regardless of their
        // stored type.
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(nodeConfig.getOptions()));
        String titleTemplate = options.getString("title");
        String contentTemplate = options.getString("content");

        if (oConvertUtils.isEmpty(contentTemplate)) {
            throw new FlowNodeException(nodeConfig.getNodeId(), nodeConfig.getText(), "写入内容不能为空");
        }

        // 3. 构建输入参数映射（用于变量替换）
        Map<String, Object> valueMap = buildInputValueMap(nodeConfig.getInputParams(), context);

        // 4. 替换标题占位符
        String title;
        if (oConvertUtils.isNotEmpty(titleTemplate)) {
            // Placeholders with no matching input value become empty strings rather than staying
            // in the title.
            title = fillPlaceholders(titleTemplate, valueMap);
        } else {
            // 默认标题：节点名称 + 时间戳
            title = nodeConfig.getText() + "-" + System.currentTimeMillis();
        }

        // 5. 替换写入内容占位符
        String content = fillPlaceholders(contentTemplate, valueMap);

        log.info("[AI-FLOW]<{}>记忆写入，记忆库:{}, 标题:{}", nodeConfig.getNodeType(), memoryId, title);

        // 6. 调用API写入知识库
        String documentId = airagBaseApi.knowledgeWriteTextDocument(memoryId, title, content, null);

        // An empty returned id is treated as a failed write, and nothing is placed in the context.
        if (oConvertUtils.isEmpty(documentId)) {
            throw new FlowNodeException(nodeConfig.getNodeId(), nodeConfig.getText(), "写入记忆库失败");
        }

        // A mutable list holding the single id; the same instance is stored in the context and
        // handed to the waiter.
        List<String> documentIds = new ArrayList<>(Collections.singletonList(documentId));

        // 7. 写入上下文
        context.setContextData(nodeConfig.getNodeId(), DOCUMENT_ID_KEY, documentId);
        // Later nodes can read either the plain id or the list form.
        context.setContextData(nodeConfig.getNodeId(), DOCUMENT_IDS_KEY, documentIds);

        // 8. 等待向量化完成
        DocumentVectorWaiter.awaitVectorization(nodeConfig, airagBaseApi, options, documentIds);
    }

    /**
     * 构建变量值映射
     */
    private Map<String, Object> buildInputValueMap(List<FlowNodeConfig.NodeParam> inputParams, JeecgFlowContext context) {
        // Always returns a map, empty when there are no input parameters, so the fill step never
        // sees null.
        Map<String, Object> valueMap = new HashMap<>();
        if (inputParams != null && !inputParams.isEmpty()) {
            for (FlowNodeConfig.NodeParam param : inputParams) {
                // Each resolved value is stored under up to three keys: the value's field, the
                // parameter name and the parameter field. For example, name "q" and field "text"
                // with value "hi" gives {text: hi, q: hi}. Key collisions are won by the later
                // put. Unresolved parameters are skipped.
                FlowNodeConfig.NodeParam.ParamValue paramValue = param.getParamValue(context);
                if (paramValue != null) {
                    valueMap.put(paramValue.getField(), paramValue.getValue());
                    if (oConvertUtils.isNotEmpty(param.getName())) {
                        valueMap.put(param.getName(), paramValue.getValue());
                    }
                    if (oConvertUtils.isNotEmpty(param.getField())) {
                        valueMap.put(param.getField(), paramValue.getValue());
                    }
                }
            }
        }
        return valueMap;
    }

    /**
     * 替换内容中的变量占位符
     */
    private String fillPlaceholders(String content, Map<String, Object> valueMap) {
        // Placeholder syntax comes from the shared flow pattern, whose first group is the variable
        // name.
        Matcher matcher = FlowConsts.VAR_PLACEHOLDER_PATTERN.matcher(content);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String varName = matcher.group(1);
            Object value = valueMap.get(varName);
            // Null values become empty strings and other values pass through
            // oConvertUtils.getString.
            String replacement = value != null ? oConvertUtils.getString(value) : "";
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Keeps the text after the last placeholder, which would otherwise be lost.
        matcher.appendTail(result);
        return result.toString();
    }
}
