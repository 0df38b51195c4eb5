/*
 * Writes content into exactly one AI knowledge base as one or more documents, then records the new
 * document ids in the flow context. processNode reads the node options and builds one segmentation
 * config JSON for every submission. It then either renders the content template with resolved
 * input values and submits one text document, or gathers file URLs from other nodes' context
 * values and submits one file document per URL. The ids are stored under this node's id and passed
 * to DocumentVectorWaiter.awaitVectorization. Bad options, an unsupported file extension or
 * getting no ids back raises FlowNodeException.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.airag.api.IAiragBaseApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.consts.FlowConsts;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 知识库写入节点
 *
 * 功能:
 * - 将内容写入AI知识库，支持自定义分段策略，支持文本文档（单文档）与文件文档（支持批量）
 * - 仅支持选择 1 个知识库
 * - 输出变量：documentId（本次写入文档ID，多文档逗号分隔）、documentIds（文档ID列表）
 */
@Slf4j
@Component("knowledgeWrite")
public class KnowledgeWriteComponent extends AbstractFlowNode {

    /**
     * Context key for the comma-joined id string, for example "a,b".
     */
    public static final String DOCUMENT_ID = "documentId";
    /**
     * Context key for the same ids kept as a List.
     */
    public static final String DOCUMENT_IDS = "documentIds";
    /**
     * Whitelist of file extensions; getFileExtension returns lowercase text that is compared
     * against it, and the list is joined with "、" in the error message.
     */
    private static final List<String> ALLOWED_EXTENSIONS = Arrays.asList("txt", "pdf", "docx", "doc", "pptx", "ppt", "xlsx", "xls", "md");

    /**
     * Used only when options carry no maxSegment; an explicit 0 is kept.
     */
    private static final int DEFAULT_MAX_SEGMENT = 800;
    /**
     * Used only when options carry no overlap.
     */
    private static final int DEFAULT_OVERLAP = 10;
    /**
     * Only this strategy adds the separator and text-rule settings to the segment config.
     */
    private static final String CUSTOM_STRATEGY = "custom";

    @Autowired
    private IAiragBaseApi airagBaseApi;

