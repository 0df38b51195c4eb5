/*
 * Helpers for flow listeners that turn configured strings into values. parseTaskExtendJson reads a
 * Base64-encoded JSON extension from a flow element. parseVariableValue resolves ${name} against
 * the execution's process variables and #{name} through getSystemContextValue.
 * extractJsonFieldValue walks a dotted, indexed path into a fastjson object. The #{x-access-token}
 * case reaches getTemporaryToken, which signs a JWT and caches it in Redis. All methods are static
 * and share no state beyond the two encoded constants.
 */
package org.jeecg.modules.extbpm.listener.service.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;

/**
 * 变量解析工具类
 *
 */
@Slf4j
public class VariableParseUtil {

    // 外部接口调取凭证
    private static final String EXTERNAL_USERNAME = "X3Jlc2VydmVfdXNlcl9leHRlcm5hbA==";
    /**
     * Both credential constants are stored Base64-encoded and are decoded with
     * oConvertUtils.decodeBase64Str only inside getTemporaryToken, just before signing.
     */
    private static final String EXTERNAL_PASSWORD = "amVlY2dAMTIz";


    /**
     * 从任务节点根据指定key的 拓展字段值 json（Base64编码）
     */
    public static JSONObject parseTaskExtendJson(FlowElement flowElement, String extendKey) {
        // A null element short-circuits to null, and so does every other early exit below, so
        // callers must handle a null result.
        if (flowElement == null) {
            return null;
        }
        List<ExtensionElement> extensionElementList = flowElement.getExtensionElements().get(extendKey);
        if (extensionElementList == null || extensionElementList.isEmpty()) {
            return null;
        }
        // Only the first extension element under extendKey counts, and its JSON is read from the
        // "value" attribute with no namespace.
        String extendJsonStr = extensionElementList.get(0).getAttributeValue(null, "value");
        // The literal strings "null" and "undefined", compared case-insensitively, are treated
        // like an absent value, so such placeholders yield null instead of reaching the Base64
        // decoder.
        if (extendJsonStr == null || extendJsonStr.isEmpty() || "null".equalsIgnoreCase(extendJsonStr) || "undefined".equalsIgnoreCase(extendJsonStr) || "".equals(extendJsonStr)) {
            return null;
        }
        // The attribute is Base64-decoded to bytes, turned into a String with the platform default
        // charset, then parsed. Malformed Base64 makes the decoder throw IllegalArgumentException,
        // which is not caught here.
        return JSONObject.parseObject(new String(Base64.getDecoder().decode(extendJsonStr)));
    }

    /**
     * 解析变量值，支持${变量名}和#{变量名}格式
     *
     * @param variableValue 需要解析的值
     * @param execution     流程执行对象
     * @return 解析后的值
     */
    public static Object parseVariableValue(String variableValue, DelegateExecution execution) {
        if (variableValue == null) {
            return null;
        }

        Object value;
        // 检查是否为流程变量表达式 ${变量名}
        if (variableValue.startsWith("${") && variableValue.endsWith("}")) {
            // Example: "${amount}" gives variableName "amount". The value comes from the
            // execution's variables, so its type is whatever was stored, and it is null if the
            // variable is absent.
            String variableName = variableValue.substring(2, variableValue.length() - 1);
            value = execution.getVariable(variableName);
            log.info("从流程变量获取参数值: {} = {}", variableName, value);
        }
        // 检查是否为系统上下文表达式 #{变量名}
        else if (variableValue.startsWith("#{") && variableValue.endsWith("}")) {
            // Example: "#{date}" gives expression "date", which getSystemContextValue resolves.
            // Unrecognised names come back null.
            String expression = variableValue.substring(2, variableValue.length() - 1);
            value = getSystemContextValue(expression);
            // token不输出到日志
            Object logValue = "x-access-token".equalsIgnoreCase(expression) ? "******" : value;
            log.info("从系统上下文获取参数值: {} = {}", variableValue, logValue);
        }
        // 普通字符串值，直接返回
        else {
            // Anything not wrapped exactly as ${...} or #{...}, including text that holds such a
            // marker mid-string, is returned unchanged as a String.
            value = variableValue;
        }

        return value;
    }

