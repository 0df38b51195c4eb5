/*
 * Runs a Flowable service task that calls an HTTP endpoint described by a JSON extension attribute
 * on the current flow element, then copies parts of the response into process variables. execute
 * loads the config through VariableParseUtil and resolves ${} and #{} placeholders in the URL,
 * input params and headers. A URL not starting with "http" is made absolute against
 * RestUtil.getBaseUrl() and gets token and timestamp headers filled in. The request goes through
 * RestUtil.request inside a retry loop, and outputParamsList is applied only after a 2xx response.
 * Exceptions raised inside execute are caught and printed rather than propagated to the engine.
 */
package org.jeecg.modules.extbpm.listener.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.extbpm.listener.service.util.VariableParseUtil;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * API 服务任务 Delegate
 * 任务扩展属性：KEY=apiServiceTaskConfig（JSON 格式）
 *
 * apiServiceTaskConfig JSON 结构：
 * {
 *   "apiUrl": "http://api.example.com/api/test",   // 接口地址，${} 语法可引用表单/流程变量
 *   "method": "GET,POST,PUT,DELETE",               // 请求方式
 *   "timeout": 30000,                              // 超时时间(ms)，0=使用默认
 *   "retryCount": 1,                               // 重试次数
 *   "inputParamsList": [                           // 入参映射
 *     { "key": "接口字段", "value": "${流程变量}" }   // value 支持 ${} 引用流程变量
 *   ],
 *   "headersList": [                               // 请求头映射
 *     { "key": "Auth", "value": "Bearer xxx" },    // value 支持 ${} 引用流程变量
 *     { "key": "Lang", "value": "zh_CN" }          // 也支持直接写固定值
 *   ],
 *   "outputParamsList": [                          // 出参映射：接口响应字段 → 流程变量
 *     { "key": "data", "value": "res" },
 *     { "key": "nickname", "value": "name" },
 *     { "key": "code", "value": "statusCode" }
 *   ]
 * }
 */
@Slf4j
public class ApiServiceTaskDelegate implements JavaDelegate {

    /**
     * Extension element key under which the Base64-encoded task config is stored;
     * parseTaskExtendJson reads the "value" attribute of the first element with this key.
     */
    public static final String API_SERVICE_TASK_CONFIG = "apiServiceTaskConfig";

