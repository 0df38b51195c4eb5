/*
 * Checks signed requests before any method carrying the SignatureValidation annotation runs. The
 * before-advice reads the V-SIGN, X-TIMESTAMP and X-SIGN headers from the current servlet request.
 * It rejects a missing or stale timestamp and a blank signature. It then rebuilds a signature from
 * the method's first argument that is not a servlet request or response, and compares it with the
 * one sent. Every rejection is an IllegalArgumentException, so the annotated method runs only when
 * the advice returns normally.
 */
package org.jeecg.modules.drag.config.sign;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtil;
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

@Aspect
@Component("dragSignatureAspect")
public class DragSignatureAspect {

    private final static Logger log = LoggerFactory.getLogger(DragSignatureAspect.class);

    /**
     * Maximum age of X-TIMESTAMP in milliseconds: 30000 ms, that is 30 seconds.
     */
    private final static long MAX_REQUEST = 30000L;

    private final static String X_SIGN = "X-SIGN";

    private final static String V_SIGN = "V-SIGN";
    private final static String TIMESTAMP = "X-TIMESTAMP";

    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut() {
        // 定义一个切入点方法
    }

    @Before("verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // requireNonNull throws when the advised method runs on a thread with no bound request.
        HttpServletRequest request = Objects.requireNonNull(attributes).getRequest();
        String sign = request.getHeader(V_SIGN);
        String timestamp = request.getHeader(TIMESTAMP);
        String xSign = request.getHeader(X_SIGN);
        long requestTime = System.currentTimeMillis();

        if (StringUtil.isEmpty(timestamp)) {
            String message = "签名验证失败:X-TIMESTAMP为空！";
            log.error(message);
            throw new IllegalArgumentException(message);
        }

        // Only age is checked. A timestamp of 1000 against server time 32000 gives 31000 > 30000
        // and is rejected. A timestamp ahead of server time gives a negative difference and is not
        // rejected here. A non-numeric header makes parseLong throw NumberFormatException.
        if (requestTime - Long.parseLong(timestamp) > MAX_REQUEST) {
            String message = "签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！";
            log.error(message);
            throw new IllegalArgumentException("签名验证失败:X-TIMESTAMP已过期");
        }

        if (StringUtil.isBlank(sign)) {
            throw new IllegalArgumentException("签名验证失败:签名未找到");
        }

        try {
            String generatedSign = generatedSignature(point, xSign);
            log.info("xSign:{}", xSign);
            // MessageDigest.isEqual compares the two byte arrays without returning early at the
            // first differing byte.
            if (generatedSign != null && MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), generatedSign.getBytes(StandardCharsets.UTF_8))) {
                return;
            }
            throw new IllegalArgumentException("签名验证失败:签名错误");
        } catch (Throwable e) {
            throw new IllegalArgumentException("签名验证失败:签名错误");
        }
    }


    /**
     * Collects sign, _t and the top-level String fields of the first non-servlet argument into a
     * TreeMap, which keeps keys in alphabetical order. The map is then passed to
     * SignUtil.getParamsSign.
     */
    private String generatedSignature(JoinPoint point, String xSign) throws IOException {
        Object[] args = point.getArgs();
        SortedMap<String, String> params = new TreeMap<>();
        params.put("sign", xSign);
        params.put("_t", Instant.now().toString());
        if (ArrayUtils.isNotEmpty(args)) {
            List<Object> list = Arrays.stream(args).filter(arg -> !(arg instanceof HttpServletRequest) && !(arg instanceof HttpServletResponse)).collect(Collectors.toList());
            if (list != null && list.size() > 0) {
                // The argument's toString() must be JSON object text; anything else makes parsing
                // throw, and the caller reports a signature error.
                JSONObject reqParams = JSONObject.parseObject(list.get(0).toString());
                Set<String> keys = reqParams.keySet();
                String key = "";
                for (String k : keys) {
                    Object o = reqParams.get(k);
                    // Only String values are added, so numbers, booleans, nested objects and nulls
                    // are left out. A field named sign or _t replaces the value put in above.
                    if (o instanceof String) {
                        params.put(k, o.toString());
                    }
                }
            }
        }
        log.info("generatedSignature===>params:{}", params);
        return SignUtil.getParamsSign(params);
    }
}