    /**
     * Runs as the node's process step: validate, submit, store the ids, then wait for
     * vectorization.
     */
    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void processNode(NodeComponent bindCmp) {
        JeecgFlowContext contextBean = getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = getNodeConfig(bindCmp);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        // With null options this empty object remains, so every later getter returns null and the
        // defaults apply.
        JSONObject options = new JSONObject();
        if (flowNodeConfig.getOptions() != null) {
            // Serializing and re-parsing turns the options object, whatever its concrete type,
            // into a fastjson JSONObject.
            options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));
        }

        // 1. 校验参数：知识库选择（仅支持1个）
        JSONArray knowIdArray = options.getJSONArray("knowIds");
        // A missing or empty knowIds array is rejected before any remote call.
        if (knowIdArray == null || knowIdArray.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "请选择知识库");
        }
        if (knowIdArray.size() > 1) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "仅支持选择1个知识库");
        }
        // At this point the array holds exactly one entry.
        String knowledgeId = knowIdArray.getString(0);

        // A missing writeType means "text"; any value other than "file" also takes the text path.
        String writeType = options.getString("writeType");
        if (oConvertUtils.isEmpty(writeType)) {
            writeType = "text";
        }

        // Base title is the node text plus the current epoch millis, for example "KB-<millis>";
        // file uploads append "-1", "-2" when there are several URLs.
        String baseTitle = flowNodeConfig.getText() + "-" + System.currentTimeMillis();
        // Built once and shared by every document submitted in this run.
        String segmentConfig = buildSegmentConfig(options);

        // 2. 根据写入类型提交文档，统一得到 documentId 列表
        List<String> documentIds;
        if ("file".equals(writeType)) {
            // 文件写入：解析多个 fileSources 变量，逐个提交
            documentIds = uploadFileDocuments(flowNodeConfig, contextBean, options, knowledgeId, baseTitle, segmentConfig);
        } else {
            // 文本写入：解析内容中的变量占位符
            String rawContent = options.getString("content");
            // Empty template content fails before placeholders are resolved or the API is called.
            if (oConvertUtils.isEmpty(rawContent)) {
                throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "写入内容不能为空");
            }
            // Values must be resolved before rendering, because renderTemplate replaces any key
            // missing from the map with "".
            Map<String, Object> inputValueMap = resolveInputValues(flowNodeConfig.getInputParams(), contextBean);
            String parsedContent = renderTemplate(rawContent, inputValueMap);

            String singleId = airagBaseApi.knowledgeWriteTextDocument(knowledgeId, baseTitle, parsedContent, segmentConfig);
            // A blank id becomes an empty list, which the check below turns into an error.
            documentIds = oConvertUtils.isEmpty(singleId) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(singleId));
        }

        // On the file path uploadFileDocuments has already thrown on an empty result, so this
        // check mainly catches a failed text write.
        if (documentIds.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "写入知识库失败");
        }
        // Both keys hold the same ids, one as a single string and one as a list.
        contextBean.setContextData(flowNodeConfig.getNodeId(), DOCUMENT_ID, String.join(",", documentIds));
        contextBean.setContextData(flowNodeConfig.getNodeId(), DOCUMENT_IDS, documentIds);

        // 3. 等待文档向量化完成
        org.jeecg.modules.airag.flow.component.vectorize.DocumentVectorWaiter.awaitVectorization(flowNodeConfig, airagBaseApi, options, documentIds);
    }

    /**
     * 文件写入：解析多个 fileSources 变量，取出每个文件地址列表，逐个提交文件文档。
     * 多文件时标题追加 "-序号"，校验文件格式，每次上传一个。
     *
     * @return 成功提交的 documentId 列表
     */
    private List<String> uploadFileDocuments(FlowNodeConfig flowNodeConfig, JeecgFlowContext contextBean,
                                             JSONObject options, String knowledgeId, String baseTitle,
                                             String segmentConfig) {
        // At least one source entry of the form {nodeId, field} is required.
        JSONArray fileSources = options.getJSONArray("fileSources");
        if (fileSources == null || fileSources.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "请选择至少1个文件来源变量");
        }

        // 解析所有 fileSources 变量，合并得到完整的文件地址列表
        List<String> urls = new ArrayList<>();
        // Entries missing nodeId or field are skipped without error; the resulting URLs are merged
        // across every source in order.
        for (int i = 0; i < fileSources.size(); i++) {
            JSONObject source = fileSources.getJSONObject(i);
            String nodeId = source.getString("nodeId");
            String field = source.getString("field");
            if (oConvertUtils.isEmpty(nodeId) || oConvertUtils.isEmpty(field)) {
                continue;
            }
            Object value = contextBean.getContextData(nodeId, field);
            if (value != null) {
                // 取值为逗号拼接的URL字符串，所以这里需要切割
                for (String str : oConvertUtils.getString(value).split(",")) {
                    String url = str == null ? "" : str.trim();
                    if (oConvertUtils.isNotEmpty(url)) {
                        urls.add(url);
                    }
                }
            }
        }
        // Reached when each source was skipped or held no usable URL.
        if (urls.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "文件来源变量取值为空");
        }

        // 逐个校验格式并提交（每次上传一个）
        List<String> documentIds = new ArrayList<>();
        // The counter is incremented only after a URL passes the extension check, so title
        // suffixes run 1..n.
        int index = 0;
        for (String url : urls) {
            String ext = getFileExtension(url);
            // One unsupported URL aborts the whole node, even after earlier URLs in the list have
            // already been submitted.
            if (oConvertUtils.isEmpty(ext) || !ALLOWED_EXTENSIONS.contains(ext.toLowerCase())) {
                throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(),
                        "不支持的文件格式: " + url + "，仅支持: " + String.join("、", ALLOWED_EXTENSIONS));
            }
            index++;
            // A single URL keeps the base title unchanged; with three URLs the titles end in -1,
            // -2 and -3.
            String fileTitle = urls.size() > 1 ? baseTitle + "-" + index : baseTitle;
            String docId = airagBaseApi.knowledgeWriteFileDocument(knowledgeId, fileTitle, url, segmentConfig);
            // A blank id is skipped, so the returned list can be shorter than the URL list.
            if (oConvertUtils.isNotEmpty(docId)) {
                documentIds.add(docId);
            }
        }
        // Throws only when no upload returned an id.
        if (documentIds.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "文件写入知识库失败");
        }
        return documentIds;
    }

    /**
     * 根据文件地址判断文件格式后缀（取URL中问号前的路径，再取点号后的部分）
     *
     * @param url 文件地址
     * @return 文件后缀（小写，不含点号），无法识别时返回空字符串
     */
    private String getFileExtension(String url) {
        // Empty input maps to "", which the caller treats as unsupported.
        if (oConvertUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        // The query string is cut first, so "b.pdf?x=1" is read as "b.pdf".
        int qIdx = path.indexOf('?');
        if (qIdx > -1) {
            path = path.substring(0, qIdx);
        }
        int dotIdx = path.lastIndexOf('.');
        int slashIdx = path.lastIndexOf('/');
        if (dotIdx > slashIdx && dotIdx != path.length() - 1) {
            return path.substring(dotIdx + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 构建分段配置JSON
     */
    private String buildSegmentConfig(JSONObject options) {
        // A missing strategy defaults to "auto".
        String segmentStrategy = options.getString("segmentStrategy");
        if (oConvertUtils.isEmpty(segmentStrategy)) {
            segmentStrategy = "auto";
        }

        JSONObject config = new JSONObject();
        config.put("segmentStrategy", segmentStrategy);

        // Only null triggers a default; any configured integer, 0 included, is passed through.
        Integer maxSegment = options.getInteger("maxSegment");
        config.put("maxSegment", maxSegment != null ? maxSegment : DEFAULT_MAX_SEGMENT);

        Integer overlap = options.getInteger("overlap");
        config.put("overlap", overlap != null ? overlap : DEFAULT_OVERLAP);

        // separator and customSeparator are put even when null; textRules is stored as a JSON
        // string, not as an array.
        if (CUSTOM_STRATEGY.equals(segmentStrategy)) {
            config.put("separator", options.getString("separator"));
            config.put("customSeparator", options.getString("customSeparator"));
            JSONArray textRulesArray = options.getJSONArray("textRules");
            if (textRulesArray != null) {
                config.put("textRules", textRulesArray.toJSONString());
            }
        }

        return config.toJSONString();
    }

    /**
     * 解析输入参数值，构建变量映射: 变量名 → 实际值
     */
    private Map<String, Object> resolveInputValues(List<FlowNodeConfig.NodeParam> inputParams, JeecgFlowContext contextBean) {
        // With no input params the map stays empty, so every placeholder renders as "".
        Map<String, Object> inputValueMap = new HashMap<>();
        if (inputParams == null || inputParams.isEmpty()) {
            return inputValueMap;
        }
        for (FlowNodeConfig.NodeParam inputParam : inputParams) {
            // Params that resolve to no value are skipped, so their placeholders render as "".
            FlowNodeConfig.NodeParam.ParamValue paramValue = inputParam.getParamValue(contextBean);
            if (paramValue == null) {
                continue;
            }
            // 按 paramValue.field 存放
            inputValueMap.put(paramValue.getField(), paramValue.getValue());
            // 同时按 name/field 双关键字存放，兼容不同写法
            if (oConvertUtils.isNotEmpty(inputParam.getName())) {
                inputValueMap.put(inputParam.getName(), paramValue.getValue());
            }
            if (oConvertUtils.isNotEmpty(inputParam.getField())) {
                inputValueMap.put(inputParam.getField(), paramValue.getValue());
            }
        }
        return inputValueMap;
    }

    /**
     * 将工作流通用模板变量使用上下文变量值替换
     */
    private String renderTemplate(String rawContent, Map<String, Object> valueMap) {
        // Capture group 1 of FlowConsts.VAR_PLACEHOLDER_PATTERN is used as the lookup key.
        Matcher matcher = FlowConsts.VAR_PLACEHOLDER_PATTERN.matcher(rawContent);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object val = valueMap.get(key);
            // An unknown key or null value makes the whole placeholder disappear.
            String replacement = (val == null) ? "" : oConvertUtils.getString(val);
            // quoteReplacement keeps "$" and "\" in values literal instead of treating them as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
