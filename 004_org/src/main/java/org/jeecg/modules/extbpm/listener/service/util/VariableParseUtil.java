/*
 * Static helpers for the API service task. They read a Base64 JSON extension attribute from a flow
 * element and resolve ${name} process-variable and #{key} system-context placeholders. They also
 * supply system values such as the current time or a freshly signed access token, and walk parsed
 * JSON by a dotted, indexed path. parseVariableValue is the placeholder entry point: it returns
 * the raw typed value for a whole-value placeholder and otherwise delegates to
 * replaceEmbeddedVariables, and both paths use getSystemContextValue, which calls
 * getTemporaryToken for the token key. Apart from the Redis entries written by getTemporaryToken,
 * the class keeps no state.
 */
package org.jeecg.modules.extbpm.listener.service.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;

@Slf4j
public class VariableParseUtil {

    /**
     * Returns null when the element is null, has no extension under the key, or has a blank,
     * "null" or "undefined" value. Only the first extension element with the key is read. An
     * invalid Base64 string makes the decoder throw, and invalid JSON makes the parser throw.
     */
    public static JSONObject parseTaskExtendJson(FlowElement flowElement, String extendKey) {
        if (flowElement == null) {
            return null;
        }
        Map<String, List<ExtensionElement>> extMap = flowElement.getExtensionElements();
        List<ExtensionElement> list = extMap.get(extendKey);
        if (list == null || list.isEmpty()) {
            return null;
        }
        String value = list.get(0).getAttributeValue(null, "value");
        if (value == null || (value != null && (value.isEmpty() || "null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value))) || "".equals(value)) {
            return null;
        }
        // new String(byte[]) uses the platform default charset for the decoded bytes.
        String decodedValue = new String(Base64.getDecoder().decode(value));
        return JSONObject.parseObject(decodedValue);
    }

    // ==================== 变量解析相关正则 ====================

    /** 流程变量占位：${varName} */
    private static final Pattern PROCESS_VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    /** 系统上下文占位：#{key} */
    private static final Pattern SYSTEM_VAR_PATTERN = Pattern.compile("#\\{([^}]+)\\}");

    /** 整值为单一 ${} 变量 */
    private static final Pattern WHOLE_PROCESS_VAR_PATTERN = Pattern.compile("^\\$\\{([^}]+)\\}$");

    /** 整值为单一 #{} 变量 */
    private static final Pattern WHOLE_SYSTEM_VAR_PATTERN = Pattern.compile("^#\\{([^}]+)\\}$");

    // ==================== 变量解析方法 ====================

    private static final String EXTERNAL_USERNAME = "X3Jlc2VydmVfdXNlcl9leHRlcm5hbA==";

    /**
     * 解析变量值。
     *
     * <p>支持两种语法：
     * <ul>
     *   <li>{@code ${variableName}} — 从流程变量中获取</li>
     *   <li>{@code #{sysVariableName}} — 从系统上下文中获取（当前用户信息、Token、时间戳等）</li>
     * </ul>
     *
     * <p>如果 value 整体为单一变量引用，直接返回变量实际值（保留原始类型，如数字/布尔/JSON对象）；
     * 如果值中嵌入了变量占位（如 {@code http://api.example/${userId}/info}），则字符串替换后返回。
     *
     * @param value      原始值（可能包含变量占位）
     * @param execution  当前流程执行上下文（用于获取流程变量）
     * @return 解析后的值
     */
    public static Object parseVariableValue(String value, DelegateExecution execution) {
        // Null passes through; the delegate then sends "" for that key.
        if (value == null) {
            return null;
        }

        // 1. value 整体为单一 ${} 表达式 → 从流程变量取值（保留原始类型）
        Matcher wholeProcess = WHOLE_PROCESS_VAR_PATTERN.matcher(value);
        // A missing variable yields null here, but "" inside embedded text. Example: with n=5,
        // "${n}" returns Integer 5 while "id-${n}" returns the String "id-5".
        if (wholeProcess.matches()) {
            String variableName = wholeProcess.group(1);
            Object actualValue = execution == null ? null : execution.getVariable(variableName);
            log.info("从流程变量获取参数值: {} = {}", variableName, actualValue);
            return actualValue;
        }

        // 2. value 整体为单一 #{} 表达式 → 从系统上下文取值（保留原始类型）
        Matcher wholeSystem = WHOLE_SYSTEM_VAR_PATTERN.matcher(value);
        if (wholeSystem.matches()) {
            String contextKey = wholeSystem.group(1);
            Object actualValue = getSystemContextValue(contextKey);
            log.debug("从系统上下文获取参数值: {} = {}", value, actualValue);
            return actualValue;
        }

        // 3. value 中包含嵌入式变量 → 字符串替换（返回 String）
        if (value.contains("${") || value.contains("#{")) {
            return replaceEmbeddedVariables(value, execution);
        }

        // 4. 无变量，原样返回
        return value;
    }

    /**
     * 替换字符串中嵌入的变量占位。
     * - ${xxx} → 流程变量的 toString()
     * - #{yyy} → 系统上下文值的 toString()
     */
    private static String replaceEmbeddedVariables(String input, DelegateExecution execution) {
        // 先替换 ${} 流程变量
        Matcher processMatcher = PROCESS_VAR_PATTERN.matcher(input);
        StringBuffer withProcessVars = new StringBuffer();
        while (processMatcher.find()) {
            String varName = processMatcher.group(1);
            Object varValue = execution == null ? null : execution.getVariable(varName);
            String replacement = (varValue == null) ? "" : varValue.toString();
            // quoteReplacement stops "$" or "\" in variable values from being read as group
            // references by appendReplacement.
            processMatcher.appendReplacement(withProcessVars, Matcher.quoteReplacement(replacement));
        }
        processMatcher.appendTail(withProcessVars);

        // 再替换 #{} 系统上下文变量
        Matcher systemMatcher = SYSTEM_VAR_PATTERN.matcher(withProcessVars.toString());
        StringBuffer withSystemVars = new StringBuffer();
        while (systemMatcher.find()) {
            String key = systemMatcher.group(1);
            Object contextValue = getSystemContextValue(key);
            String replacement = (contextValue == null) ? "" : contextValue.toString();
            systemMatcher.appendReplacement(withSystemVars, Matcher.quoteReplacement(replacement));
        }
        systemMatcher.appendTail(withSystemVars);

        String result = withSystemVars.toString();
        log.debug("嵌入式变量替换: {} -> {}", input, result);
        return result;
    }

    /**
     * 根据变量名从系统上下文中获取值。
     * <ul>
     *   <li>{@code x-access-token} — 内置服务账户的临时 Token</li>
     *   <li>{@code x-timestamp} — 当前时间戳（毫秒）</li>
     *   <li>{@code x-tenant-id} — 当前请求头中的租户ID</li>
     * </ul>
     */
    public static Object getSystemContextValue(String contextKey) {
        if (contextKey == null) {
            return null;
        }

        try {
            // 先从 JWT token 中获取用户系统数据
            String userSystemData = JwtUtil.getUserSystemData("#{" + contextKey + "}", null);
            if (userSystemData != null) {
                return userSystemData;
            }
        } catch (Exception e) {
            log.debug("JwtUtil.getUserSystemData 解析失败 key={}: {}", contextKey, e.getMessage());
        }

        // 固定上下文变量
        switch (contextKey.toLowerCase()) {
            case "x-access-token":
                // 获取临时的公共token
                return getTemporaryToken();
            case "x-timestamp":
                // Returned as a Long, so a whole "#{x-timestamp}" keeps its numeric type.
                return System.currentTimeMillis();
            case "x-tenant-id":
                try {
                    // Outside an HTTP request the lookup may give null or throw, and both cases
                    // return null.
                    HttpServletRequest req = SpringContextUtils.getHttpServletRequest();
                    if (req == null) return null;
                    return req.getHeader("X-Tenant-Id");
                } catch (Exception e) {
                    log.debug("读取租户ID请求头失败: {}", e.getMessage());
                    return null;
                }
            default:
                log.warn("未识别的系统上下文变量: {}", contextKey);
                return null;
        }
    }

    /**
     * 从 JSONObject 中提取字段值，支持多级路径。
     *
     * @param jsonObject JSON对象
     * @param fieldPath  字段路径，支持点分隔符（如 "a.b.c"）
     * @return 提取到的字段值，如果不存在则返回null
     */
    public static Object extractJsonFieldValue(JSONObject jsonObject, String fieldPath) {
        // The cast selects the Object overload so this method does not call itself.
        return extractJsonFieldValue((Object) jsonObject, fieldPath);
    }

    /**
     * 从JSON对象或数组中提取字段值，支持多级路径。
     *
     * 此方法支持以下方式：
     * 1. 如果路径中包含点号，按照多级对象取值（JSONObject类型）
     * 2. 如果路径中包含方括号，按照数组索引取值（JSONArray类型）
     * 3. 简单字段名直接返回字段值（仅支持JSONObject根节点）
     *
     * @param jsonRoot   根节点（JSONObject 或 JSONArray）
     * @param fieldPath  字段路径
     * @return 提取到的字段值，如果不存在则返回null
     */
    public static Object extractJsonFieldValue(Object jsonRoot, String fieldPath) {
        // Example: root {"data":{"list":[{"name":"a"}]}} with path "data.list[0].name" is split
        // into "data", "list[0]" and "name", giving "a". A plain name with no dot or bracket works
        // only on a JSONObject root.
        if (jsonRoot == null || fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }

        try {
            if (!fieldPath.contains(".") && !fieldPath.contains("[")) {
                if (jsonRoot instanceof JSONObject) {
                    return ((JSONObject) jsonRoot).get(fieldPath);
                } else {
                    log.warn("路径 {} 是简单字段，但根节点不是 JSONObject", fieldPath);
                    return null;
                }
            }

            Object current = jsonRoot;
            String[] parts = fieldPath.split("\\.");

            for (String part : parts) {
                // A missing intermediate field ends the walk with null.
                if (current == null) {
                    return null;
                }

                if (part.contains("[") && part.contains("]")) {
                    // Only the first bracket pair in a segment is read, so "a[0][1]" yields
                    // element 0 of a.
                    String arrayField = part.substring(0, part.indexOf("["));
                    String indexStr = part.substring(part.indexOf("[") + 1, part.indexOf("]"));

                    // An empty field name, as in "[1]" on an array root, keeps the current node,
                    // so the index applies to it directly.
                    if (current instanceof JSONObject && !arrayField.isEmpty()) {
                        current = ((JSONObject) current).get(arrayField);
                    }

                    if (!(current instanceof JSONArray)) {
                        log.warn("字段不是数组类型: {}", arrayField);
                        return null;
                    }

                    try {
                        int index = Integer.parseInt(indexStr);
                        JSONArray array = (JSONArray) current;

                        // Negative or out-of-range indexes return null rather than throwing.
                        if (index < 0 || index >= array.size()) {
                            log.warn("数组索引超出范围: {} (数组长度: {})", index, array.size());
                            return null;
                        }

                        current = array.get(index);
                    } catch (NumberFormatException e) {
                        log.warn("无效的数组索引: {}", indexStr);
                        return null;
                    }
                } else {
                    if (!(current instanceof JSONObject)) {
                        log.warn("无法访问字段 {}，当前对象不是JSONObject类型", part);
                        return null;
                    }
                    current = ((JSONObject) current).get(part);
                }
            }

            return current;
        } catch (Exception e) {
            log.error("提取JSON字段值失败: fieldPath={}, error={}", fieldPath, e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the service account through ISysBaseAPI and returns null if it is missing or its
     * password is empty. Otherwise it signs a JWT with the username and stored password, writes it
     * to Redis under "prefix_user_token:" plus the token, and sets the expiry given below.
     */
    public static String getTemporaryToken() {
        // 使用内置服务账户获取临时token
        String username = oConvertUtils.decodeBase64Str(EXTERNAL_USERNAME);
        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
        LoginUser loginUser = sysBaseAPI.getUserByName(username);

        if (loginUser == null || oConvertUtils.isEmpty(loginUser.getPassword())) {
            log.error("临时登录账号不存在或密码为空，请检查 sys_user 表: {}", username);
            return null;
        }

        RedisUtil redisUtil = SpringContextUtils.getBean(RedisUtil.class);
        String token = JwtUtil.sign(username, loginUser.getPassword());
        redisUtil.set("prefix_user_token:" + token, token);
        redisUtil.expire("prefix_user_token:" + token, 300 * 1000);
        return token;
    }
}
