/*
 * Guards every method carrying the SignatureValidation annotation and runs before the method is
 * called. The current request's X-TIMESTAMP header must be present and no more than ten minutes
 * old. Its V-SIGN header must equal a signature rebuilt from the X-SIGN header and the method's
 * first non-servlet argument. Each failed check throws IllegalArgumentException, so the target
 * method never runs.
 */
package org.jeecg.modules.drag.config.sign;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.jeecg.config.sign.util.SignUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>
 * 签名校验切面
 * <p>
 * 1. 校验请求时间戳是否过期
 * 2. 校验签名，逻辑是否被修改
 * <p>
 */
@Aspect
@Component("dragSignatureAspect")
public class DragSignatureAspect {

    private static final Logger log = LoggerFactory.getLogger(DragSignatureAspect.class);

    /**
     * 默认请求时间有效期
     */
    private static final long MAX_REQUEST = 10 * (1000 * 60L);

    private static final String X_SIGN = "X-SIGN";

    private static final String V_SIGN = "V-SIGN";

    /**
     * 时间戳
     */
    private static final String TIMESTAMP = "X-TIMESTAMP";


    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut() {
    }

    /**
     * 在目标方法执行前校验时间戳和签名
     *
     * @param point 切点
     * @throws IOException
     */
    @Before(value = "verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        // Assumes a request is bound to the current thread; outside a web request, requireNonNull
        // throws NullPointerException before any check runs.
        HttpServletRequest request = ((ServletRequestAttributes) Objects
                .requireNonNull(RequestContextHolder.getRequestAttributes())).getRequest();
        String sign = request.getHeader(V_SIGN);
        String timestamp = request.getHeader(TIMESTAMP);
        String xSign = request.getHeader(X_SIGN);
        // 系统当前时间
        long time = System.currentTimeMillis();
        if (StringUtils.isEmpty(timestamp)) {
            log.error("签名验证失败:X-TIMESTAMP为空！");
            throw new IllegalArgumentException("签名验证失败:X-TIMESTAMP为空！");
        }

        // 现在时间和timestamp 比较
        if ((time - Long.parseLong(timestamp)) > MAX_REQUEST) {
            // Reached when the timestamp is more than 600000 ms old. With now at 1700000 and
            // X-TIMESTAMP at 1000000, the gap of 700000 fails. A gap of exactly 600000, or a
            // timestamp ahead of the server clock, passes. A non-numeric header makes parseLong
            // throw NumberFormatException instead.
            log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
            throw new IllegalArgumentException("签名验证失败:X-TIMESTAMP已过期");
        }

        // 签名为空则拒绝请求
        if (StringUtils.isBlank(sign)) {
            throw new IllegalArgumentException("签名验证失败:签名未找到");
        }

        // Any error while rebuilding the signature, or a mismatch, is logged and rethrown with the
        // same generic message, so the cause is not visible to the caller.
        try {
            String generatedSign = generatedSignature(point, xSign);
            log.info("xSign:{}", xSign);
            log.info("generatedSign:{}", generatedSign);
            log.info("sign:{}", sign);
            if (!sign.equals(generatedSign)) {
                throw new IllegalArgumentException("签名验证失败:签名错误");
            }
        } catch (Throwable e) {
            log.warn("签名失败异常:" + e.getMessage(), e);
            throw new IllegalArgumentException("签名验证失败:签名错误");
        }

    }

    private String generatedSignature(JoinPoint point, String xSign) throws IOException {
        Object[] args = point.getArgs();
        // TreeMap keeps its keys in natural order, so the parameters reach SignUtil sorted by key
        // whatever the argument's field order.
        SortedMap<String, Object> params = new TreeMap<>();
        params.put("sign", xSign);
        params.put("_t", Instant.now().toString());

        // 使用 Stream 过滤参数
        if (ArrayUtils.isNotEmpty(args)) {
            List<Object> objects = Arrays.stream(args)
                    .filter(arg -> !(arg instanceof HttpServletRequest) && !(arg instanceof HttpServletResponse))
                    .collect(Collectors.toList());
            if (objects != null && objects.size() > 0) {
                // 只取第一个参数中的字符串字段参与签名
                JSONObject jsonObject = JSONObject.parseObject(objects.get(0).toString());
                // The first argument left after dropping the servlet request and response must
                // have JSON object text as its toString(); parse errors fall into the caller's
                // catch. Only String-valued fields are kept. A string field named "sign" replaces
                // the X-SIGN value put earlier.
                Set<String> keys = jsonObject.keySet();
                String sql = "";
                for (String key : keys) {
                    Object o = jsonObject.get(key);
                    if((o instanceof String)) {
                        params.put(key, o.toString());
                    }

                }
            }
        }

        log.info("generatedSignature===>params:{}", params);
        return SignUtil.getParamsSign(params);
    }

}
