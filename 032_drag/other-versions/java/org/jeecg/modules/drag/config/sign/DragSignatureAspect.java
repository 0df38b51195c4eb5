/*
 * Stops calls to methods annotated with SignatureValidation unless the current HTTP request passes
 * a timestamp check and a signature check. The @Before advice reads the headers from the request
 * that Spring binds to the thread and checks the age of the timestamp. It then has
 * generatedSignature build a sorted map that includes the X-SIGN header value and, for methods
 * other than GET and DELETE, the string fields of the first business argument. That map goes to
 * DragRequestUtil.generateSign. Every rejection is an IllegalArgumentException, so the advised
 * method never runs.
 */
package org.jeecg.modules.drag.config.sign;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.jeecg.modules.drag.util.DragRequestUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 校验带 SignatureValidation 注解的方法的请求签名
 */
@Aspect
@Component("dragSignatureAspect")
public class DragSignatureAspect {

    private static final Logger log = LoggerFactory.getLogger(DragSignatureAspect.class);

    //请求时间戳的最大有效时长（毫秒）
    private static final long MAX_REQUEST = 60*1000*10;

    /**
     * The X-SIGN value enters the signed map under the key "sign". The V-SIGN header holds the
     * signature that the built one must equal.
     */
    private static final String X_SIGN = "X-SIGN";
    private static final String V_SIGN = "V-SIGN";
    private static final String TIMESTAMP = "X-TIMESTAMP";

    /**
     * Matches execution of any method carrying this annotation, whatever its class, return type or
     * parameters. Because the annotation is named by its full name, moving it to another package
     * leaves nothing matched.
     */
    @Pointcut("execution(@org.jeecg.modules.drag.config.sign.SignatureValidation * *(..))")
    private void verifySignPointCut(){}

    /**
     * 校验时间戳和签名
     */
    @Before("verifySignPointCut()")
    public void doBasicProfiling(JoinPoint point) throws IOException {
        // Request attributes exist only on a thread serving a web request. Anywhere else
        // requireNonNull throws NullPointerException before any header is read.
        ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = Objects.requireNonNull(attributes).getRequest();
        String sign = request.getHeader(V_SIGN);
        String timestamp = request.getHeader(TIMESTAMP);
        String xSign = request.getHeader(X_SIGN);
        long now = System.currentTimeMillis();
        if (StringUtils.isEmpty(timestamp)) {
            log.error("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:X-TIMESTAMP\u4e3a\u7a7a\uff01");
            throw new IllegalArgumentException("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:X-TIMESTAMP\u4e3a\u7a7a\uff01");
        }
        // The timestamp must be epoch milliseconds. A non-numeric value makes parseLong throw
        // NumberFormatException, itself an IllegalArgumentException, and this happens outside the
        // try below.
        long time = Long.parseLong(timestamp);

        // MAX_REQUEST is 60*1000*10 = 600,000 ms, ten minutes. With now = 1,000,000 and time =
        // 300,000 the gap is 700,000 and the request fails. With time = 500,000 the gap is 500,000
        // and it passes.
        if (now - time > MAX_REQUEST) {
            log.error("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:X-TIMESTAMP\u5df2\u8fc7\u671f\uff0c\u6ce8\u610f\u7cfb\u7edf\u65f6\u95f4\u548c\u670d\u52a1\u5668\u65f6\u95f4\u662f\u5426\u6709\u8bef\u5dee\uff01");
            throw new IllegalArgumentException("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:X-TIMESTAMP\u5df2\u8fc7\u671f");
        }

        if (StringUtils.isBlank(sign)) {
            throw new IllegalArgumentException("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:\u7b7e\u540d\u672a\u627e\u5230");
        }
        try{
            // The mismatch exception thrown here is also caught by the catch below, together with
            // any error raised while building the signature. Both are logged and rethrown with the
            // same message, so callers cannot tell the two cases apart.
            String generatedSign = generatedSignature(point,xSign);
            if (!sign.equals(generatedSign)) {
                throw new IllegalArgumentException("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:\u7b7e\u540d\u9519\u8bef");
            }
        }catch (Throwable e){
            log.warn("\u7b7e\u540d\u5931\u8d25\u5f02\u5e38:"+e.getMessage(),e);
            throw new IllegalArgumentException("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25:\u7b7e\u540d\u9519\u8bef");
        }
    }


    /**
     * 生成签名，非 GET、DELETE 请求会带上方法参数
     */
    private String generatedSignature(JoinPoint point,String xSign) throws IOException {
        ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = Objects.requireNonNull(attributes).getRequest();
        String method = request.getMethod().toUpperCase();
        // A TreeMap hands out its keys in natural order, so the same fields give the same entry
        // order whatever order they were put in.
        SortedMap<String,String> params = new TreeMap<>();
        params.put("sign",xSign);
        params.put("_t", Instant.now().toString());
        if(!"GET".equals(method)&&!"DELETE".equals(method)){
            extractPostParams(point,params);
        }
        return DragRequestUtil.generateSign(params);
    }

    /**
     * 提取请求参数中第一个非空的值
     */
    private void extractGetParams(HttpServletRequest request,SortedMap<String,String> params){
        Map<String, String[]> parameterMap = request.getParameterMap();
        parameterMap.forEach((key,values)->{
            if(values!=null&&values.length>0&&org.apache.commons.lang3.StringUtils.isNotBlank(values[0])) params.put(key, values[0]);
        });
    }

    /**
     * 从第一个非 request/response 的方法参数中提取字符串类型的字段
     */
    private void extractPostParams(JoinPoint point,SortedMap<String,String> params){
        Object[] args = point.getArgs();
        if(ArrayUtils.isNotEmpty(args)){
            // Servlet request and response arguments are skipped, so the first remaining argument
            // is the one whose fields get signed.
            List<Object> collect = Arrays.stream(args).filter(
                            arg -> !(arg instanceof HttpServletRequest) && !(arg instanceof HttpServletResponse))
                    .collect(Collectors.toList());
            if(collect!=null&&collect.size()>0){
                Object o = collect.get(0);
                JSONObject result = null;
                try{
                    // A String or JSONObject is parsed from its text, and any other object is
                    // serialized by fastjson and parsed back, so its bean properties become keys.
                    // A parse failure is only logged and leaves result null.
                    if(o instanceof String||o instanceof JSONObject){
                        result = JSONObject.parseObject(o.toString());
                    }else{
                        String json = JSONObject.toJSONString(o);
                        result = JSONObject.parseObject(json);
                    }
                }catch(Exception e){
                    log.warn("\u7b7e\u540d\u751f\u6210 \u8f6c\u6362JSON \u65f6\u51fa\u73b0\u9519\u8bef: "+e.getMessage());
                }
                if(result==null){
                    return;
                }
                Set<String> keys = result.keySet();
                String key = "";
                // Only String values are signed: {"name":"a","size":3} adds just name=a. A field
                // named "sign" overwrites the X-SIGN entry, because put replaces an existing key.
                for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                    key = it.next();
                    Object obj = result.get(key);
                    if(obj instanceof String){
                        params.put(key,obj.toString());
                    }
                }
            }
        }
    }




}
