/*
 * Runs a configured AI flow as a Flowable service task and writes selected parts of its result
 * back into process variables. Configuration is JSON read from the current flow element under
 * AI_SERVICE_TASK_CONFIG. Each entry of inputParamsList resolves a value expression against the
 * execution into a named input. The flow id and the inputs are passed to ISysBaseAPI.runAiragFlow.
 * Each entry of outputParamsList then pulls a field from the result through extractResultValue,
 * turns it into a String, Number, Boolean or JSON string through toSerializableValue, and stores
 * it as a process variable. Any exception is wrapped in a RuntimeException, so the task fails
 * instead of completing.
 */
package org.jeecg.modules.extbpm.listener.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.listener.service.util.VariableParseUtil;

/**
 * AI Flow 服务任务委托类
 * 基于 JavaDelegate，使用统一的变量解析工具
 *
 */
@Slf4j
public class AigcServiceTaskDelegate implements JavaDelegate {

    public static final String AI_SERVICE_TASK_CONFIG = "aiServiceTaskConfig";

    /**
     * Static and shared by all instances, this field is filled from the Spring context on first
     * use in execute.
     */
    private static ISysBaseAPI sysBaseAPI;

    /**
     * 执行 AI 服务任务
     * @param execution 流程执行上下文
     */
    @Override
    public void execute(DelegateExecution execution) {
        log.info("AigcServiceTaskDelegate 开始执行！");
        try {
            // 1. 获取节点配置
            FlowElement flowElement = execution.getCurrentFlowElement();
            JSONObject json = VariableParseUtil.parseTaskExtendJson(flowElement, AI_SERVICE_TASK_CONFIG);
            log.info("AigcServiceTaskDelegate 解析到的JSON配置：{}", json);
            
            // A node without this config ends the task quietly, and the process moves on with no
            // AI call.
            if (json == null) {
                log.warn("未找到AI服务任务配置");
                return;
            }

            // 2. 获取AI流程ID
            String aiFlowId = json.getString("aiFlowId");
            // This exception is caught below and rewrapped, so the message surfaces as
            // "AI服务任务执行失败: AI流程ID不能为空".
            if (aiFlowId == null || aiFlowId.isEmpty()) {
                log.error("AI流程ID不能为空");
                throw new RuntimeException("AI流程ID不能为空");
            }

            // 3. 解析输入参数映射
            Map<String, Object> inputs = new HashMap<>();
            JSONArray inputParamsList = json.getJSONArray("inputParamsList");
            log.info("===== AI输入参数映射 开始 =====");
            log.debug("inputParamsList(原始配置, size={}) = {}", inputParamsList == null ? 0 : inputParamsList.size(), inputParamsList);
            if (inputParamsList != null) {
                for (int i = 0; i < inputParamsList.size(); i++) {
                    JSONObject inputParam = inputParamsList.getJSONObject(i);
                    String key = inputParam.getString("key");
                    String value = inputParam.getString("value");
                    Object actualValue = VariableParseUtil.parseVariableValue(value, execution);
                    // A null resolved value becomes "", so every configured key reaches the AI
                    // flow. For example, a value expression that resolves to nothing sends key ->
                    // "".
                    inputs.put(key, actualValue != null ? actualValue : "");
                    String label = inputParam.getString("nameText");
                    log.info("[AI入参] {}({}) = {}", label, key, actualValue);
                }
            }
            log.debug("inputs(传给AI流程的最终参数, size={}) = {}", inputs.size(), inputs);
            log.info("===== AI输入参数映射 结束 =====");

            // 4. 调用 AI Flow 接口
            AiragFlowDTO params = new AiragFlowDTO();
            params.setFlowId(aiFlowId);
            params.setInputParams(inputs);
            //sysBaseAPI为空时从Spring容器获取
            if (sysBaseAPI == null) {
                // After the first successful lookup, later executions reuse the stored bean.
                sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
            }
            Object resultData = sysBaseAPI.runAiragFlow(params);
            log.info("===== AI流程执行结果 开始 =====");
            log.info(" resultData  => {}", resultData);
            log.info("===== AI流程执行结果 结束 =====");
            // A null result counts as failure, and no output variables are written.
            if (resultData == null) {
                throw new RuntimeException("AI流程执行失败");
            }

            // 5. 解析输出参数并设置到流程变量
            JSONArray outputParamsList = json.getJSONArray("outputParamsList");
            log.info("===== AI输出参数映射 开始 =====");
            log.info("outputParamsList(原始配置, size={}) = {}", outputParamsList == null ? 0 : outputParamsList.size(), outputParamsList);
            if (outputParamsList != null) {
                for (int i = 0; i < outputParamsList.size(); i++) {
                    JSONObject outputParam = outputParamsList.getJSONObject(i);
                    // The roles of key and value are reversed from the input mapping: here key is
                    // a path into the AI result and value is the process variable name.
                    String fieldPath = outputParam.getString("key");  // 从AI返回结果中提取的字段
                    String variableKey = outputParam.getString("value");  // 设置到哪个流程变量

                    if (variableKey == null || variableKey.trim().isEmpty()) {
                        log.warn("[AI返回结果] 跳过：流程变量名为空 (fieldPath={})", fieldPath);
                        continue;
                    }

                    Object extractedValue;
                    // A blank path stores the whole result. For example, a Map result becomes its
                    // JSON string.
                    if (fieldPath == null || fieldPath.trim().isEmpty()) {
                        extractedValue = toSerializableValue(resultData);
                        log.info("[AI返回结果] (留空) → {} = 整个结果", variableKey);
                    } else {
                        extractedValue = extractResultValue(resultData, fieldPath.trim());
                        if (extractedValue != null) {
                            extractedValue = toSerializableValue(extractedValue);
                            log.info("[AI返回结果] {} → {} = {}", fieldPath, variableKey, extractedValue);
                        } else {
                            log.warn("[AI返回结果] {} → {} = null (未能从AI结果中提取到值)", fieldPath, variableKey);
                        }
                    }

                    // Null extractions are not written, so an existing variable with the same name
                    // keeps its previous value.
                    if (extractedValue != null) {
                        execution.setVariable(variableKey.trim(), extractedValue);
                    }
                }
            }
            log.info("===== AI输出参数映射 结束 =====");

        } catch (Exception e) {
            // Every failure above, including the flow-id and null-result exceptions, ends here and
            // is rethrown with the "AI服务任务执行失败: " prefix.
            log.error("AigcServiceTaskDelegate 执行失败", e);
            throw new RuntimeException("AI服务任务执行失败: " + e.getMessage(), e);
        }
        // This line is reached only after the call and output mapping succeed; a missing config
        // returns earlier.
        log.info("AigcServiceTaskDelegate 执行完成！");
    }

