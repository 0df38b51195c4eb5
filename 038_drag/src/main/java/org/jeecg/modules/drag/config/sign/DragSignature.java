/*
 * Checks a request signature before any method annotated with SignatureValidation runs, as a
 * Spring AOP aspect. It reads the X-SIGN, V-SIGN and X-TIMESTAMP headers from the current thread's
 * request and rejects timestamps too far from server time or a blank V-SIGN. It then builds a
 * sorted parameter map from X-SIGN, a server timestamp and the string fields of the first
 * non-servlet argument, and compares the SignUtil result with V-SIGN, throwing
 * IllegalArgumentException on any mismatch.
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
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
 * 拖拽组件前端请求后台接口数据，需要拼接数据拼接一个签名，这样可以数据验证前端和后端一直，且有效防止数据篡改
 */
@Aspect
@Component("dragSignature")
public class DragSignature {
    private static final Logger log =LoggerFactory.getLogger(DragSignature.class);

    /**
     * Allowed clock difference in milliseconds; since the difference is taken as an absolute
     * value, 30 seconds in either direction passes.
     */
    private static final long MAX_REQUEST = 30000L;

    private static final String X_SIGN="X-SIGN";

    private static final String V_SIGN="V-SIGN";

    private static final String TIMESTAMP="X-TIMESTAMP";


    /**
     * Matches execution of any method carrying the annotation, whatever its return type or
     * parameters.
     */
    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut(){};

    /**
     * Throwing from this advice stops the annotated method from running.
     */
    @Before("verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        ServletRequestAttributes attributes=(ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        // Needs a request bound to the current thread; outside one, requireNonNull throws
        // NullPointerException.
        HttpServletRequest request =Objects.requireNonNull(attributes).getRequest();
        String verifySign=request.getHeader(V_SIGN);
        String timestamp=request.getHeader(TIMESTAMP);
        String x_sign=request.getHeader(X_SIGN);
        /**
         * 判断时间是否已经超时
         */
        long timError=Math.abs(System.currentTimeMillis()-Long.parseLong(timestamp));
        // Example: server time 1,000,000 and header 960,000 give 40,000, above 30,000, so the
        // request is rejected. A missing or non-numeric header already fails in parseLong above.
        if(timError>MAX_REQUEST) {
            log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
            throw new IllegalArgumentException("签名验证失败:X-TIMESTAMP已过期");
        }
        /**
         * 判断签名是否存在
         */
        if (StringUtils.isBlank(verifySign)) {
            throw new IllegalArgumentException("签名验证失败:签名未找到");
        }
        /**
         * 验证签名是否匹配
         */
        try {
            // Any exception raised while building the signature also ends as this same "signature
            // error" message.
            if (!verifySign.equals(generatedSignature(point,x_sign))) {
                throw new IllegalArgumentException("签名验证失败:签名错误");
            }
        } catch (Throwable e) {
            throw new IllegalArgumentException("签名验证失败:签名错误");
        }
    }
    /**
     * 生成签名(参数列表和参数的拼接，默认按照英文顺序拼接)
     */
    private String generatedSignature(JoinPoint point,String x_sign) throws IOException {
        //获取拦截方法中的参数
        Object[] args =point.getArgs();
        // TreeMap keeps keys in ascending order, so SignUtil receives the entries sorted.
        SortedMap<String,String> map =new TreeMap<>();
        map.put("sign", x_sign);
        String timestamp=Instant.now().toString();
        map.put("_t",timestamp);
        //不为空，解析list，map拼接字符串
        if(ArrayUtils.isNotEmpty(args)){
            //排除HttpRequest，HttpResponse
            List<Object> arrayList = Arrays.stream(args).filter(x->!(x instanceof HttpServletRequest) && !(x instanceof HttpServletResponse)).collect(Collectors.toList());
            if(arrayList!=null&&arrayList.size()>0){
                // Only the first argument left after filtering is read, and its toString must be
                // JSON object text.
                JSONObject jsonObject=JSONObject.parseObject(arrayList.get(0).toString());
                Object value="";
                Set<String> keys = jsonObject.keySet();
                for(String key:keys){
                    value=jsonObject.get(key);
                    // Numbers, nested objects and nulls are skipped; a JSON key named sign or _t
                    // replaces the earlier entry.
                    if(value instanceof String){
                        map.put(key,value.toString());
                    }
                }
            }
        }
        return SignUtil.getParamsSign(map);
    }
}
