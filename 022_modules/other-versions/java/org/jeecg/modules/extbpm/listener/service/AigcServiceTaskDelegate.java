/*
 * Runs a configured AI flow as a Flowable service task and maps its result into process variables.
 * On each execute it reads the aiServiceTaskConfig JSON from the current node and resolves every
 * input mapping against the execution. It then calls ISysBaseAPI.runAiragFlow, and
 * extractResultValue and toSerializableValue turn result fields into values stored by variable
 * name. The ISysBaseAPI reference is a static field fetched from the Spring context the first time
 * it is needed. Any failure after the config is found surfaces as one RuntimeException.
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
 * 自定义AIGC业务处理类
 */
@Slf4j
public class AigcServiceTaskDelegate implements JavaDelegate {
    /** 扩展属性名称 */
    public static final String AI_SERVICE_TASK_CONFIG = "aiServiceTaskConfig";
    
    /**
     * Filled lazily inside execute on first use and then shared by every instance of this
     * delegate.
     */
    private static ISysBaseAPI sysBaseAPI;

    /**
     * Does nothing if the node has no config. Otherwise it either finishes the output mapping or
     * throws a RuntimeException that wraps the cause.
     */
    @Override
    public void execute(DelegateExecution execution) {
        log.info("AigcServiceTaskDelegate 开始执行！");
        try {
            // 获取当前节点的配置信息
            FlowElement flowElement = execution.getCurrentFlowElement();
            JSONObject json = VariableParseUtil.parseTaskExtendJson(flowElement, AI_SERVICE_TASK_CONFIG);
            
            log.info("AigcServiceTaskDelegate 解析到的JSON配置：{}", json);
            
            // 判断是否有扩展属性
            if (json == null) {
                log.warn("未找到AI服务任务配置");
                // A missing config is a no-op, so the process moves on without calling any AI
                // flow.
                return;
            }
            
            String aiFlowId = json.getString("aiFlowId");
            if (aiFlowId == null || aiFlowId.isEmpty()) {
                log.error("AI流程ID不能为空");
                // The outer catch also catches this and rethrows it wrapped, so the final message
                // reads "AI服务任务执行失败: AI流程ID不能为空".
                throw new RuntimeException("AI流程ID不能为空");
            }
            
            //处理输入参数
            Map<String, Object> inputs = new HashMap<>();
            JSONArray inputParamsList = json.getJSONArray("inputParamsList");
            log.info("===== AI输入参数映射 开始 =====");
            log.debug("inputParamsList(原始配置, size={}) = {}", inputParamsList == null ? 0 : inputParamsList.size(), inputParamsList);
            if (inputParamsList != null) {
                // Entries are applied in order, so a later entry with the same key overwrites an
                // earlier one in the HashMap.
                for (int i = 0; i < inputParamsList.size(); i++) {
                    JSONObject inputParam = inputParamsList.getJSONObject(i);
                    String key = inputParam.getString("key");
                    String value = inputParam.getString("value");
                    
                    // 解析参数值中的变量引用
                    Object actualValue = VariableParseUtil.parseVariableValue(value, execution);
                    // Null resolved values become empty strings, so every configured key still
                    // reaches the AI flow.
                    inputs.put(key, actualValue != null ? actualValue : "");
                    String label = inputParam.getString("nameText");
                    log.info("[AI入参] {}({}) = {}", label, key, actualValue);
                }
            }
            log.info("inputs(传给AI流程的最终参数, size={}) = {}", inputs.size(), inputs);
            log.info("===== AI输入参数映射 结束 =====");
            
            // 构建AIRAG请求参数
            AiragFlowDTO params = new AiragFlowDTO();
            params.setFlowId(aiFlowId);
            params.setInputParams(inputs);

            
            // 调用AI流程执行接口
            if (sysBaseAPI == null) {
                sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
            }
            // extractResultValue below handles the result by type: JSONObject, JSONArray, Map,
            // String, or anything else.
            Object resultData = sysBaseAPI.runAiragFlow(params);
            log.info("===== AI流程执行结果 开始 =====");
            log.info("resultData = {}", resultData);
            log.info("===== AI流程执行结果 结束 =====");
            
            if (resultData == null) {
                // A null result counts as a failure, so no output variable is set.
                throw new RuntimeException("AI流程执行失败");
            }
            
            // 处理输出参数映射
            // 格式：AI返回字段(key) -> 流程变量名(value)
            JSONArray outputParamsList = json.getJSONArray("outputParamsList");
            log.info("===== AI输出参数映射 开始 =====");
            log.info("outputParamsList(原始配置, size={}) = {}", outputParamsList == null ? 0 : outputParamsList.size(), outputParamsList);
            if (outputParamsList != null) {
                for (int i = 0; i < outputParamsList.size(); i++) {
                    JSONObject outputParam = outputParamsList.getJSONObject(i);
                    
                    // 左边(key)：要从AI返回结果中提取的字段名
                    String fieldPath = outputParam.getString("key");
                    // 右边(value)：要设置到流程环境中的变量名
                    String variableKey = outputParam.getString("value");
                    
                    // An entry without a target variable name cannot be stored, so it is skipped
                    // whatever its field path.
                    if (variableKey == null || variableKey.trim().isEmpty()) {
                        log.warn("[AI返回结果] 跳过：流程变量名为空 (fieldPath={})", fieldPath);
                        continue;
                    }
                    
                    // 根据fieldPath从结果中提取值
                    Object extractedValue;
                    // A blank field path stores the whole result. For example, a Map result is
                    // stored as its JSON text.
                    if (fieldPath == null || fieldPath.trim().isEmpty()) {
                        // 如果key为空，直接将整个结果赋值给流程变量
                        extractedValue = toSerializableValue(resultData);
                        log.info("[AI返回结果] (留空) → {} = 整个结果", variableKey);
                    } else {
                        // 从结果中提取指定字段的值
                        extractedValue = extractResultValue(resultData, fieldPath.trim());
                        
                        if (extractedValue != null) {
                            extractedValue = toSerializableValue(extractedValue);
                            log.info("[AI返回结果] {} → {} = {}", fieldPath, variableKey, extractedValue);
                        } else {
                            // 字段未命中时输出警告
                            log.warn("[AI返回结果] {} → {} = null (未能从AI结果中提取到值)", fieldPath, variableKey);
                        }
                    }
                    
                    // 设置流程变量（值为null时不设置）
                    if (extractedValue != null) {
                        // The name is trimmed here. Null values are never written, so a missed
                        // field leaves any existing variable unchanged.
                        execution.setVariable(variableKey.trim(), extractedValue);
                    }
                }
            }
            log.info("===== AI输出参数映射 结束 =====");
            
        } catch (Exception e) {
            // This also catches the RuntimeExceptions thrown above, so callers see a single
            // wrapper with the original exception as its cause.
            log.error("AigcServiceTaskDelegate 执行失败", e);
            throw new RuntimeException("AI服务任务执行失败: " + e.getMessage(), e);
        }
        
        log.info("AigcServiceTaskDelegate 执行完成！");
    }