    /**
     * 从 AI Flow 返回结果中提取指定字段的值
     * 支持 JSON 对象、JSON 数组、Map 及 JSON 字符串
     * 
     * @param resultData AI Flow 返回的结果数据
     * @param fieldKey 要提取的字段 key
     * @return 提取的字段值，null表示未找到
     */
    private Object extractResultValue(Object resultData, String fieldKey) {
        // The checks run in order: JSON types, then Map, then String, then other types. The order
        // matters because a fastjson JSONObject is also a Map.
        if (resultData == null || fieldKey == null) {
            return null;
        }

        try {
            // 类型1：已经是 JSONObject 或 JSONArray，直接进行 JSON 解析
            if (resultData instanceof JSONObject || resultData instanceof JSONArray) {
                return VariableParseUtil.extractJsonFieldValue(resultData, fieldKey);
            }

            // 类型2：是 Map，转换为 JSON 后解析
            if (resultData instanceof Map) {
                try {
                    // Round-tripping through a JSON string turns any Map into a JSONObject, so
                    // nested paths work. If that fails, only a top-level key lookup is possible.
                    JSONObject jsonObj = JSONObject.parseObject(
                        JSONObject.toJSONString(resultData)
                    );
                    return VariableParseUtil.extractJsonFieldValue(jsonObj, fieldKey);
                } catch (Exception e) {
                    log.warn("Map转JSONObject失败，直接key查找: {}", e.getMessage());
                    return ((Map<?, ?>) resultData).get(fieldKey);
                }
            }

            // 类型3：是字符串，尝试解析为 JSON（对象或数组）
            if (resultData instanceof String) {
                String trimmed = ((String) resultData).trim();
                try {
                    Object parsedRoot = null;
                    // Only strings starting with "[" or "{" are parsed. Any other string, such as
                    // "hello", is returned whole for any fieldKey.
                    if (trimmed.startsWith("[")) {
                        parsedRoot = JSONArray.parseArray((String) resultData);
                    } else if (trimmed.startsWith("{")) {
                        parsedRoot = JSONObject.parseObject((String) resultData);
                    }
                    if (parsedRoot == null) {
                        return resultData;
                    }
                    return VariableParseUtil.extractJsonFieldValue(parsedRoot, fieldKey);
                } catch (Exception e) {
                    log.warn("结果数据不是JSON格式，返回原始字符串");
                    // A malformed JSON string also yields the raw string, so the caller stores the
                    // full text under the variable.
                    return resultData;
                }
            }

            // 类型4：其他类型，仅当 key 为 result 或 data 时返回整个结果
            if ("result".equals(fieldKey) || "data".equals(fieldKey)) {
                // For example, an Integer result 5 is returned for "result" or "data", but "x"
                // gives null and no variable is set.
                return resultData;
            }

            return null;

        } catch (Exception e) {
            log.error("提取结果字段值失败: fieldKey={}, error={}", fieldKey, e.getMessage());
            // Swallowing the error here makes the caller log a warning and skip that output
            // instead of failing the task.
            return null;
        }
    }

    /**
     * 将提取到的值转换为可序列化的类型
     * 
     * @param value 原始值
     * @return 可序列化的值
     */
    private Object toSerializableValue(Object value) {
        if (value == null) {
            return null;
        }

        // 基本类型直接返回
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            // Any other value, such as a JSONObject {"a":1}, falls through to the return below and
            // is stored as its JSON text, so process variables hold only simple types or strings.
            return value;
        }

        // 其他类型转换为 JSON 字符串
        return JSONObject.toJSONString(value);
    }
}
