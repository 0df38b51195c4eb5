/*
 * Checks a signature before each method annotated with SignatureValidation runs. It reads
 * X-TIMESTAMP, V-SIGN and X-SIGN from the current request and refuses a missing or stale timestamp
 * or a blank V-SIGN. It then builds a sorted map of the values to sign and accepts the call only
 * if V-SIGN is among the signatures AiUtil.generateSigns makes from that map. The map holds X-SIGN
 * under "sign" and, for methods other than GET and DELETE, the non-empty string fields of the
 * handler's first argument that is not the request or response. Every refusal is an
 * IllegalArgumentException thrown before the handler runs.
 */
package org.jeecg.modules.drag.config.sign;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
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
import org.jeecg.modules.drag.util.AiUtil;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Slf4j
@Component("dragSignatureAspect")
public class DragSignatureAspect {

    // 最大请求时长，毫秒(X-TIMESTAMP 几时之内有效)
    private static final long MAX_REQUEST = 10 * 60 * 1000;
    /**
     * V-SIGN is the signature that must match; X-SIGN is not compared but is itself signed, under
     * the key "sign".
     */
    private static final String X_SIGN = "X-SIGN";
    private static final String V_SIGN = "V-SIGN";
    private static final String TIMESTAMP = "X-TIMESTAMP";

    /**
     * 切入点
     */
    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut() {

    }

    /**
     * 签名验证
     */
    @Before("verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Needs a request bound to the current thread; outside a web request this throws
        // NullPointerException rather than a signature refusal.
        HttpServletRequest request = Objects.requireNonNull(requestAttributes).getRequest();
        String vSign = request.getHeader(V_SIGN);
        String xTimestamp = request.getHeader(TIMESTAMP);
        String xSign = request.getHeader(X_SIGN);
        long nowTime = System.currentTimeMillis();

        // 时间戳校验
        if (StringUtils.isEmpty(xTimestamp)) {
            log.error("签名验证失败:{}为空！", TIMESTAMP);
            throw new IllegalArgumentException("签名验证失败: 时间戳为空！");
        }
        // A non-numeric header throws NumberFormatException, itself an IllegalArgumentException,
        // so it surfaces like the other refusals.
        long xTime = Long.parseLong(xTimestamp);
        // With MAX_REQUEST at 600000 ms, a timestamp 700000 ms old fails, while one ahead of the
        // server clock makes the difference negative and passes.
        if (nowTime - xTime > MAX_REQUEST) {
            log.error("签名验证失败:{}已过期，注意系统时间和服务器时间是否有误差！", TIMESTAMP);
            throw new IllegalArgumentException("签名验证失败: 时间戳已过期");
        }
        if (StringUtils.isBlank(vSign)) {
            throw new IllegalArgumentException("签名验证失败:签名未传递");
        }
        try {
            // 生成符合条件的多种签名供对比
            List<String> signs = AiUtil.generateSigns(params(point, xSign));
            if (!signs.contains(vSign)) {
                log.error("签名验证失败:签名不匹配，实际: {}", vSign);
                throw new IllegalArgumentException("签名验证失败:签名不匹配");
            }
        } catch (IllegalArgumentException ex) {
            // Rethrows the refusals unchanged so the mismatch message is kept; any other failure,
            // an Error included, becomes the generation-error refusal below.
            throw ex;
        } catch (Throwable e) {
            log.error("签名生成过程异常: {}", e.getMessage(), e);
            throw new IllegalArgumentException("签名验证失败:签名生成异常！");
        }
    }

    /**
     * 获取，请求参数，用于生成签名
     */
    private SortedMap<String, String> params(JoinPoint point, String xSign) throws IOException {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = Objects.requireNonNull(requestAttributes).getRequest();
        String requestMethod = request.getMethod().toUpperCase();
        SortedMap<String, String> params = new TreeMap<>();
        // The TreeMap keeps the keys sorted, so "sign" takes its place among the argument's keys
        // by name; a missing X-SIGN is stored as a null value.
        params.put("sign", xSign);
        // GET / DELETE 请求只带 sign；POST / PUT 等请求：从 RequestBody 或 RequestParam 获取
        if (!"GET".equals(requestMethod) && !"DELETE".equals(requestMethod)) {
            // Reached for POST, PUT and every other method except GET and DELETE. The method was
            // upper-cased first, so "post" counts as POST; for GET and DELETE the map holds only
            // the sign entry.
            extractPostParams(point, params);
        }
        return params;
    }

    /**
     * 提取 GET 请求参数（从 Query 参数）
     */
    private void extractGetParams(HttpServletRequest request, SortedMap<String, String> params) {
        request.getParameterMap().forEach((key, values) -> {
            if (values != null && values.length > 0 && org.apache.commons.lang3.StringUtils.isNotBlank(values[0])) {
                params.put(key, values[0]);
            }
        });
    }

    /**
     * 提取 POST 请求参数（从 RequestBody 或 RequestParam）
     */
    private void extractPostParams(JoinPoint point, SortedMap<String, String> params) {
        Object[] args = point.getArgs();
        if (ArrayUtils.isNotEmpty(args)) {
            // Request and response arguments are dropped and only the first remaining argument is
            // signed; for (HttpServletRequest, MyForm, String), only MyForm's fields count.
            List<Object> collect = Arrays.stream(args).filter(arg -> !(arg instanceof HttpServletRequest) && !(arg instanceof HttpServletResponse)).collect(Collectors.toList());
            if (collect != null && collect.size() > 0) {
                JSONObject jsonObject = null;
                try {
                    // A String or JSONObject is parsed from its text, while any other object is
                    // serialized to JSON and parsed back to reach its fields.
                    if (collect.get(0) instanceof String || collect.get(0) instanceof JSONObject) {
                        jsonObject = JSONObject.parseObject(collect.get(0).toString());
                    } else {
                        String jsonStr = JSONObject.toJSONString(collect.get(0));
                        jsonObject = JSONObject.parseObject(jsonStr);
                    }
                } catch (Exception ex) {
                    log.warn("签名生成 转换JSON 时出现错误: " + ex.getMessage());
                }
                // A failed conversion only logs a warning, so the map keeps just the sign entry.
                if (jsonObject == null) {
                    return;
                }
                Set<String> collection = jsonObject.keySet();
                String key = "";
                for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
                    key = (String) iterator.next();
                    // 只取非空的字符串值参与签名
                    Object value = jsonObject.get(key);
                    // Only non-empty top-level strings join: {"id":"7","n":3,"x":"","o":{}} adds
                    // only id=7 next to sign.
                    if (value instanceof String) {
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty((String) value))
                            params.put(key, value.toString());
                    }
                }
            }
        }
    }
}