    /**
     * 从AI返回结果中提取指定字段的值。
     *
     * @param resultData AI返回的结果数据（可能是JSONObject、Map、String、List等）
     * @param fieldKey 字段名或字段路径（为空时返回null）
     * @return 提取到的值；未命中时返回null（调用方据此输出警告日志）
     */
    private Object extractResultValue(Object resultData, String fieldKey) {
        // 如果fieldKey为空，无法提取指定字段（调用方已在上层处理key为空的情况）
        if (resultData == null || fieldKey == null) {
            return null;
        }
        
        // Any unexpected exception in the branches below becomes a null return, which the caller
        // logs as a miss.
        try {
            // 1. 如果是JSONObject或JSONArray，直接使用VariableParseUtil的字段提取方法
            if (resultData instanceof com.alibaba.fastjson.JSONObject 
                    || resultData instanceof com.alibaba.fastjson.JSONArray) {
                return VariableParseUtil.extractJsonFieldValue(resultData, fieldKey);
            }
            
            // 2. 如果是Map，转换为JSONObject后提取
            if (resultData instanceof Map) {
                try {
                    // Round-tripping through JSON text turns an arbitrary Map, nested values
                    // included, into a JSONObject, so the same extraction applies as for JSON
                    // results.
                    String jsonStr = com.alibaba.fastjson.JSONObject.toJSONString(resultData);
                    com.alibaba.fastjson.JSONObject jsonObj = com.alibaba.fastjson.JSONObject.parseObject(jsonStr);
                    return VariableParseUtil.extractJsonFieldValue(jsonObj, fieldKey);
                } catch (Exception e) {
                    log.warn("Map转JSONObject失败，直接key查找: {}", e.getMessage());
                    // 直接尝试key查找
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) resultData;
                    // The fallback does only a plain lookup with the whole fieldKey as the map
                    // key.
                    return map.get(fieldKey);
                }
            }
            
            // 3. 如果是字符串，尝试解析为JSON后提取
            if (resultData instanceof String) {
                // The trimmed copy is used only to detect a leading bracket; the untrimmed string
                // is what gets parsed.
                String resultStr = ((String) resultData).trim();
                try {
                    com.alibaba.fastjson.JSON jsonData = null;
                    if (resultStr.startsWith("[")) {
                        jsonData = com.alibaba.fastjson.JSONArray.parseArray((String) resultData);
                    } else if (resultStr.startsWith("{")) {
                        jsonData = com.alibaba.fastjson.JSONObject.parseObject((String) resultData);
                    }
                    
                    // Strings starting with neither "[" nor "{" skip parsing and fall through to
                    // the fixed field names below.
                    if (jsonData != null) {
                        return VariableParseUtil.extractJsonFieldValue(jsonData, fieldKey);
                    }
                } catch (Exception e) {
                    log.warn("结果数据不是JSON格式，返回原始字符串");
                }
                
                // 如果不是JSON格式或提取失败，常用字段直接返回字符串本身
                if ("outputText".equals(fieldKey) || "result".equals(fieldKey) || "response".equals(fieldKey)) {
                    // For example, a plain-text answer requested as "outputText" comes back whole;
                    // any other field name on non-JSON text gives null.
                    return resultData;
                }
                // 其他字段无法提取，返回null
                return null;
            }
            
            // 4. 如果不是JSON，也不是字符串/Map，常用字段直接返回对象本身
            if ("result".equals(fieldKey) || "data".equals(fieldKey)) {
                // For results of any other type, only the names "result" and "data" return the
                // whole object.
                return resultData;
            }
            
            // 无法提取到值，返回null（由调用方输出警告）
            return null;
            
        } catch (Exception e) {
            log.error("提取结果字段值失败: fieldKey={}, error={}", fieldKey, e.getMessage());
            return null;
        }
    }

    /**
     * 将结果值转换为可序列化的安全类型
     * 
     * 变量持久化约束：
     * - 如果是 null 或基本类型（String、Number、Boolean）：直接返回
     * - 如果是复杂对象：转换为 JSON 字符串存储
     * 
     * @param value 提取的结果值（可能是任意类型）
     * @return 可安全存储到流程变量的值
     */
    private Object toSerializableValue(Object value) {
        if (value == null) {
            return null;
        }
        
        // 基本类型直接返回
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            // Strings, numbers and booleans pass through unchanged. Anything else, such as a List
            // of 1 and 2, is stored as the JSON text "[1,2]".
            return value;
        }
        
        // 复杂对象转换为 JSON 字符串
        return com.alibaba.fastjson.JSONObject.toJSONString(value);
    }
}
