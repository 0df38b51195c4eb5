/*
 * Checks a signature on requests to handlers marked with JimuSignature, and a mark on the method
 * wins over one on the class. X-TIMESTAMP must be within five minutes of the server clock. X-Sign
 * must equal the upper-case MD5 hex of the sorted request parameters, as JSON, followed by the
 * secret. On any failure a JSON Result with code 1001 is written and false is returned, so the
 * handler never runs.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.util.JmReportCommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
public class JimuReportSignatureInterceptor implements HandlerInterceptor {
    
    public static final String X_SIGN = "X-Sign";
    
    public static final String X_TIMESTAMP = "X-TIMESTAMP";
    
    /**
     * Given in seconds; it is multiplied by 1000 below because X-TIMESTAMP is in milliseconds.
     */
    private static final long MAX_EXPIRE = 5 * 60;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        
        if (!needSignatureVerification(handler)) {
            return true;
        }
        
        String xTimeStamp = request.getHeader(X_TIMESTAMP);
        String headerSign = request.getHeader(X_SIGN);
        log.info("【签名拦截器验证】请求路径: {}, Header签名: {}, 时间戳: {}",
                request.getRequestURI(), headerSign, xTimeStamp);
        
        if (OkConvertUtils.isEmpty(xTimeStamp) || OkConvertUtils.isEmpty(headerSign)) {
            error(response, "签名验证失败: 签名参数不存在");
            return false;
        }
        
        // A timestamp that isn't a number makes parseLong throw, and the exception leaves
        // preHandle.
        Long clientTimestamp = Long.parseLong(xTimeStamp);
        // Because of the absolute value, timestamps too far in the future fail as well: now
        // 1,000,000 ms against 600,000 gives 400,000 > 300,000, so the request is refused.
        if (Math.abs(System.currentTimeMillis() - clientTimestamp) > MAX_EXPIRE * 1000) {
            log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
            error(response, "签名验证失败:X-TIMESTAMP已过期");
            return false;
        }
        
        // The wrapper keeps the body, so getQueryParams can read it with getBody.
        BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
        SortedMap<String, String> map = getQueryParams(requestWrapper);
        // The TreeMap keeps keys sorted, so {b=2, a=1} is written as {"a":"1","b":"2"}; the client
        // must build that same string before adding the secret and hashing.
        String paramsJsonStr = JSONObject.toJSONString(map);
        String signValue = DigestUtils.md5DigestAsHex((paramsJsonStr + JmReportCommonUtils.getSignatureSecret()).getBytes()).toUpperCase();
        
        // The comparison is case-sensitive, so the client must send upper-case hex.
        if (!signValue.equals(headerSign)) {
            log.error("签名校验失败！Header Sign : {},请求地址：{}", headerSign, requestWrapper.getRequestURL().toString());
            error(response, "签名校验失败，参数有误！");
            return false;
        }
        
        return true;
    }
    
    /**
     * A method mark with value false turns off a check set on the class. Handlers that aren't
     * HandlerMethod, and methods in classes with no mark, are never checked.
     */
    private boolean needSignatureVerification(Object handler) {
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        Class<?> clazz = handlerMethod.getBeanType();
        
        JimuSignature methodAnnotation = method.getAnnotation(JimuSignature.class);
        if (methodAnnotation != null) {
            return methodAnnotation.value();
        }
        
        JimuSignature classAnnotation = clazz.getAnnotation(JimuSignature.class);
        if (classAnnotation != null) {
            return classAnnotation.value();
        }
        
        return false;
    }
    
    private void error(HttpServletResponse response, String msg) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        Result result = Result.error(msg);
        // The code is set to 1001 after Result.error builds the body, and the HTTP status is left
        // unchanged.
        result.setCode(1001);
        out.print(JSON.toJSON(result));
    }

    // Collects form, query-string and POST JSON body parameters, sorted by key, for signing
    @SuppressWarnings("all")
    private SortedMap<String, String> getQueryParams(BodyReaderHttpServletRequestWrapper request) {
        // Sources are read in order: form parameters, then the query string, then the POST JSON
        // body, and a later source overwrites an earlier one with the same key. Only the first
        // value of a repeated parameter is kept.
        SortedMap<String, String> resultMap = new TreeMap<String, String>();
        Map<String, String[]> parameterMap = request.getParameterMap();
        for (String key : parameterMap.keySet()) {
            String[] value = parameterMap.get(key);
            if (value != null && value.length > 0) {
                resultMap.put(key, value[0]);
            }
        }
        String urlParam = request.getQueryString();
        if (OkConvertUtils.isNotEmpty(urlParam)) {
            String decodeParam = "";
            try {
                // The whole query string is decoded before it is split, and each value is the text
                // after the first "=", so "b=x=y" gives b → "x=y".
                decodeParam = URLDecoder.decode(urlParam, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String[] arr = decodeParam.split("&");
            for (String s : arr) {
                int index = s.indexOf("=");
                resultMap.put(s.substring(0, index), s.substring(index + 1));
            }
        }
        // Only POST bodies are read; each top-level value is stored with getString, so a nested
        // object is stored as its JSON text.
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            String body = request.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                JSONObject json = JSON.parseObject(body);
                for (String key : json.keySet()) {
                    String text = json.getString(key);
                    resultMap.put(key, text);
                }
            }
        }
        return resultMap;
    }
    
}
