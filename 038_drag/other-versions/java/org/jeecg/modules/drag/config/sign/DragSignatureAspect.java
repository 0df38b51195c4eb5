/*
 * Checks a signature on each call to a method annotated with SignatureValidation before that
 * method runs. The before-advice reads the X-TIMESTAMP, X-SIGN and V-SIGN headers from the current
 * servlet request. It rejects a missing or stale timestamp and a missing V-SIGN. It then builds a
 * signature from sorted parameters and compares it with V-SIGN. Each rejection is an
 * IllegalArgumentException, which stops the annotated method from running.
 */
package org.jeecg.modules.drag.config.sign;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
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

/**
 * @Description: 接口签名验证
 */
@Aspect
@Component("dragSignatureAspect")
public class DragSignatureAspect {
    private static final Logger log = LoggerFactory.getLogger(DragSignatureAspect.class);
    /**
     * 请求最大有效时间，单位：毫秒
     */
    private static final long MAX_REQUEST = 30000;
    /**
     * The X-SIGN value is added to the signed parameters under the key "sign". V-SIGN carries the
     * signature that the computed one must equal.
     */
    private static final String X_SIGN = "X-SIGN";
    private static final String V_SIGN = "V-SIGN";
    private static final String TIMESTAMP = "X-TIMESTAMP";

    /**
     * Matches the execution of any method annotated with SignatureValidation, in any class, with
     * any arguments.
     */
    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut() {
    }

    @Before(value = "verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        // requireNonNull throws NullPointerException when the advice runs on a thread with no
        // bound request attributes.
        final HttpServletRequest request = Objects
            .requireNonNull((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
            .getRequest();
        String vSign = request.getHeader(V_SIGN);
        String timestamp = request.getHeader(TIMESTAMP);
        String xSign = request.getHeader(X_SIGN);
        long currentTimeMillis = System.currentTimeMillis();
        if (StringUtil.isEmpty(timestamp)) {
            log.error("签名验证失败:X-TIMESTAMP为空！");
            throw new IllegalArgumentException("签名验证失败:X-TIMESTAMP为空！");
        }

        // 判断请求是否超时:这里请求最大有效时间为 30秒,可根据自己的业务实际情况进行设定
        if ((currentTimeMillis - Long.parseLong(timestamp)) > MAX_REQUEST) {
            log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
            throw new IllegalArgumentException("签名验证失败:X-TIMESTAMP已过期");
        }

        // isBlank also rejects a header that holds only whitespace.
        if (StringUtil.isBlank(vSign)) {
            throw new IllegalArgumentException("签名验证失败:签名未找到");
        }

        // Any failure while building or comparing, including the mismatch thrown inside, is caught
        // and rethrown with the same "signature error" message.
        try {
            String signature = generatedSignature(point, xSign);
            if (!vSign.equals(signature)) {
                throw new IllegalArgumentException("签名验证失败:签名错误");
            }
        } catch (Throwable throwable) {
            throw new IllegalArgumentException("签名验证失败:签名错误");
        }
    }

    /**
     * Puts the values in a TreeMap, so SignUtil receives them ordered by key. The "_t" entry is
     * the server's current instant as ISO-8601 text, not the X-TIMESTAMP header.
     */
    private String generatedSignature(JoinPoint point, String xSign) throws IOException {
        // 获取请求的所有参数
        Object[] args = point.getArgs();
        SortedMap<String, String> parameters = new TreeMap<String, String>();

        // 把签名参数也放到SortedMap中
        parameters.put("sign", xSign);
        parameters.put("_t", Instant.now().toString());

        if (ArrayUtils.isNotEmpty(args)) {
            // Servlet request and response objects are removed from the method's arguments, and
            // only the first remaining argument is read.
            List<Object> collect = Arrays.stream(args)
                .filter(key -> !(key instanceof HttpServletRequest) && !(key instanceof HttpServletResponse))
                .collect(Collectors.toList());
            if (collect != null && collect.size() > 0) {
                // The argument's toString text is parsed as a JSON object; text fastjson cannot
                // parse makes this throw, which the caller turns into the signature error.
                JSONObject jsonObject = JSONObject.parseObject(collect.get(0).toString());
                Set<String> strings = jsonObject.keySet();
                String strParams = "";
                for (String key : strings) {
                    Object value = jsonObject.get(key);
                    // 只有字符串类型的参数参与签名
                    if (value instanceof String) {
                        parameters.put(key, value.toString());
                    }
                }
            }
        }
        // 数字签名
        return SignUtil.getParamsSign(parameters);
    }
}
