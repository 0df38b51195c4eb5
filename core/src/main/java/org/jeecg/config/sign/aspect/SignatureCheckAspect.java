/*
 * Runs before every method marked @SignatureCheck and refuses the call by throwing
 * JeecgBootException. It requires both headers, requires X-TIMESTAMP to parse as epoch
 * milliseconds at most five minutes old, and then recomputes the signature from the request
 * parameters with SignUtil.getParamsSign and compares it with X-Sign.
 */
package org.jeecg.config.sign.aspect;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.sign.util.SignUtil;
import org.springframework.stereotype.Component;

import javax.servlet.http.HttpServletRequest;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Refuses a call of a {@code @SignatureCheck} route unless X-Sign is the signature of its
 * parameters and X-TIMESTAMP is at most five minutes old.
 */
@Aspect
@Component
public class SignatureCheckAspect {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long MAX_AGE_MILLIS = 5 * 60 * 1000L;

    @Before("@annotation(org.jeecg.config.sign.annotation.SignatureCheck)")
    public void check() {
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        // Outside a web request there are no headers to check, so the call goes ahead.
        if (request == null) {
            return;
        }
        String sign = request.getHeader("X-Sign");
        String timestamp = request.getHeader("X-TIMESTAMP");
        if (oConvertUtils.isEmpty(sign) || oConvertUtils.isEmpty(timestamp)) {
            throw new JeecgBootException("签名验证失败:签名或时间戳为空");
        }
        long age;
        try {
            age = System.currentTimeMillis() - Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new JeecgBootException("签名验证失败:X-TIMESTAMP格式错误");
        }
        // For example, a timestamp 301000 ms old gives age 301000 > 300000, so the call is
        // refused.
        if (age > MAX_AGE_MILLIS) {
            throw new JeecgBootException("签名验证失败:X-TIMESTAMP已过期");
        }
        SortedMap<String, String> params = new TreeMap<>();
        // Only the first value of a repeated parameter is signed, and the TreeMap sorts the keys
        // so the JSON has a fixed order.
        request.getParameterMap().forEach((k, v) -> params.put(k, v.length == 0 ? "" : v[0]));
        String expected = SignUtil.getParamsSign(params);
        // MessageDigest.isEqual takes the same time wherever the bytes first differ.
        if (!MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) {
            throw new JeecgBootException("签名验证失败:签名错误");
        }
    }
}
