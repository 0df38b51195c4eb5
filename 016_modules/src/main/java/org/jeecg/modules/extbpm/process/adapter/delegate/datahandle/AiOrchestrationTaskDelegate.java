/*
 * Runs an airag-flow from a Flowable service task and copies parts of its result back into process
 * variables. execute first calls the base class init, then buildInputs turns the inputParams
 * configuration into a parameter map, resolving "${name}" references against the execution. It
 * then calls runAiragFlow synchronously, and applyOutputs writes the result back through
 * normalizeResult, extractByPath and toSerializableValue. Any exception along this path goes to
 * the inherited handleException. The ISysBaseAPI reference is looked up lazily and kept in a
 * static field shared by every instance.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * AI编排节点服务代理类
 *
 * 支持的配置（childAttr）：
 * - aiProcessId：调用的 airag-flow 流程 ID
 * - inputParams：输入参数映射
 *   - name / key / target：airag-flow 输入参数名
 *   - value / source / sourceExpression：常量，或 ${变量名} 引用当前流程变量
 * - returnResults：返回结果映射
 *   - field / key / source：airag-flow 返回结果的字段路径，如 data.result
 *   - variable / value / target：要写入当前 BPM 流程的变量名
 */
@Scope("prototype")
@Component("aiOrchestrationTaskDelegate")
@Slf4j
public class AiOrchestrationTaskDelegate extends BaseDataDelegate implements JavaDelegate {

    /**
     * Matches only when the whole trimmed value is one placeholder, so "${a}" is a reference while
     * "x ${a}" or "${a}b" stays a literal string.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("^\\$\\{([^}]+)}$");

    /**
     * Filled on the first getSysBaseAPI call and reused afterwards, even though the delegate bean
     * itself is prototype-scoped.
     */
    private static ISysBaseAPI sysBaseAPI;

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入 AI 编排节点 AiOrchestrationTaskDelegate-----------");

        // 初始化节点属性、流程变量等
        if (!init(delegateExecution) || childAttr == null) {
            // Returning normally here lets the process move past this node without calling the
            // flow or setting any variables.
            log.warn("AI 编排节点初始化失败，节点配置缺失，processInstanceId={}", delegateExecution.getProcessInstanceId());
            return;
        }

        String aiProcessId = childAttr.getAiProcessId();
        // A missing flow id is skipped the same way: logged and no exception.
        if (oConvertUtils.isEmpty(aiProcessId)) {
            log.warn("AI 编排节点 aiProcessId 为空，跳过执行，nodeId={}", activityId);
            return;
        }

