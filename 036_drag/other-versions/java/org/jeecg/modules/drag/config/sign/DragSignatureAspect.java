/*
 * Checks request signatures before any method carrying the SignatureValidation annotation runs,
 * using the V-SIGN, X-TIMESTAMP and X-SIGN headers. The timestamp is checked first and must lie
 * within ten minutes of the server clock. V-SIGN must then be among the signatures DomainUrlUtil
 * generates from a sorted map holding the X-SIGN value plus the non-empty string fields of the
 * request body. X-SIGN must in turn be among the signatures generated from the query parameters
 * and a comma-bearing last path segment. Each rejection throws IllegalArgumentException, so the
 * annotated method never executes.
 */
package org.jeecg.modules.drag.config.sign;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.jeecg.modules.drag.util.DomainUrlUtil;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>
 * 签名验证拦截
 * </p>
 */
@Slf4j
@Aspect
@Component("dragSignatureAspect")
public class DragSignatureAspect {

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long MAX_REQUEST = 10 * 60 * 1000;
    private static final String X_SIGN = "X-SIGN";
    private static final String V_SIGN = "V-SIGN";
    private static final String TIMESTAMP = "X-TIMESTAMP";

    /**
     * Matches execution of any method annotated with SignatureValidation, whatever its return
     * type, name or arguments.
     */
    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut() {
    }

    @Before(value = "verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        // 获取接口请求信息
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Throws NullPointerException when no request is bound to the current thread.
        HttpServletRequest request = Objects.requireNonNull(attributes).getRequest();
        String sign = request.getHeader(V_SIGN);
        String timestamp = request.getHeader(TIMESTAMP);
        String xSign = request.getHeader(X_SIGN);

        long now = System.currentTimeMillis();
        if (StringUtils.isEmpty(timestamp)) {
            log.error("签名验证失败:X-TIMESTAMP为空！");
            throw new IllegalArgumentException("签名验证失败: 时间戳为空！");
        }
        // A non-numeric header throws NumberFormatException, a subclass of
        // IllegalArgumentException, and it propagates unchanged because it sits outside the try.
        long time = Long.parseLong(timestamp);
        // Uses the absolute difference, so timestamps ahead of the server are limited too. With
        // now = 1000000, a time of 399999 differs by 600001 and is rejected, while 400000 differs
        // by exactly 600000 and passes.
        if (Math.abs(now - time) > MAX_REQUEST) {
            log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
            throw new IllegalArgumentException("签名验证失败: 时间戳已过期");
        }
        if (StringUtils.isBlank(sign)){
            throw new IllegalArgumentException("签名验证失败:签名未传递");
        }

        // V-SIGN is verified against the body-derived map first; only then is X-SIGN verified
        // against the URL-derived map.
        try {
            // 服务器生成签名
            List<String> signatures = DomainUrlUtil.generateSignatures(params(point, xSign));
            if (!signatures.contains(sign)) {
                log.error("签名验证失败:签名不匹配，实际: {}", sign);
                throw new IllegalArgumentException("签名验证失败:签名不匹配");
            }
            // A blank X-SIGN is rejected here, even though it has already gone into the first map
            // as the "sign" entry.
            if (org.apache.commons.lang3.StringUtils.isBlank(xSign) || !DomainUrlUtil.generateSignatures(urlSignParams(request)).contains(xSign)) {
                log.error("签名验证失败:X-SIGN与请求参数不匹配，请求: {}", request.getRequestURI());
                throw new IllegalArgumentException("签名验证失败:签名不匹配");
            }
        } catch (IllegalArgumentException e){
            throw e;
        } catch (Throwable throwable) {
            log.error("签名生成过程异常: {}", throwable.getMessage(), throwable);
            throw new IllegalArgumentException("签名验证失败:签名生成异常！");
        }
    }

    /**
     * Returns a TreeMap, so entries iterate in ascending key order whatever order they were
     * inserted in.
     */
    private SortedMap<String, String> params(final JoinPoint point, final String xSign) throws IOException {
        // 获取接口请求信息
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = Objects.requireNonNull(attributes).getRequest();

        // 获取接口请求方式(GET/POST)
        String method = request.getMethod().toUpperCase();
        SortedMap<String, String> params = new TreeMap<>();
        // Put before the body fields, so a non-empty string body field named "sign" overwrites the
        // header value.
        params.put("sign", xSign);
        // GET and DELETE requests contribute only the "sign" entry.
        if (!"GET".equals(method) && !"DELETE".equals(method)) {
            extractPostParams(point, params);
        }
        return params;
    }

    private SortedMap<String, String> urlSignParams(HttpServletRequest request) {
        SortedMap<String, String> params = new TreeMap<>();
        String uri = request.getRequestURI();
        // Takes the text after the last slash, for example "/api/chart/1,2" gives "1,2". A URI
        // with no slash gives lastIndexOf -1, so the whole URI is taken.
        String lastPathVariable = uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
        // The comma test runs on the raw segment, so a comma encoded as %2C does not add this
        // entry.
        if (lastPathVariable.contains(",")) {
            // Turns "+" into "%2B" before decoding so a literal plus stays "+" instead of decoding
            // to a space.
            params.put("x-path-variable", URLDecoder.decode(lastPathVariable.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        // Joins repeated parameters with commas, so id=1&id=2 becomes "1,2". Parameters with an
        // empty value array are skipped.
        request.getParameterMap().forEach((k, v) -> {
            if (v != null && v.length > 0) {
                params.put(k, String.join(",", v));
            }
        });
        return params;
    }

    /**
     * 提取GET/DELETE参数，只提取非空参数
     */
    private void extractGetParams(HttpServletRequest request, SortedMap<String, String> params) {
        request.getParameterMap().forEach((key, values) -> {
            // Keeps only the first value of each parameter and skips blank ones.
            if (values != null && values.length > 0 && org.apache.commons.lang3.StringUtils.isNotBlank(values[0])) {
                params.put(key, values[0]);
            }
        });
    }

    /**
     * 提取POST参数，只提取非空参数
     */
    private void extractPostParams(JoinPoint point, SortedMap<String, String> params) {
        Object[] args = point.getArgs();
        if (ArrayUtils.isNotEmpty(args)) {
            // Drops servlet request and response arguments; only the first remaining argument is
            // signed.
            List<Object> objects = Arrays.stream(args)
                    .filter(arg -> !(arg instanceof HttpServletRequest) && !(arg instanceof HttpServletResponse))
                    .collect(Collectors.toList());
            if (objects != null && objects.size() > 0) {
                Object info = objects.get(0);
                JSONObject jsonObject = null;
                try {
                    // Strings and JSONObjects are parsed from their text. Other objects are
                    // serialized to JSON and parsed back to get a key/value view.
                    if (info instanceof String || info instanceof JSONObject) {
                        jsonObject = JSONObject.parseObject(info.toString());
                    } else {
                        String jsonString = JSONObject.toJSONString(info);
                        jsonObject = JSONObject.parseObject(jsonString);
                    }
                } catch (Exception e) {
                    log.warn("签名生成 转换JSON 时出现错误: " + e.getMessage());
                }
                // A failed conversion leaves the map with just the "sign" entry.
                if (jsonObject == null) {
                    return;
                }
                Set<String> keys = jsonObject.keySet();
                String key = "";
                for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    Object obj = jsonObject.get(key);
                    // Only non-empty string values count, so {"name":"a","age":3,"note":""} adds
                    // only name=a.
                    if (obj instanceof String && org.apache.commons.lang3.StringUtils.isNotEmpty((String) obj)) {
                        params.put(key, obj.toString());
                    }
                }
            }
        }
    }
}