    @Override
    public void execute(DelegateExecution execution) {
        log.info("ApiServiceTaskDelegate 已经执行已经执行！");

        try {
            // 1. 获取当前任务节点的 FlowElement
            FlowElement flowElement = execution.getCurrentFlowElement();

            // 2. 解析任务扩展 JSON 配置
            JSONObject json = VariableParseUtil.parseTaskExtendJson(flowElement, API_SERVICE_TASK_CONFIG);
            log.info("ApiServiceTaskDelegate 解析到的JSON配置：" + json);

            // A missing element, or an attribute that is empty, "null" or "undefined", arrives
            // here as null, so the task finishes without calling anything.
            if (json == null) {
                log.warn("未找到API服务任务配置，跳过接口调用");
                return;
            }

            // 提取各配置项（API URL 支持 ${} 语法引用流程变量）
            String url = json.getString("apiUrl");
            if (url != null && !url.isEmpty()) {
                Object replaced = VariableParseUtil.parseVariableValue(url, execution);
                if (replaced != null) {
                    url = replaced.toString();
                }
            }
            String method = json.getString("method");
            // getIntValue yields 0 for absent keys. A timeout of 0 lets RestUtil use its default,
            // and a retryCount of 0 still gives one attempt through Math.max below.
            int timeout = json.getIntValue("timeout");
            int retryCount = json.getIntValue("retryCount");

            // 3. 解析入参映射（inputParamsList）
            JSONArray inputParamsList = json.getJSONArray("inputParamsList");
            JSONObject inputParams = new JSONObject();
            log.info("===== API入参映射 开始 =====");
            log.debug("inputParamsList(原始配置, size={}) = {}", inputParamsList == null ? 0 : inputParamsList.size(), inputParamsList);
            if (inputParamsList != null) {
                for (int i = 0; i < inputParamsList.size(); i++) {
                    JSONObject param = inputParamsList.getJSONObject(i);
                    String key = param.getString("key");
                    String value = param.getString("value");
                    // 解析变量值（支持 ${} 和 #{} 变量）
                    Object actualValue = VariableParseUtil.parseVariableValue(value, execution);
                    // 保留原始类型（数字保持Integer/Long等，不转为字符串）
                    inputParams.put(key, actualValue != null ? actualValue : "");
                    log.info("[API入参] {} = {}", key, actualValue);
                }
            }
            log.debug("inputParams(传给API的最终参数, size={}) = {}", inputParams.size(), inputParams);
            log.info("===== API入参映射 结束 =====");

            // 4. 解析请求头映射（headersList）
            JSONArray headersList = json.getJSONArray("headersList");
            JSONObject headersJson = new JSONObject();
            log.info("===== API请求头映射 开始 =====");
            log.debug("headersList(原始配置, size={}) = {}", headersList == null ? 0 : headersList.size(), headersList);
            if (headersList != null) {
                for (int i = 0; i < headersList.size(); i++) {
                    JSONObject header = headersList.getJSONObject(i);
                    String key = header.getString("key");
                    String value = header.getString("value");
                    // 解析变量值（支持 ${} 和 #{} 变量）
                    Object actualValue = VariableParseUtil.parseVariableValue(value, execution);
                    // Unlike input params, header values are always stringified; a null resolution
                    // is sent as an empty header.
                    headersJson.put(key, actualValue != null ? actualValue.toString() : "");
                    log.info("[API请求头] {} = {}", key, actualValue);
                }
            }
            log.debug("headersJson(传给API的最终请求头, size={}) = {}", headersJson.size(), headersJson);
            log.info("===== API请求头映射 结束 =====");

            // 5. 调用内部接口（URL 为相对路径时，拼接 RestUtil.getBaseUrl()）
            // 如果是jeecg内部接口再自动添加token
            if (url != null && !url.isEmpty() && !url.startsWith("http")) {
                if (url.startsWith("/")) {
                    url = RestUtil.getBaseUrl() + url;
                } else {
                    url = RestUtil.getBaseUrl() + "/" + url;
                }
                // 内部连接自动添加 Token 请求头（如果配置中没有手动添加）
                if (headersJson == null) {
                    headersJson = new JSONObject();
                }
                // 如果没有 X-Access-Token，尝试从系统上下文获取
                if (!headersJson.containsKey("X-Access-Token")) {
                    // For this key, getSystemContextValue first tries JWT user system data, then
                    // signs a fresh token for a service account.
                    Object tokenValue = VariableParseUtil.getSystemContextValue("x-access-token");
                    if (tokenValue != null) {
                        headersJson.put("X-Access-Token", tokenValue.toString());
                        log.info("内部连接自动添加请求头: {}", "X-Access-Token");
                    }
                }
                // 如果没有 X-TIMESTAMP，尝试从系统上下文获取
                if (!headersJson.containsKey("X-TIMESTAMP")) {
                    Object timestampValue = VariableParseUtil.getSystemContextValue("x-timestamp");
                    if (timestampValue != null) {
                        headersJson.put("X-TIMESTAMP", timestampValue.toString());
                        log.info("内部连接自动添加请求头: {} = {}", "X-TIMESTAMP", timestampValue);
                    }
                }
            }
            // Also reached when the URL resolved to an empty string; the task then logs a warning
            // and sets no variables.
            if (url != null && !url.isEmpty()) {
                boolean apiSuccess = false;
                String responseBody = "";
                int responseCode = 0;

                // 重试逻辑
                for (int attempt = 1; attempt <= Math.max(1, retryCount); attempt++) {
                    try {
                        log.info("API调用尝试第 {} 次，URL: {}", attempt, url);

                        // 构建 HttpHeaders
                        HttpHeaders headers = new HttpHeaders();
                        if (!headersJson.isEmpty()) {
                            for (String key : headersJson.keySet()) {
                                headers.add(key, headersJson.getString(key));
                            }
                        }

                        // 根据 method 调用 RestUtil
                        HttpMethod httpMethod = HttpMethod.valueOf(method != null ? method.toUpperCase() : "GET");

                        // 根据请求方式决定参数传递方式
                        String requestUrl = url;
                        JSONObject urlParams = null;
                        Object requestBodyParams = null;

                        // GET with a URL that already has "?": the encoded params are joined after
                        // the existing query via appendQueryString. Otherwise they go to RestUtil
                        // as urlParams.
                        if (HttpMethod.GET.equals(httpMethod) && !inputParams.isEmpty()) {
                            // GET请求：参数拼接到URL
                            if (url.contains("?")) {
                                requestUrl = appendQueryString(url, RestUtil.asUrlVariables(inputParams));
                            } else {
                                urlParams = inputParams;
                            }
                        } else if (!inputParams.isEmpty() && (HttpMethod.POST.equals(httpMethod) || HttpMethod.PUT.equals(httpMethod) || HttpMethod.PATCH.equals(httpMethod))) {
                            // POST/PUT/PATCH请求：参数作为BodyData
                            requestBodyParams = inputParams;
                        }

                        ResponseEntity<String> response = RestUtil.request(
                                requestUrl,
                                httpMethod,
                                headers,
                                urlParams,
                                requestBodyParams,
                                String.class,
                                timeout > 0 ? timeout : 0
                        );
                        responseCode = response.getStatusCode().value();
                        responseBody = response.getBody() != null ? response.getBody() : "";
                        log.info("===== API调用结果 开始 =====");
                        log.info("responseCode = {}", responseCode);
                        log.info("responseBody = {}", responseBody);
                        log.info("===== API调用结果 结束 =====");

                        // 判断成功
                        if (responseCode >= 200 && responseCode < 300) {
                            apiSuccess = true;
                            break;
                        }
                    } catch (Exception apiEx) {
                        log.error("API调用第 {} 次失败: {}", attempt, apiEx.getMessage());
                        // apiError is written only when the final attempt throws. A final non-2xx
                        // response without an exception leaves it unset.
                        if (attempt == Math.max(1, retryCount)) {
                            execution.setVariable("apiError", apiEx.getMessage());
                        }
                    }
                }

                // 6. 解析出参映射（outputParamsList）并设置到流程变量
                JSONArray outputParamsList = json.getJSONArray("outputParamsList");
                // On failure, output mapping is skipped entirely, so no mapped process variable is
                // touched.
                if (outputParamsList != null && apiSuccess) {
                    log.info("===== API输出参数映射 开始 =====");
                    log.debug("outputParamsList(原始配置, size={}) = {}", outputParamsList.size(), outputParamsList);
                    try {
                        // 尝试解析接口返回的 body：支持 JSON 对象/数组/纯文本
                        Object responseRoot = null;
                        // The shape is chosen by the first non-blank character. Plain text, or
                        // JSON that fails to parse, leaves responseRoot null, so only the empty
                        // key and the reserved whole-body and status keys can still yield values.
                        if (responseBody != null && !responseBody.isEmpty()) {
                            String trimmed = responseBody.trim();
                            try {
                                if (trimmed.startsWith("[")) {
                                    responseRoot = JSONArray.parseArray(responseBody);
                                } else if (trimmed.startsWith("{")) {
                                    responseRoot = JSONObject.parseObject(responseBody);
                                }
                                // 否则按纯文本处理，responseRoot 保持 null
                            } catch (Exception jsonEx) {
                                log.warn("响应不是JSON格式，将作为普通文本处理: {}", jsonEx.getMessage());
                            }
                        }

                        for (int i = 0; i < outputParamsList.size(); i++) {
                            JSONObject outputParam = outputParamsList.getJSONObject(i);
                            String returnApiField = outputParam.getString("key");    // 接口返回字段（相对于responseBody的路径）
                            String inVariableField = outputParam.getString("value"); // 要设置的流程变量名

                            Object extractedValue = null;

                            // 特殊字段处理：response/body/responseBody 表示整个响应body
                            if (returnApiField == null || returnApiField.isEmpty()) {
                                // An empty key maps the whole parsed root, or the raw text if
                                // parsing gave nothing.
                                extractedValue = responseRoot != null ? responseRoot : responseBody;
                            } else if ("response".equalsIgnoreCase(returnApiField) || "body".equalsIgnoreCase(returnApiField) || "responseBody".equalsIgnoreCase(returnApiField)) {
                                // 直接取整个 responseBody 字符串
                                extractedValue = responseBody;
                            } else if ("status".equalsIgnoreCase(returnApiField) || "code".equalsIgnoreCase(returnApiField) || "responseCode".equalsIgnoreCase(returnApiField)) {
                                // These names are reserved. "code" maps the HTTP status, such as
                                // 200, not a "code" field in the body.
                                extractedValue = responseCode;
                            } else if (responseRoot != null) {
                                // 从 JSON 对象/数组里按路径提取字段值
                                extractedValue = VariableParseUtil.extractJsonFieldValue(responseRoot, returnApiField);
                            }

                            // 将提取到的值写入流程变量
                            if (extractedValue != null) {
                                // Only non-null values are written, so a variable from an earlier
                                // run keeps its old value when extraction fails.
                                execution.setVariable(inVariableField, extractedValue);
                                log.info("[API返回结果] {} --> {} = {}", returnApiField, inVariableField, extractedValue);
                            } else {
                                log.warn("[API返回结果] {} --> {} = null (未能从响应中提取到值)", returnApiField, inVariableField);
                            }
                        }
                    } catch (Exception parseEx) {
                        // The catch sits outside the loop, so an exception stops the remaining
                        // entries; variables already set stay set.
                        log.warn("映射输出参数失败: {}", parseEx.getMessage());
                    }
                    log.info("===== API输出参数映射 结束 =====");
                }
            } else {
                log.warn("API URL配置为空，跳过接口调用");
            }

        } catch (Exception e) {
            // The exception is only printed, so the engine continues as if the task succeeded.
            e.printStackTrace();
        }
    }

    /**
     * 在URL后拼接查询参数字符串。
     * 若URL已以 ? 或 & 结尾，直接拼接；否则自动补 & 分隔符。
     */
    static String appendQueryString(String url, String queryString) {
        // Called only when the URL already contains "?", so "&" is the default joiner. Example:
        // "h/a?x=1" + "y=2" gives "h/a?x=1&y=2", while "h/a?" + "y=2" gives "h/a?y=2".
        String separator = (url.endsWith("?") || url.endsWith("&")) ? "" : "&";
        return url + separator + queryString;
    }
}
