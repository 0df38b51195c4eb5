/*
 * Checks request signatures before handlers marked with JimuSignature run. preHandle first checks
 * that the annotation applies, then requires the two headers and a timestamp within five minutes
 * of server time. One export plugin path is signed as MD5 of the raw body plus a dedicated
 * configured secret. Every other path is signed as MD5 of a key-sorted JSON of all query, form and
 * body parameters plus a secret, trying each candidate secret in turn. Each failure writes a JSON
 * error through error and returns false, which stops the request.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SignatureConfigUtils;
import org.jeecg.modules.jmreport.common.util.SignatureSecretUtils;
import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class JimuReportSignatureInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(JimuReportSignatureInterceptor.class);
    /**
     * Header names the client must send; both must be non-empty once a handler needs signing.
     */
    public static final String X_SIGN = "X-Sign";
    public static final String X_TIMESTAMP = "X-TIMESTAMP";
    /** 签名验证时间间隔 5分钟 */
    private static final long MAX_EXPIRE = 5 * 60;

    /**
     * 拦截验证
     *
     * @param request  request
     * @param response response
     * @param handler  handler
     * @return 布尔
     * @throws Exception 异常
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 1.判断是否需要签名验证
        if (!needSignatureVerification(handler)) {
            // Handlers that are not marked for signing pass through with no header or timestamp
            // checks.
            return true;
        }

        // 2.判断参数是否存在: timestamp,sign
        String xTimeStamp = request.getHeader(X_TIMESTAMP);
        String headerSign = request.getHeader(X_SIGN);
        log.debug("【签名拦截器验证】请求路径: {}, Header签名: {}, 时间戳: {}",
            request.getRequestURI(), headerSign, xTimeStamp);
        // error only writes the JSON body; returning false is what stops the handler from running.
        if (OkConvertUtils.isEmpty(xTimeStamp) || OkConvertUtils.isEmpty(headerSign)) {
            error(response, "签名验证失败: 签名参数不存在");
            return false;
        }

        //1.判断时间戳是否过期（解决重复请求Replay Attacks问题）
        Long clientTimestamp = Long.parseLong(xTimeStamp);
        Long localTimestamp = System.currentTimeMillis();
        // The timestamp is in milliseconds and the window applies in both directions. With
        // MAX_EXPIRE 300 the limit is 300000 ms, so a client clock 400000 ms behind or ahead is
        // rejected.
        if (Math.abs(localTimestamp - clientTimestamp) > (MAX_EXPIRE * 1000)) {
            log.error("签名验证失败:" + X_TIMESTAMP + "已过期，注意系统时间和服务器时间是否有误差！");
            error(response, "签名验证失败:" + X_TIMESTAMP + "已过期");
            return false;
        }

        // The wrapper supplies the request body through getBody for both signing branches below.
        BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);

        // 2.对导出+自动打印插件接口使用独立密钥 md5(body + 专属密钥)
        String requestUri = request.getRequestURI();
        if (requestUri != null && requestUri.endsWith("/auto/export/python/plugin")) {
            String signSecret = getPrintPluginSignSecret();
            if (OkConvertUtils.isEmpty(signSecret)) {
                log.error("打印插件签名密钥未配置(" + "jeecg.jmreport.http-export-sign-secret" + ")，已拒绝请求：{}", requestUri);
                error(response, "服务端未配置打印插件签名密钥，请联系管理员");
                return false;
            }
            String body = requestWrapper.getBody();
            // The signed string is the raw body followed by the secret, hashed as UTF-8 bytes; for
            // example, body {"a":1} with secret s hashes {"a":1}s. The result is uppercased and
            // compared byte for byte, so the client must also send uppercase hex.
            String signValue = DigestUtils.md5DigestAsHex((body + signSecret).getBytes("UTF-8")).toUpperCase();
            if (!signEquals(signValue, headerSign)) {
                log.error("签名校验失败！Header Sign : {}, 请求地址：{}", headerSign, requestWrapper.getRequestURL().toString());
                error(response, "签名校验失败，参数有误！");
                return false;
            }
            // A match on this path returns at once and skips the general parameter signature
            // below.
            return true;
        }

        // 3.自带签名生成规则 md5(参数JSON + 密钥)
        //3.1 获取所有请求参数JSON数据
        SortedMap map = getQueryParams(requestWrapper);
        // The TreeMap keeps keys in sorted order, so the JSON string has a fixed key order for any
        // given set of parameters.
        String paramsJsonStr = JSONObject.toJSONString(map);
        // 3.2 依次尝试候选密钥，任一匹配即通过
        String fallbackSecret = SignatureConfigUtils.getSignatureSecret();
        boolean signMatched = false;
        // The loop stops at the first candidate secret whose digest matches; if none matches,
        // signMatched stays false and the request is rejected.
        for (String candidateSecret : SignatureSecretUtils.candidateSecrets(fallbackSecret)) {
            String signValue = DigestUtils.md5DigestAsHex((paramsJsonStr + candidateSecret).getBytes()).toUpperCase();
            if (signEquals(signValue, headerSign)) {
                signMatched = true;
                break;
            }
        }
        if (!signMatched) {
            log.error("签名校验失败！Header Sign : {},请求地址：{}", headerSign, requestWrapper.getRequestURL().toString());
            error(response, "签名校验失败，参数有误！");
            return false;
        }

        return true;
    }

    /** 按固定耗时比较两个签名串 */
    private static boolean signEquals(String expected, String actual) {
        // Both arguments are non-null at each call here: expected comes from the digest, and
        // actual has already passed the emptiness check.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /** 从 IoC 获取打印插件导出签名密钥 */
    private String getPrintPluginSignSecret() {
        try {
            // Any failure while loading the config bean or reading the secret is logged and
            // returned as null, which preHandle treats as an unset secret and rejects.
            JmReportBaseConfig jmConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            return OkConvertUtils.trim(jmConfig.getHttpExportSignSecret());
        } catch (Exception e) {
            log.error("读取打印插件签名密钥配置失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 判断是否需要签名验证
     *
     * @param handler Controller Handler
     * @return boolean 是否需要校验签名 true需要验证 false 不需要验证
     */
    private boolean needSignatureVerification(Object handler) {
        // Targets that are not controller methods are never checked.
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        Class<?> clazz = handlerMethod.getBeanType();

        //方法注解级别
        JimuSignature methodAnnotation = method.getAnnotation(JimuSignature.class);
        // A method annotation wins over the class annotation: a class marked @JimuSignature with a
        // method marked @JimuSignature(false) leaves that method unchecked.
        if (methodAnnotation != null) {
            return methodAnnotation.value();
        }

        //类级别注解
        JimuSignature classAnnotation = clazz.getAnnotation(JimuSignature.class);
        if (classAnnotation != null) {
            return classAnnotation.value();
        }

        return false;
    }

    /**
     * 传递异常参数
     *
     * @param response response
     * @param msg      msg
     * @throws IOException IO异常
     */
    private void error(HttpServletResponse response, String msg) throws IOException {
        // The Result code is forced to 1001 and the HTTP status is left unchanged; the caller must
        // still return false.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        Result result = Result.error(msg);
        result.setCode(1001);
        out.print(JSON.toJSON(result));
    }

    /**
     * 获取请求参数
     * 主要获取 url 参数、body 参数
     *
     * @param request  请求
     * @return 请求参数
     */
    private SortedMap<String, String> getQueryParams(BodyReaderHttpServletRequestWrapper request) {
        // Sources are merged in order, servlet parameters, then the query string, then the POST
        // body, so a key repeated in a later source overwrites the earlier value.
        SortedMap<String, String> resultMap = new TreeMap<>();

        // 1.获取GET参数
        Map parameterMap = request.getParameterMap();
        for (Object o : parameterMap.keySet()) {
            String key = (String) o;
            String[] value = (String[]) parameterMap.get(key);
            if (value != null && value.length > 0) {
                // Only the first value of a multi-valued parameter is kept.
                resultMap.put(key, value[0]);
            }
        }

        // 2.获取URL参数: 未解密前的参数
        String urlParam = request.getQueryString();
        if (OkConvertUtils.isNotEmpty(urlParam)){
            String decodeParam = "";
            try {
                // The whole query string is decoded before it is split, so an encoded separator in
                // a value acts as one. "b=x%3Dy" decodes to "b=x=y", and since the split is at the
                // first "=", b is "x=y".
                decodeParam = URLDecoder.decode(urlParam, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String[] arr = decodeParam.split("&");
            for (String param : arr) {
                int index = param.indexOf("=");
                // Pieces with no "=" or with "=" first, such as "flag" or "=v", are skipped.
                if (index > 0) {
                    resultMap.put(param.substring(0,index), param.substring(index+1));
                }
            }
        }

        // 3.获取body参数
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            //获取raw请求体
            String body = request.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                String trimmed = body.trim();
                // The JSON branch is chosen only when the trimmed body starts with a brace or
                // bracket; any other body is parsed as form encoding.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    //JSON 格式：按键取原始值
                    JSONObject json = JSON.parseObject(body);
                    for (String key : json.keySet()) {
                        // getString turns a nested object or array into its JSON text, so nested
                        // values are signed as strings.
                        String text = json.getString(key);
                        resultMap.put(key, text);
                    }
                } else {
                    //表单编码 a=1&b=2
                    String decoded;
                    try {
                        // Form bodies follow the same decode-then-split rule as the query string,
                        // falling back to the raw body if decoding fails.
                        decoded = URLDecoder.decode(body, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        decoded = body;
                    }
                    String[] pairs = decoded.split("&");
                    for (String pair : pairs) {
                        int idx = pair.indexOf("=");
                        if (idx > 0) {
                            resultMap.put(pair.substring(0, idx), pair.substring(idx + 1));
                        }
                    }
                }
            }
        }
        return resultMap;
    }
}
