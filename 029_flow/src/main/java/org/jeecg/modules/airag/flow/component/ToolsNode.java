/*
 * Runs a workflow node that calls a configured HTTP tool and stores the response text in the flow
 * context. process validates the node's options. buildToolArgs then turns each configured tool
 * parameter into a string, resolving placeholders against upstream node outputs and user data.
 * executeTool splits those arguments by their location into path segments, headers, query
 * variables and a JSON or multipart body, then sends the request through RestUtil. With no
 * endpoint configured, the call targets this application on localhost and may be signed through
 * Helper. The current request is handed to header building only for that local target or for the
 * current request's own host.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import javax.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.sign.util.SignUtil;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.consts.FlowConsts;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

/**
 * 工具调用节点 - 用于在工作流中调用HTTP接口工具
 */
@Slf4j
@Component("tools")
public class ToolsNode extends AbstractFlowNode {

    /**
     * Key under which process stores the tool's response text, keyed by this node's id, for later
     * nodes to read.
     */
    public static final String OUTPUT_PARAM_NAME_RESULT = "result";   // 工具调用结果

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent nodeComponent) {
        //step.1 准备数据
        JeecgFlowContext contextBean = getContext(nodeComponent);
        // Node config supplies the id and label used in every FlowNodeException below, plus the
        // options and input parameter bindings.
        FlowNodeConfig flowNodeConfig = getNodeConfig(nodeComponent);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        // 输入参数
        List<FlowNodeConfig.NodeParam> inputParams = flowNodeConfig.getInputParams();

        //step.2 验证节点配置信息
        if (oConvertUtils.isObjectEmpty(flowNodeConfig.getOptions())) {
            // Options are required because every tool setting below is read from them; empty
            // options stop the node before any request is built.
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "节点配置错误");
        }

        //step.3 获取工具配置
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));
        // The options are serialized and parsed again so they can be read as a JSONObject whatever
        // type getOptions returns; the tool settings live under the "tools" key.
        JSONObject toolsOptions = options.getJSONObject("tools");
        if (toolsOptions == null) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "工具配置不能为空");
        }

        // endpoint is read here but only checked inside executeTool, where an empty value switches
        // the call to the local server.
        String toolName = toolsOptions.getString("toolName");
        String path = toolsOptions.getString("path");
        String method = toolsOptions.getString("method");
        String endpoint = toolsOptions.getString("endpoint");

        // toolName is only used for logging and error text, but the node still refuses to run
        // without it.
        if (oConvertUtils.isEmpty(toolName)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "缺少必要参数: toolName");
        }

        // path and method must both be set, so buildUrl and parseHttpMethod never see null from
        // this caller.
        if (oConvertUtils.isEmpty(path) || oConvertUtils.isEmpty(method)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "缺少必要参数: path或method");
        }

        //step.4 构建toolArgs
        JSONObject toolArgs = buildToolArgs(toolsOptions, flowNodeConfig, contextBean, inputParams);

        // 在工具处理之前获取当前请求的上下文信息
        HttpServletRequest currentHttpRequest = contextBean.getHttpRequest();

        //step.5 执行工具调用
        String result;
        // executeTool catches its own exceptions and returns them as message text. Most failures
        // therefore end up stored as the node's result rather than reaching this catch.
        try {
            result = executeTool(toolsOptions, toolArgs, currentHttpRequest);
        } catch (Exception e) {
            log.error("[FLOW_TOOLS] 调用工具失败: toolName={}, error={}", toolName, e.getMessage(), e);
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "调用工具失败: " + e.getMessage());
        }

        //step.6 结果存储
        contextBean.setContextData(flowNodeConfig.getNodeId(), OUTPUT_PARAM_NAME_RESULT, result);
        // Null-safe length: result is logged as 0 when null, although executeTool replaces a null
        // body with an empty string.
        log.info("[FLOW_TOOLS] 工具执行成功: toolName={}, result length={}", toolName, result != null ? result.length() : 0);
    }

    /**
     * 执行工具调用
     */
    private String executeTool(JSONObject toolsOptions, JSONObject args, HttpServletRequest currentHttpRequest) {
        // path and method are read again from toolsOptions rather than passed in, so this method
        // depends only on the tools JSON, the arguments and the request.
        try {
            String path = toolsOptions.getString("path");
            String method = toolsOptions.getString("method");
            String endpoint = toolsOptions.getString("endpoint");

            // 若endpoint为空，则使用本地项目地址（由服务端配置决定）
            boolean isEmptyBaseUrl = oConvertUtils.isEmpty(endpoint);
            if (isEmptyBaseUrl) {
                String port = SpringContextUtils.getApplicationContext().getEnvironment().getProperty("server.port", "8080");
                String contextPath = SpringContextUtils.getApplicationContext().getEnvironment().getProperty("server.servlet.context-path", "");
                endpoint = "http://localhost:" + port + contextPath;
                log.info("[FLOW_TOOLS] endpoint为空，使用本地地址: {}", endpoint);
            }

            // headersConfig may be null. It is used twice: its entries are copied into the
            // outgoing headers, and its X-Sign key decides whether to sign.
            JSONObject headersConfig = toolsOptions.getJSONObject("headers");

            // 构建完整的URL
            JSONArray parameters = toolsOptions.getJSONArray("toolParameters");
            // toolParameters describes each argument's location; the same array drives URL,
            // header, query and body building, so a parameter lands in one place by its location.
            String url = buildUrl(endpoint, path, parameters, args);

            // 解析HTTP方法
            HttpMethod httpMethod = parseHttpMethod(method);

            // 构建HTTP头
            // 用户的Token与租户只发往本系统：endpoint为空，或与当前请求同一主机
            boolean isOwnServer = isEmptyBaseUrl || (currentHttpRequest != null
                    && currentHttpRequest.getServerName().equalsIgnoreCase(new URL(endpoint).getHost()));
            // isOwnServer uses a case-insensitive host match, so an endpoint on "LOCALHOST"
            // matches a request whose server name is "localhost". new URL can throw for a
            // malformed endpoint; the generic catch below turns that into a failure message.
            HttpHeaders httpHeaders = buildHttpHeaders(headersConfig, parameters, args, isOwnServer ? currentHttpRequest : null);

            // 构建URI变量
            JSONObject urlVariables = buildUrlVariables(parameters, args);

            // 构建请求体
            Object body = buildRequestBody(parameters, args, httpHeaders);

            // 签名验证
            // 如果headers中包含X-Sign字段，则使用签名
            boolean isNeedSign = isEmptyBaseUrl && Helper.checkNeedSign(headersConfig);
            // Signing needs the empty-endpoint case and an X-Sign key in headersConfig. It runs
            // after the body and query variables exist because the signature covers both.
            if (isNeedSign) {
                Helper.applySignature(url, httpHeaders, urlVariables, body);
            }

            // 发送请求
            log.info("[FLOW_TOOLS] 发送请求: url={}, method={}", url, method);
            // urlVariables may be null or empty and body may be null; both are passed as they are
            // to RestUtil.request with a String response type.
            ResponseEntity<String> response = RestUtil.request(url, httpMethod, httpHeaders, urlVariables, body, String.class);

            // A response with no body yields an empty string, so a successful call never stores
            // null.
            return response.getBody() != null ? response.getBody() : "";

        } catch (HttpClientErrorException e) {
            log.error("[FLOW_TOOLS] HTTP请求失败: {}", e.getMessage(), e);
            // Client errors (4xx) are returned as text holding the status code and response body,
            // not thrown, so process still treats them as success.
            return "请求失败: " + e.getStatusCode() + " - " + e.getResponseBodyAsString();
        } catch (Exception e) {
            log.error("[FLOW_TOOLS] 工具执行异常: {}", e.getMessage(), e);
            // Any other exception, including a malformed endpoint URL, becomes a "tool failed"
            // message string instead of propagating.
            return "工具执行失败: " + e.getMessage();
        }
    }

    /**
     * 校验endpoint是否有效
     * 有效性判断：不为空、格式为http://或https://开头、包含有效的主机名/IP
     * @param endpoint API基础地址
     * @return true-有效，false-无效
     */
    private boolean isValidEndpoint(String endpoint) {
        // Empty or null endpoints are invalid before any parsing is tried.
        if (oConvertUtils.isEmpty(endpoint)) {
            return false;
        }

        try {
            // 检查格式：必须是http://或https://开头
            String lowerEndpoint = endpoint.toLowerCase().trim();
            if (!lowerEndpoint.startsWith("http://") && !lowerEndpoint.startsWith("https://")) {
                return false;
            }

            // 使用URL类进行格式校验
            URL url = new URL(endpoint);

            // 检查主机名是否有效
            String host = url.getHost();
            if (oConvertUtils.isEmpty(host)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            // Parsing failures from new URL are logged and reported as invalid rather than thrown.
            log.warn("[FLOW_TOOLS] endpoint格式校验失败: {}, error: {}", endpoint, e.getMessage());
            return false;
        }
    }

    /**
     * 构建完整的URL（包含路径参数）
     */
    private String buildUrl(String baseUrl, String path, JSONArray parameters, JSONObject args) {
        // 确保path以/开头
        String fullPath = path;
        // A path like "user/{id}" becomes "/user/{id}" so that it joins a base URL without a
        // trailing slash correctly.
        if (!path.startsWith("/")) {
            fullPath = "/" + path;
        }

        // 避免baseUrl与path拼接时出现双斜杠
        if (baseUrl.endsWith("/") && fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }

        String url = baseUrl + fullPath;

        // 替换路径参数
        if (parameters != null && args != null) {
            // Path parameters replace every "{name}" occurrence in the whole URL. Path
            // "/user/{id}" with argument id="42" gives "/user/42". A placeholder with no argument
            // value stays in the URL as written.
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject param = parameters.getJSONObject(i);
                if (param != null) {
                    String paramName = param.getString("name");
                    String paramLocation = param.getString("location");
                    if ("Path".equalsIgnoreCase(paramLocation)) {
                        Object value = args.get(paramName);
                        if (value != null) {
                            url = url.replace("{" + paramName + "}", value.toString());
                        }
                    }
                }
            }
        }

        return url;
    }

    /**
     * 构建HTTP头
     */
    private HttpHeaders buildHttpHeaders(JSONObject headersConfig, JSONArray parameters, JSONObject args, HttpServletRequest currentHttpRequest) {
        // Headers are applied in a fixed order, and later steps overwrite earlier ones with the
        // same name: configured headers first, then token and tenant id, then Header-location
        // arguments.
        HttpHeaders httpHeaders = new HttpHeaders();

        // 添加基础配置头
        if (headersConfig != null && !headersConfig.isEmpty()) {
            // Null values in the header config are skipped; all other values are sent as their
            // toString form.
            headersConfig.forEach((key, value) -> {
                if (value != null) {
                    httpHeaders.set(key, value.toString());
                }
            });
        }
        // 设置Token
        String token = TokenUtils.getTokenByRequest(currentHttpRequest);
        // Token and tenant id are read from whatever request executeTool passed, which is null for
        // a host other than the current request's; each is set only when non-empty.
        if (oConvertUtils.isNotEmpty(token)) {
            httpHeaders.set("X-Access-Token", token);
        }
        // 设置TenantId
        String tenantId = TokenUtils.getTenantIdByRequest(currentHttpRequest);
        if (oConvertUtils.isNotEmpty(tenantId)) {
            httpHeaders.set("X-Tenant-Id", tenantId);
        }

        // 添加Header类型的参数
        if (parameters != null && args != null) {
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject param = parameters.getJSONObject(i);
                if (param != null) {
                    String paramName = param.getString("name");
                    String paramLocation = param.getString("location");
                    if ("Header".equalsIgnoreCase(paramLocation)) {
                        Object value = args.get(paramName);
                        if (value != null) {
                            // A Header argument with the same name as a configured header or
                            // X-Access-Token replaces it, because HttpHeaders.set overwrites.
                            httpHeaders.set(paramName, value.toString());
                        }
                    }
                }
            }
        }

        // 默认Content-Type
        if (httpHeaders.getContentType() == null) {
            // JSON is the fallback Content-Type. buildRequestBody may later replace it when Body
            // or Form-Data parameters exist.
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        }

        return httpHeaders;
    }

    /**
     * 构建URI变量（查询参数等）
     * @param parameters 参数列表
     * @param args 用户提供的参数值
     * @return URI变量（所有未指定类型的参数默认作为查询参数）
     */
    private JSONObject buildUrlVariables(JSONArray parameters, JSONObject args) {
        // Returns an empty object when parameters or args are null, but null when both exist and
        // no query value was found; RestUtil and applySignature receive whichever form results.
        JSONObject urlVariables = new JSONObject();

        if (parameters != null && args != null) {
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject param = parameters.getJSONObject(i);
                if (param != null) {
                    String paramName = param.getString("name");
                    String paramLocation = param.getString("location");

                    // 判断参数类型：空值、Query或者其他类型都作为查询参数
                    String location = paramLocation != null ? paramLocation : "";
                    // Query parameters include an explicit "Query" location and any location that
                    // is null or unrecognised. For example, location "Cookie" or a missing
                    // location is sent as a query variable.
                    boolean isQueryParam = "Query".equalsIgnoreCase(location);
                    boolean isOtherType = "Body".equalsIgnoreCase(location) ||
                                        "Form-Data".equalsIgnoreCase(location) ||
                                        "Header".equalsIgnoreCase(location) ||
                                        "Path".equalsIgnoreCase(location);

                    // 排除Body、Form-Data、Header、Path，其他所有类型都作为查询参数
                    if (isQueryParam || !isOtherType) {
                        Object value = args.get(paramName);
                        if (value != null) {
                            // Values keep their argument type here; from buildToolArgs they are
                            // always strings.
                            urlVariables.put(paramName, value);
                        }
                    }
                }
            }
            // An empty result becomes null only on this branch, after at least one parameter was
            // inspected.
            return urlVariables.isEmpty() ? null : urlVariables;
        }

        return urlVariables;
    }

    /**
     * 构建请求体
     * @param parameters 参数列表
     * @param args 用户提供的参数值
     * @param httpHeaders HTTP请求头（用于设置Content-Type）
     * @return 请求体对象（JSON格式或表单格式均为JSONObject，null表示无请求体）
     */
    private Object buildRequestBody(JSONArray parameters, JSONObject args, HttpHeaders httpHeaders) {
        // Without parameters or arguments there is no body and the Content-Type from
        // buildHttpHeaders is left untouched.
        if (parameters == null || args == null) {
            return null;
        }

        // 检查参数类型：是否有Body类型的参数
        boolean hasBody = false;
        boolean hasFormData = false;
        // First pass only records which body locations exist; the values are collected in a second
        // pass for the chosen kind.
        for (int i = 0; i < parameters.size(); i++) {
            JSONObject param = parameters.getJSONObject(i);
            if (param != null) {
                String paramLocation = param.getString("location");
                if ("Body".equalsIgnoreCase(paramLocation)) {
                    hasBody = true;
                } else if ("Form-Data".equalsIgnoreCase(paramLocation)) {
                    hasFormData = true;
                }
            }
        }

        // 如果既有Body又有Form-Data，优先使用Body（JSON格式）
        if (hasBody && hasFormData) {
            log.warn("工具配置同时包含Body和Form-Data类型参数，优先使用Body");
            // With both kinds present, Form-Data parameters are dropped entirely and only Body
            // parameters are sent as JSON.
            hasFormData = false;
        }

        // 根据参数类型构建请求体
        if (hasBody) {
            // JSON格式请求体
            JSONObject body = new JSONObject();
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject param = parameters.getJSONObject(i);
                if (param != null) {
                    String paramName = param.getString("name");
                    String paramLocation = param.getString("location");
                    if ("Body".equalsIgnoreCase(paramLocation)) {
                        Object value = args.get(paramName);
                        if (value != null) {
                            body.put(paramName, value);
                        }
                    }
                }
            }
            // 设置Content-Type为JSON
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            // Content-Type is forced to JSON even when every Body value is null and no body is
            // returned.
            return body.isEmpty() ? null : body;

        } else if (hasFormData) {
            // 表单数据请求体
            JSONObject formData = new JSONObject();
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject param = parameters.getJSONObject(i);
                if (param != null) {
                    String paramName = param.getString("name");
                    String paramLocation = param.getString("location");
                    if ("Form-Data".equalsIgnoreCase(paramLocation)) {
                        Object value = args.get(paramName);
                        if (value != null) {
                            formData.put(paramName, value);
                        }
                    }
                }
            }
            // 设置Content-Type为表单格式
            httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
            // Form data is returned as a JSONObject of name to value with a multipart
            // Content-Type; how it is encoded is left to RestUtil.
            return formData.isEmpty() ? null : formData;
        }

        return null;
    }

    /**
     * 解析HTTP方法字符串
     */
    private HttpMethod parseHttpMethod(String method) {
        try {
            // Upper-casing lets "post" resolve to POST. A name that makes valueOf throw
            // IllegalArgumentException falls back to GET instead of failing the node.
            return HttpMethod.valueOf(method.toUpperCase());
        } catch (IllegalArgumentException e) {
            log.warn("无效的HTTP方法: {}，使用默认GET", method);
            return HttpMethod.GET;
        }
    }

    /**
     * 构建 toolArgs 工具调用参数
     *
     * @param toolsOptions 工具选项配置
     * @param flowNodeConfig 节点配置
     * @param contextBean 流程上下文
     * @param inputParams 输入参数列表
     * @return 工具调用参数
     */
    private JSONObject buildToolArgs(JSONObject toolsOptions, FlowNodeConfig flowNodeConfig, JeecgFlowContext contextBean, List<FlowNodeConfig.NodeParam> inputParams) {

        // 获取配置的工具参数
        JSONArray toolParameters = toolsOptions.getJSONArray("toolParameters");
        // No configured tool parameters means no arguments, and upstream inputs are not even
        // collected.
        if (toolParameters == null || toolParameters.isEmpty()) {
            return new JSONObject();
        }
        // 收集上游节点的输出参数，用于构建输入集合
        Map<String, Object> inputs = this.collateInputParams(inputParams, contextBean);
        // 获取用户信息，用于环境变量替换
        SysUserCacheInfo user = contextBean.getCacheUser();

        // Each argument is the configured value string after placeholder replacement, keyed by the
        // parameter name; location is ignored here and applied later in executeTool.
        JSONObject args = new JSONObject();
        for (int i = 0; i < toolParameters.size(); i++) {
            JSONObject param = toolParameters.getJSONObject(i);
            if (param != null) {
                String paramName = param.getString("name");
                String paramValue = param.getString("value");
                Boolean required = param.getBoolean("required");

                // Parameters without a name are skipped silently, even when marked required.
                if (oConvertUtils.isEmpty(paramName)) {
                    continue;
                }

                if (oConvertUtils.isEmpty(paramValue)) {
                    // A required parameter with no configured value aborts the node. An optional
                    // one is left out of args, so its location gets nothing.
                    if (required != null && required) {
                        throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "必填参数未配置: " + paramName);
                    }
                    continue;
                }
                // 使用replaceVar解析参数值，结合inputs和用户信息动态替换变量
                String processedValue = replaceVar(paramValue, inputs, user);
                // Values are always stored as strings, even when the placeholder resolved to a
                // number or object from an upstream node.
                args.put(paramName, processedValue);
            }
        }

        return args;
    }

    /**
     * 收集上游节点的输出参数，用于构建输入集合
     *
     * @param inputParams 输入参数定义
     * @param contextBean 流程上下文
     */
    private Map<String, Object> collateInputParams(List<FlowNodeConfig.NodeParam> inputParams, JeecgFlowContext contextBean) {
        // Maps each input's name to the value another node stored under its node id and field. A
        // missing value is stored as null, and a repeated name keeps the last binding.
        Map<String, Object> inputs = new HashMap<>();
        if (inputParams == null || inputParams.isEmpty()) {
            return inputs;
        }
        for (FlowNodeConfig.NodeParam inputParam : inputParams) {
            Object inputData = contextBean.getContextData(inputParam.getNodeId(), inputParam.getField());
            inputs.put(inputParam.getName(), inputData);
        }
        return inputs;
    }

    /**
     * 变量替换方法，支持普通变量替换和环境变量替换
     *
     * @param value  需要替换变量的字符串（如参数值，可能包含变量占位符）
     * @param inputs 输入集合，key为输入参数名
     * @param user   SysUserCacheInfo
     * @return 替换后的字符串
     */
    private static String replaceVar(String value, Map<String, Object> inputs, SysUserCacheInfo user) {
        // Null or empty values are returned unchanged without running the pattern.
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        // FlowConsts.VAR_PLACEHOLDER_PATTERN's first group is the variable key; every match is
        // replaced, and text between matches is copied by appendReplacement and appendTail.
        Matcher matcher = FlowConsts.VAR_PLACEHOLDER_PATTERN.matcher(value);
        StringBuffer resMessage = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            // Upstream inputs win over user data. A key whose input value is null, or absent from
            // inputs, is looked up as "#{key}" through JwtUtil.getUserSystemData for the current
            // user.
            Object val = (oConvertUtils.isObjectNotEmpty(inputs)) ? inputs.get(key) : null;
            if (null == val) {
                val = JwtUtil.getUserSystemData("#{" + key + "}", user);
            }
            // Unresolved keys become empty text. quoteReplacement keeps '$' and '\' in values
            // literal, so a value like "$5" does not break appendReplacement.
            matcher.appendReplacement(resMessage, val != null ? Matcher.quoteReplacement(val.toString()) : "");
        }
        matcher.appendTail(resMessage);
        return resMessage.toString();
    }

    /**
     * Static helpers for the optional request signature: deciding whether to sign and adding the
     * timestamp and signature headers.
     */
    public static class Helper {

        /**
         * 检查Header中是否需要签名
         * 如果headers中包含X-Sign字段，则使用签名
         * @param header 请求头配置
         * @return 是否需要签名
         */
        public static boolean checkNeedSign(Map<?, ?> header) {
            // A missing header config never triggers signing.
            if (header == null) {
                return false;
            }

            // 检查是否包含X-Sign字段
            boolean flag = header.containsKey("X-Sign");
            if (flag) {
                // 移除X-Sign字段，避免被当作普通header
                header.remove("X-Sign");
                return true;
            }
            return false;
        }

        /**
         * 生成签名
         *
         * @param url          请求url
         * @param httpHeaders  请求headers
         * @param urlVariables 请求参数
         * @param body         请求body
         */
        public static void applySignature(String url, HttpHeaders httpHeaders, JSONObject urlVariables, Object body) {
            // Nothing is signed without a URL or a header object to write to.
            if (oConvertUtils.isEmpty(url) || httpHeaders == null) {
                return;
            }

            // 签名用的时间戳
            String timestamp = String.valueOf(System.currentTimeMillis());
            // 1、获取 requestParams 和 requestBody
            Map<String, Object> requestParams = convertJsonToMap(urlVariables);
            // Body maps such as the JSONObject from buildRequestBody are copied key by key; any
            // other non-null body is signed under the single key "body".
            Map<String, Object> requestBody = convertBodyToMap(body);
            // 2、拼接参数到请求地址，供签名计算使用
            String fullUrl = appendQuery(url, requestParams);
            // 3、生成签名
            String sign = SignUtil.generateRequestSign(fullUrl, requestParams, requestBody);
            // 设置签名相关的Header
            httpHeaders.set("X-TIMESTAMP", timestamp);
            // X-Sign is written only when SignUtil returns a non-empty value; otherwise any
            // existing X-Sign header is left as it was.
            if (oConvertUtils.isNotEmpty(sign)) {
                httpHeaders.set("X-Sign", sign);
            }
        }

        private static Map<String, Object> convertJsonToMap(JSONObject jsonObject) {
            // Null or empty input gives an empty map, never null; null keys and values are
            // dropped.
            Map<String, Object> map = new HashMap<>(8);
            if (jsonObject == null || jsonObject.isEmpty()) {
                return map;
            }

            jsonObject.forEach((k, v) -> {
                if (k != null && v != null) {
                    map.put(k, v);
                }
            });

            return map;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> convertBodyToMap(Object body) {
            Map<String, Object> map = new HashMap<>(8);
            if (body == null) {
                return map;
            }
            // Keys are converted with String.valueOf, so non-string map keys are signed by their
            // text form.
            if (body instanceof Map<?, ?>) {
                ((Map<Object, Object>) body).forEach((k, v) -> {
                    if (k != null && v != null) {
                        map.put(String.valueOf(k), v);
                    }
                });
                return map;
            }
            map.put("body", body);
            return map;
        }

        private static String appendQuery(String baseUrl, Map<String, Object> requestParams) {
            // The URL is unchanged when there are no query parameters.
            if (requestParams == null || requestParams.isEmpty()) {
                return baseUrl;
            }

            StringBuilder sb = new StringBuilder(baseUrl);
            boolean hasQuery = baseUrl.contains("?");
            sb.append(hasQuery ? "&" : "?");

            int index = 0;
            // Entries follow the map's iteration order, and values are appended as raw text
            // without URL encoding.
            for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (oConvertUtils.isEmpty(key) || value == null) {
                    continue;
                }
                // index counts only the pairs written, so skipped empty keys or null values never
                // leave a stray "&".
                if (index > 0) {
                    sb.append("&");
                }
                sb.append(key).append("=").append(value);
                index++;
            }
            return sb.toString();
        }
    }
}