    /**
     * 获取系统上下文变量值
     *
     * @param expression 表达式字符串，例如：x-access-token,x-timestamp,time,date,datetime
     * @return 对应变量的值
     */
    public static Object getSystemContextValue(String expression) {
        if (expression == null) {
            return null;
        }

        // Lower-casing makes the names case-insensitive, so "X-Timestamp" matches "x-timestamp".
        // toLowerCase uses the default locale.
        switch (expression.toLowerCase()) {
            case "x-access-token":
                // Each call mints and caches a new token; nothing is reused between calls.
                return getTemporaryToken();
            case "x-timestamp":
                // Returns a Long of epoch milliseconds, while the three time cases return ISO-8601
                // Strings in the system default time zone.
                return System.currentTimeMillis();
            case "time":
                // 返回当前时间，例如：12:00:00.000
                return LocalTime.now().toString();
            case "date":
                // 返回当前日期，例如：2025-02-06
                return LocalDate.now().toString();
            case "datetime":
                // 返回当前日期时间，例如：2025-02-06T12:00:00.000
                return LocalDateTime.now().toString();
            default:
                log.warn("未识别的系统上下文变量: {}", expression);
                return null;
        }


    }

    /**
     * 从JSON对象中根据字段路径提取字段值
     *
     * @param jsonObject JSON对象
     * @param fieldPath  字段路径，支持多级路径，例如: "data.user.name" 或 "data.users[0].name"
     * @return 字段值，如果找不到则返回null
     */
    public static Object extractJsonFieldValue(JSONObject jsonObject, String fieldPath) {
        if (jsonObject == null || fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }

        try {
            // 如果没有点号和数组符号，说明是简单字段
            if (!fieldPath.contains(".") && !fieldPath.contains("[")) {
                return jsonObject.get(fieldPath);
            }

            // 处理多级路径
            Object current = jsonObject;
            // Example: "data.users[0].name" splits into "data", "users[0]" and "name", and each
            // step replaces current with the next nested value.
            String[] parts = fieldPath.split("\\.");

            for (String part : parts) {
                if (current == null) {
                    return null;
                }

                // 处理数组索引，例如 users[0]
                if (part.contains("[") && part.contains("]")) {
                    // Only the first bracket pair in a segment is used, so "users[0]" yields field
                    // "users" and index "0". A segment like "[1]" has an empty field name and
                    // indexes current directly.
                    String fieldName = part.substring(0, part.indexOf("["));
                    String indexStr = part.substring(
                            part.indexOf("[") + 1,
                            part.indexOf("]")
                    );

                    // 获取数组字段
                    if (current instanceof JSONObject && !fieldName.isEmpty()) {
                        current = ((JSONObject) current).get(fieldName);
                    }

                    if (!(current instanceof JSONArray)) {
                        log.warn("字段不是数组类型: {}", fieldName);
                        return null;
                    }

                    // 获取数组元素
                    try {
                        int index = Integer.parseInt(indexStr);
                        JSONArray array = (JSONArray) current;
                        // The index must lie in 0..size-1. For a 3-element array, index 3 logs a
                        // warning and returns null.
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
                    // 处理普通字段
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
     * Signs a JWT from the two decoded constants via JwtUtil.sign. It stores the token in Redis
     * under the key "prefix_user_token:" followed by the token, with the token itself as the
     * value.
     */
    public static String getTemporaryToken() {

        RedisUtil redisUtil = (RedisUtil) SpringContextUtils.getBean(RedisUtil.class);
        String token = JwtUtil.sign(oConvertUtils.decodeBase64Str(EXTERNAL_USERNAME), oConvertUtils.decodeBase64Str(EXTERNAL_PASSWORD));
        // 缓存临时token并设置过期时间
        redisUtil.set("prefix_user_token:" + token, token);
        // The expiry is set in a separate call after the set, so the key exists briefly without
        // one. The argument is 5*60*1000 = 300000, as interpreted by RedisUtil.expire.
        redisUtil.expire("prefix_user_token:" + token, 5 * 60 * 1000);
        return token;
    }
}