        try {
            // Input parameters are resolved before the call, so the values sent are the process
            // variables as they stand at this moment.
            Map<String, Object> inputs = buildInputs(childAttr.getInputParams(), delegateExecution);

            // Requests a non-streaming run, so runAiragFlow returns one result object that
            // applyOutputs can map.
            AiragFlowDTO params = AiragFlowDTO.builder()
                    .flowId(aiProcessId)
                    .inputParams(inputs)
                    .isStream(false)
                    .build();

            log.info("AI 编排节点调用 airag-flow，flowId={}，inputs={}", aiProcessId, inputs);
            Object resultData = getSysBaseAPI().runAiragFlow(params);

            log.info("===== AI流程执行结果 开始 =====");
            log.info("resultData => {}", resultData);
            log.info("===== AI流程执行结果 结束 =====");

            // A null result is thrown into the catch below, so it reaches handleException instead
            // of silently leaving the output variables unset.
            if (resultData == null) {
                throw new RuntimeException("AI流程执行失败，返回结果为 null");
            }

            applyOutputs(childAttr.getReturnResults(), resultData, delegateExecution);

        } catch (Exception e) {
            // This catch covers input building, the remote call and the variable write-back alike.
            log.error("AI 编排节点执行异常，节点 ID=" + activityId, e);
            // 复用父类统一异常处理
            handleException(e);
        }
    }

    /**
     * 按 inputParams 构建 airag-flow 入参
     *
     * 数据流（源字段 -> 目标字段）：
     *   当前 BPM 流程变量 -> airag-flow 流程输入参数
     *
     * 字段映射：
     * - key（目标）：inputParams[].name / key / target（airag-flow 输入参数名）
     * - value（源）：inputParams[].value / source / sourceExpression
     *               支持 "${变量名}" 占位，从 delegateExecution 中取值；否则为常量
     *
     * 输出：inputs（Map<参数名, 参数值>），最终作为 airag-flow 的 inputParams
     */
    private Map<String, Object> buildInputs(JSONArray inputParams, DelegateExecution execution) {
        // A LinkedHashMap keeps the configured order; with no configuration the flow is still
        // called, with an empty map.
        Map<String, Object> inputs = new LinkedHashMap<>();
        if (inputParams == null || inputParams.isEmpty()) {
            return inputs;
        }

        log.info("===== AI输入参数映射 开始 =====");
        // 原始输入参数配置
        log.debug("inputParams(原始配置, size={}) = {}", inputParams.size(), inputParams);

        for (int i = 0; i < inputParams.size(); i++) {
            JSONObject item = inputParams.getJSONObject(i);
            if (item == null) {
                continue;
            }

            // 入参名：name（兼容 key / target）
            String paramName = firstNonEmpty(item.getString("name"),
                    item.getString("key"),
                    item.getString("target"));
            // 源表达式：value（兼容 source / sourceExpression），${var} 占位后续解析
            String rawValue = firstNonEmpty(item.getString("value"),
                    item.getString("source"),
                    item.getString("sourceExpression"));

            // Entries with no parameter name are dropped even when they carry a value.
            if (oConvertUtils.isEmpty(paramName)) {
                continue;
            }

            // A null result, from an absent value or an unset variable, is sent as an empty
            // string. For example, "${amount}" with no amount variable sends amount="". The log
            // line below still prints null.
            Object actual = parseVariableValue(rawValue, execution);
            // 最终取值：从 BPM 变量或常量解析
            inputs.put(paramName, actual == null ? "" : actual);
            log.info("[AI入参] {} = {}", paramName, actual);
        }

        // 最终传给AI流程的参数
        log.debug("inputs(传给AI流程的最终参数, size={}) = {}", inputs.size(), inputs);
        log.info("===== AI输入参数映射 结束 =====");

        return inputs;
    }

    /**
     * 按 returnResults 将 airag-flow 返回结果写回当前 BPM 流程变量
     *
     * 数据流（源字段 -> 目标字段）：
     *   airag-flow 返回结果（JSON，dataKV）-> 当前 BPM 流程变量
     *
     * 字段映射：
     * - key（源）：returnResults[].field / key / source（airag-flow 结果字段路径，如 data.result）
     * - value（目标）：returnResults[].variable / value / target（要写入的 BPM 变量名）
     *
     * 规则：
     * 1. 返回 JSON 对象时，按 field 指定的路径从结果中取值；不配置 field 则整个返回结果整体赋值
     * 2. 返回字符串/文本或 JSON 数组时，不能进行对象属性解析，只能整体赋值给 variable
     *    - field 为空或不为空：都将整个结果赋值给 variable
     */
    private void applyOutputs(JSONArray returnResults, Object resultData, DelegateExecution execution) {
        // With no mapping configured, the result is only logged and discarded.
        if (returnResults == null || returnResults.isEmpty()) {
            return;
        }

        log.info("===== AI输出参数映射 开始 =====");
        // 原始返回结果映射配置
        log.info("returnResults(原始配置, size={}) = {}", returnResults.size(), returnResults);

        // Only a JSON object (a Map) counts as structured; JSON arrays and plain text are not. The
        // JSONObject is built once and reused for every mapping entry.
        Object normalizedResult = normalizeResult(resultData);
        boolean structured = normalizedResult instanceof Map;
        JSONObject resultJson = structured ? toJsonObject(normalizedResult) : null;

        for (int i = 0; i < returnResults.size(); i++) {
            JSONObject item = returnResults.getJSONObject(i);
            if (item == null) {
                continue;
            }

            // 源字段：airag-flow 返回结果字段路径（兼容 key / source）
            String fieldPath = firstNonEmpty(item.getString("field"),
                    item.getString("key"),
                    item.getString("source"));
            // 目标变量：要写回的 BPM 流程变量名（兼容 value / target）
            String variableName = firstNonEmpty(item.getString("variable"),
                    item.getString("value"),
                    item.getString("target"));

            // Without a target variable name there is nowhere to write, so the entry is skipped.
            if (oConvertUtils.isEmpty(variableName)) {
                continue;
            }

            // 取值：结构化结果按 field 路径取，否则整体赋值
            Object value = null;
            // For unstructured results the field path is ignored. An array result mapped with
            // field "data.x" still stores the whole array, as a JSON string.
            if (!structured) {
                // 返回字符串：整体赋值
                value = normalizedResult;
            } else {
                // 返回 JSON：field 为空整体赋值，否则按路径取子字段
                value = oConvertUtils.isEmpty(fieldPath) ? normalizedResult : extractByPath(resultJson, fieldPath);
            }

            // A path that resolves to nothing yields null, and that null is still written,
            // replacing any existing value of the variable.
            Object serializable = toSerializableValue(value);
            // 最终写回的 BPM 流程变量（名=value）
            execution.setVariable(variableName, serializable);
            log.info("[AI返回结果] {} → {} = {}", (oConvertUtils.isEmpty(fieldPath) || !structured) ? "(整个结果)" : fieldPath, variableName, serializable);
        }

        log.info("===== AI输出参数映射 结束 =====");
    }

    /**
     * 归一化 airag-flow 返回结果，能解析成 JSON 则转换为Map / List，实现后续按字段取值
     */
    private Object normalizeResult(Object resultData) {
        // Only trimmed text starting with "{" or "[" is parsed. " {\"a\":1} " becomes a
        // JSONObject, while "hello" is returned unchanged.
        if (resultData instanceof String) {
            String trimmed = ((String) resultData).trim();
            try {
                // 纯字符串且为 JSON 格式，可以尝试解析为 JSON 对象
                if (trimmed.startsWith("{")) {
                    return JSON.parseObject(trimmed);
                }
                if (trimmed.startsWith("[")) {
                    return JSON.parseArray(trimmed);
                }
            } catch (Exception ignore) {
                // 解析失败，原样返回文本结果
            }
        }
        // When parsing fails, the original untrimmed string is returned.
        return resultData;
    }

    /**
     * 将结果转成可写入流程变量的简单对象
     */
    private Object toSerializableValue(Object value) {
        if (value == null) {
            return null;
        }
        // Scalars are kept as they are. Maps, lists and any other objects become JSON text, so
        // {"a":1} is stored as the string "{\"a\":1}".
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // 其余类型（Map/列表）转成JSON字符串
        return JSONObject.toJSONString(value);
    }

    /**
     * 将任意对象转成 JSONObject，非对象结果包装到 result 字段
     */
    private JSONObject toJsonObject(Object resultData) {
        // Here it is only called with a Map, so the first two branches are the ones reached. Other
        // maps are copied into a new JSONObject.
        if (resultData instanceof JSONObject) {
            return (JSONObject) resultData;
        }
        if (resultData instanceof Map) {
            return new JSONObject((Map) resultData);
        }
        if (resultData instanceof String) {
            try {
                return JSON.parseObject((String) resultData);
            } catch (Exception ignore) {
                JSONObject wrap = new JSONObject();
                wrap.put("result", resultData);
                return wrap;
            }
        }
        try {
            // The cast fails when toJSON yields a non-object such as an array; the catch then
            // wraps the value under "result".
            return (JSONObject) JSON.toJSON(resultData);
        } catch (Exception ignore) {
            JSONObject wrap = new JSONObject();
            wrap.put("result", resultData);
            return wrap;
        }
    }

    /**
     * 解析请求参数值：
     * - ${变量名}：返回当前流程中对应变量的值
     * - 其他：原样返回字符串
     */
    private Object parseVariableValue(String value, DelegateExecution execution) {
        // A null value becomes an empty string back in buildInputs.
        if (value == null) {
            return null;
        }
        // Trimming applies only to matching. A value that is not a placeholder is returned with
        // its original spaces.
        Matcher m = VAR_PATTERN.matcher(value.trim());
        if (m.matches()) {
            // 提取${}中的变量名，去除空格
            String varName = m.group(1).trim();
            // 从当前流程实例变量域中取值
            return execution.getVariable(varName);
        }
        // 非占位符，直接当字符串返回
        return value;
    }

    /**
     * 按点分路径从 JSON 中取值，支持 a.b[0].c 这类表达式
     */
    private Object extractByPath(JSONObject root, String path) {
        if (root == null || oConvertUtils.isEmpty(path)) {
            return null;
        }

        Object current = root;
        // Each dot-separated segment is an optional name followed by zero or more [n] indexes.
        // "data.items[1][0]" walks data, then items, then element 1, then element 0 of that.
        String[] parts = path.split("\\.");
        for (String part : parts) {
            if (current == null) {
                return null;
            }
            // A segment such as "[0]" has an empty name and indexes the current value directly.
            int bracketIndex = part.indexOf('[');
            String fieldName = bracketIndex >= 0 ? part.substring(0, bracketIndex) : part;

            // 先按字段名取对象
            if (oConvertUtils.isNotEmpty(fieldName)) {
                if (current instanceof JSONObject) {
                    current = ((JSONObject) current).get(fieldName);
                } else if (current instanceof Map) {
                    current = ((Map) current).get(fieldName);
                } else {
                    // Naming a field on a value that is not a map ends the lookup with null.
                    return null;
                }
            }

            // 再处理可能存在的多级数组下标
            int index = bracketIndex;
            while (index >= 0 && current != null) {
                int endIndex = part.indexOf(']', index);
                // An unclosed bracket stops indexing for this segment and keeps the current value,
                // so "items[1" returns the whole items value.
                if (endIndex < 0) {
                    break;
                }
                try {
                    // A non-numeric index such as "[x]" makes the whole lookup return null.
                    int i = Integer.parseInt(part.substring(index + 1, endIndex).trim());
                    if (current instanceof JSONArray) {
                        JSONArray arr = (JSONArray) current;
                        // Out-of-range or negative indexes give null instead of throwing.
                        current = i >= 0 && i < arr.size() ? arr.get(i) : null;
                    } else if (current instanceof List) {
                        List<?> list = (List<?>) current;
                        current = i >= 0 && i < list.size() ? list.get(i) : null;
                    } else {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
                // Searches for the next "[" after this "]", so any text between brackets, as in
                // "a[0]x[1]", is skipped.
                index = part.indexOf('[', endIndex);
            }
        }
        return current;
    }

    /**
     * Returns the first argument that oConvertUtils treats as non-empty, in argument order. This
     * gives the primary key priority over its aliases: name="" with key="k" yields "k".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (oConvertUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 静态获取 ISysBaseAPI，用于调用 airag-flow
     */
    private static ISysBaseAPI getSysBaseAPI() {
        // The bean is fetched from the Spring context on first use and then served from the static
        // field.
        if (sysBaseAPI == null) {
            sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
        }
        return sysBaseAPI;
    }
}
