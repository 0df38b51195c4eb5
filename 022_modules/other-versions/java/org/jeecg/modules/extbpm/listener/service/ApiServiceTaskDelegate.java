/*
 * Runs as a Flowable service task that reads an API call configuration from the current flow
 * element's extension JSON, calls the configured HTTP endpoint through RestUtil and copies chosen
 * response fields into process variables. Parameter and header values are first resolved against
 * the execution by VariableParseUtil. URLs without an http prefix get RestUtil's base URL and,
 * when not configured, a token and timestamp header taken from the system context. The call is
 * retried up to the configured count. Exceptions are logged or printed and not rethrown, so the
 * process carries on even when the call fails.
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
 * 工作流程中的接口任务执行器
 * 负责解析接口配置并调用相应的HTTP接口
 */
@Slf4j
public class ApiServiceTaskDelegate implements JavaDelegate {
    /**
     * Key under which the node's extension JSON is looked up; a node without it has nothing to
     * call.
     */
    public static final String API_SERVICE_TASK_CONFIG = "apiServiceTaskConfig";

    /**
     * Steps run in a fixed order: read config, resolve params and headers, complete the URL, call
     * with retries, then map outputs. The outer catch swallows every exception, so the engine
     * never sees a failure; the only trace left in the process is the apiError variable.
     */
    @Override
    public void execute(DelegateExecution execution) {
        log.info("ApiServiceTaskDelegate 已经执行已经执行！");
        try {
            // 获取当前流程元素和扩展属性
            FlowElement flowElement = execution.getCurrentFlowElement();
            // A null result means the node carries no usable configuration, and the task ends
            // without any call.
            JSONObject apiServiceTaskConfig = VariableParseUtil.parseTaskExtendJson(flowElement, API_SERVICE_TASK_CONFIG);
            log.info("ApiServiceTaskDelegate 解析到的JSON配置：" + apiServiceTaskConfig);
            
            if (apiServiceTaskConfig == null) {
                log.warn("未找到API服务任务配置，跳过接口调用");
                return;
            }
            
            // 获取接口基本信息
            String apiUrl = apiServiceTaskConfig.getString("apiUrl");
            String method = apiServiceTaskConfig.getString("method");
            // getIntValue yields 0 for a missing key, so an absent timeout becomes 0 and an absent
            // retryCount still gives one attempt in the loop below.
            int timeout = apiServiceTaskConfig.getIntValue("timeout");
            int retryCount = apiServiceTaskConfig.getIntValue("retryCount");
            
            JSONArray inputParamsList = apiServiceTaskConfig.getJSONArray("inputParamsList");
            JSONObject processedParams = new JSONObject();

            if (inputParamsList != null) {
                for (int i = 0; i < inputParamsList.size(); i++) {
                    JSONObject param = inputParamsList.getJSONObject(i);
                    String paramKey = param.getString("key");
                    String paramValue = param.getString("value");
                    
                    // 使用VariableParseUtil解析参数表达式的值
                    Object parsedValue = VariableParseUtil.parseVariableValue(paramValue, execution);
                    // An unresolved expression is sent as an empty string rather than dropped. For
                    // example, key "id" whose expression resolves to null is still sent as id="".
                    // A repeated key overwrites the earlier one.
                    processedParams.put(paramKey, parsedValue != null ? parsedValue : "");
                }
            }
            
            // 解析请求头
            JSONArray headersArray = apiServiceTaskConfig.getJSONArray("headersList");
            JSONObject headers = new JSONObject();
            
            if (headersArray != null) {
                for (int i = 0; i < headersArray.size(); i++) {
                    JSONObject headerData = headersArray.getJSONObject(i);
                    String headerName = headerData.getString("key");
                    String headerValue = headerData.getString("value");

                    // 使用VariableParseUtil解析头部表达式的值
                    Object parsedValue = VariableParseUtil.parseVariableValue(headerValue, execution);
                    // Header values are stored as strings because they are copied into HttpHeaders
                    // with getString later; a repeated header name keeps only its last value.
                    headers.put(headerName, parsedValue != null ? parsedValue.toString() : "");
                }
            }
            //如果应用没有带http 表示内部请求
            if (apiUrl != null && !apiUrl.isEmpty() && !apiUrl.startsWith("http")) {
                // 相对路径，拼接基础URL
                if (apiUrl.startsWith("/")) {
                    // A leading slash is kept as is, so base + "/sys/user" is joined directly,
                    // while "sys/user" goes through the next branch, which inserts the slash.
                    apiUrl = RestUtil.getBaseUrl() + apiUrl;
                } else {
                    apiUrl = RestUtil.getBaseUrl() + "/" + apiUrl;
                }
                if (headers == null) {
                    headers = new JSONObject();
                }
                // 自动添加登录令牌到请求头（如果未配置）
                if (!headers.containsKey("X-Access-Token")) {
                    // Only filled in when the configuration has no such header, so an explicitly
                    // configured token always wins.
                    Object token = VariableParseUtil.getSystemContextValue("x-access-token");
                    if (token != null) {
                        headers.put("X-Access-Token", token.toString());
                        log.info("内部连接自动添加请求头: {}", "X-Access-Token");
                    }
                }
                // 自动添加时间戳到请求头（如果未配置）
                if (!headers.containsKey("X-TIMESTAMP")) {
                    Object timestamp = VariableParseUtil.getSystemContextValue("x-timestamp");
                    if (timestamp != null) {
                        headers.put("X-TIMESTAMP", timestamp.toString());
                        log.info("内部连接自动添加请求头: {} = {}", "X-TIMESTAMP", timestamp);
                    }
                }
            }
            // Checked after the prefix step, which only runs for non-empty URLs, so a missing URL
            // still ends the task here without a request.
            if (apiUrl == null || apiUrl.isEmpty()) {
                log.warn("API URL配置为空，跳过接口调用");
                return;
            }
            
            // 使用RestUtil调用HTTP接口
            boolean success = false;
            String responseBody = "";
            int responseCode = 0;
            
            // The attempt count never drops below one: retryCount 0 or -2 gives one attempt, and 3
            // gives up to three. There is no pause between attempts, and the loop stops at the
            // first 2xx.
            for (int i = 0; i < Math.max(1, retryCount); i++) {
                try {
                    log.info("API调用尝试第 {} 次，URL: {}", i + 1, apiUrl);
                    
                    // 设置请求头
                    HttpHeaders httpHeaders = new HttpHeaders();
                    // Headers are rebuilt for every attempt from the same resolved map, so each
                    // retry sends identical headers.
                    if (headers != null && !headers.isEmpty()) {
                        for (String key : headers.keySet()) {
                            httpHeaders.add(key, headers.getString(key));
                        }
                    }
                    
                    // 根据HTTP方法构建请求
                    ResponseEntity<String> response;
                    // A null method falls back to GET; upper-casing lets a config value such as
                    // "post" match the enum.
                    HttpMethod httpMethod = HttpMethod.valueOf(method != null ? method.toUpperCase() : "GET");
                    
                    // 构建 getParams 和 postData
                    JSONObject getParams = null;
                    JSONObject postData = null;
                    
                    // Placement follows the HttpMethod above. Only GET puts parameters in the
                    // query, and only POST, PUT or PATCH put them in the body. Any other method,
                    // or empty parameters, sends neither.
                    if (HttpMethod.GET.equals(httpMethod) && !processedParams.isEmpty()) {
                        // GET 请求：参数放在 URL 参数中，body 为 null
                        getParams = processedParams;
                    } else if (processedParams != null && !processedParams.isEmpty() && 
                               (HttpMethod.POST.equals(httpMethod) || HttpMethod.PUT.equals(httpMethod) || HttpMethod.PATCH.equals(httpMethod))) {
                        // 其他请求：参数放在请求 body 中
                        postData = processedParams;
                    }
                    
                    // 使用带 timeout 的 request 方法
                    response = RestUtil.request(apiUrl, httpMethod, httpHeaders, getParams, postData, String.class, timeout > 0 ? timeout : 0);
                    
                    // 处理响应
                    responseCode = response.getStatusCodeValue();
                    // A null body is stored as an empty string, so the output mapping below never
                    // works on null text.
                    String body = response.getBody();
                    responseBody = body != null ? body : "";
                    
                    log.info("API响应状态码: {}", responseCode);
                    log.info("API响应内容: {}", responseBody);
                    
                    // A non-2xx reply that returns normally counts as a failed attempt;
                    // responseCode and responseBody then hold the last attempt's values.
                    if (responseCode >= 200 && responseCode < 300) {
                        success = true;
                        break;
                    }
                } catch (Exception e) {
                    log.error("API调用第 {} 次失败: {}", i + 1, e.getMessage());
                    // apiError is written only when the final attempt throws; earlier exceptions
                    // and a final non-2xx response leave it unset.
                    if (i == Math.max(1, retryCount) - 1) {
                        execution.setVariable("apiError", e.getMessage());
                    }
                }
            }
            JSONArray outputParamsList = apiServiceTaskConfig.getJSONArray("outputParamsList");
            // Outputs are mapped only after a 2xx response; otherwise no output variable is
            // touched.
            if (outputParamsList == null || !success) {
                return;
            }
            //把数据存到流程变量中
            try {
                // 尝试解析JSON响应
                JSONObject responseJson = null;
                try {
                    // A body that is not a JSON object, such as plain text, fails here and leaves
                    // responseJson null, which switches to the text rules below.
                    responseJson = JSONObject.parseObject(responseBody);
                } catch (Exception e) {
                    log.warn("响应不是JSON格式，将作为普通文本处理: {}", e.getMessage());
                }
                
                for (int i = 0; i < outputParamsList.size(); i++) {
                    JSONObject outParam = outputParamsList.getJSONObject(i);
                    // Here "key" names the response field to read and "value" names the process
                    // variable to write.
                    String keyMapping = outParam.getString("key");
                    String valueMapping = outParam.getString("value");
                    
                    Object mappedValue = null;
                    if (responseJson != null) {
                        // JSON格式响应，提取字段值
                        mappedValue = VariableParseUtil.extractJsonFieldValue(responseJson, keyMapping);
                    } else {
                        // 非JSON响应，根据映射关系处理
                        if ("response".equals(keyMapping) || "body".equals(keyMapping) || "responseBody".equals(keyMapping)) {
                            mappedValue = responseBody;
                        } else if ("status".equals(keyMapping) || "code".equals(keyMapping) || "responseCode".equals(keyMapping)) {
                            mappedValue = responseCode;
                        }
                    }
                    
                    // Null values are skipped, so an existing variable is never overwritten with
                    // null.
                    if (mappedValue != null) {
                        execution.setVariable(valueMapping, mappedValue);
                        log.info("存到流程变量中参数 -> {} = {}", valueMapping, mappedValue);
                    }
                }
            } catch (Exception e) {
                // A failure part-way keeps the variables already written for earlier entries.
                log.warn("映射输出参数失败: {}", e.getMessage());
            }
            
        } catch (Exception e) {
            // 打印错误的堆栈信息
            e.printStackTrace();
        }
    }
}
