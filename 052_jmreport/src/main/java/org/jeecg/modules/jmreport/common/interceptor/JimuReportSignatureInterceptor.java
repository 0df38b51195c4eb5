/*
 * Spring MVC interceptor that checks request signatures on handlers marked with JimuSignature (the
 * method annotation wins over the class one). Checks run only in safe mode. The X-TIMESTAMP header
 * must be no more than five minutes old. X-Sign must equal the uppercase MD5 hex of the key-sorted
 * query and POST-body parameters, serialized as JSON, with the secret appended. Safe mode and the
 * secret come from JmReportBaseConfig, falling back to Environment properties. Any failure writes
 * a JSON error with code 1001 and returns false, which stops the handler chain.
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
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.request.BodyCachingRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class JimuReportSignatureInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JimuReportSignatureInterceptor.class);

    public static final String X_SIGN = "X-Sign";
    public static final String X_TIMESTAMP = "X-TIMESTAMP";

    public static final String DEFAULT_SECRET = "<SIGNATURE_SECRET>";

    /**
     * Seconds; the check multiplies by 1000 to compare with millisecond timestamps, so the limit
     * is 300000 ms.
     */
    private static final long MAX_EXPIRE = 5 * 60;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //获取是否需要接口签名验证
        boolean needSignatureVerification = needSignatureVerification(handler);
        // Unannotated handlers and non-HandlerMethod handlers pass before any config is read.
        if (!needSignatureVerification) {
            return true;
        }

        // 安全模式校验
        JmReportBaseConfig jmConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        Boolean isSafe = this.isSafeMode(jmConfig);
        // With safe mode off, neither header is read and every annotated request passes.
        if (isSafe) {
            String xTimeStamp = request.getHeader(X_TIMESTAMP);
            String headerSign = request.getHeader(X_SIGN);
            Long clientTimestamp = Long.parseLong(xTimeStamp);
            Long currentTimestamp = System.currentTimeMillis();
            // Only age over the limit is rejected: a client stamp 400000 ms behind the server
            // gives diff 400000 > 300000 and fails, while a stamp ahead of the server clock gives
            // a negative diff and passes.
            Long diff = currentTimestamp - clientTimestamp;
            if (diff > MAX_EXPIRE * 1000) {
                log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
                error(response, "签名验证失败:X-TIMESTAMP已过期");
                return false;
            }

            // 参数用 TreeMap 接收，按 key 排序后参与签名
            BodyCachingRequestWrapper requestWrapper = new BodyCachingRequestWrapper(request);
            SortedMap map = this.getQueryParams(requestWrapper);
            String paramsJsonStr = JSONObject.toJSONString(map);
            // For example, query b=2&a=1 becomes {"a":"1","b":"2"}, then the secret is appended
            // and the MD5 hex is uppercased, so the client must build byte-identical JSON text;
            // getBytes() here uses the platform default charset.
            String signValue = DigestUtils.md5DigestAsHex((paramsJsonStr + this.getSignatureSecret(jmConfig)).getBytes()).toUpperCase();
            // A missing X-Sign is rejected before comparing, and MessageDigest.isEqual compares
            // the two byte arrays in full.
            if (headerSign == null || !MessageDigest.isEqual(signValue.getBytes(StandardCharsets.UTF_8), headerSign.getBytes(StandardCharsets.UTF_8))) {
                log.error("签名校验失败！Header Sign : {},请求地址：{}", headerSign, requestWrapper.getRequestURL().toString());
                error(response, "签名校验失败，参数有误！");
                return false;
            }
        }
        return true;
    }

    /**
     * A method-level value of false turns off a class-level requirement, because the method
     * annotation is returned first.
     */
    private boolean needSignatureVerification(Object handler) {
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        //从方法处理器中获取出要调用的方法
        Method method = handlerMethod.getMethod();
        //获取出方法运行所在的类
        Class clazz = handlerMethod.getBeanType();
        //获取方法上的JimuSignature注解
        JimuSignature methodAnnotation = method.getAnnotation(JimuSignature.class);
        if (methodAnnotation != null) {
            return methodAnnotation.value();
        }
        //获取类上的JimuSignature注解
        JimuSignature classAnnotation = (JimuSignature) clazz.getAnnotation(JimuSignature.class);
        if (classAnnotation != null) {
            return classAnnotation.value();
        }
        // 无注解
        return false;
    }

    /**
     * Only the body is written here; no HTTP status is set, and preHandle returns false after the
     * call.
     */
    private void error(HttpServletResponse response, String msg) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        Result result = Result.error(msg);
        result.setCode(1001);
        out.print(JSON.toJSON(result));
    }

    /**
     * 获取所有参数(包括地址栏附带的和body里的)
     */
    private SortedMap<String, String> getQueryParams(BodyCachingRequestWrapper request) {
        // TreeMap keeps keys in natural order, which gives the signed JSON a stable key order.
        SortedMap resultMap = new TreeMap();
        //GET方法
        String urlParam = request.getQueryString();
        if (OkConvertUtils.isNotEmpty(urlParam)) {
            String decodeParam = "";
            try {
                decodeParam = URLDecoder.decode(urlParam, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String[] arr = decodeParam.split("&");
            for (String s : arr) {
                // Splits at the first '=', so "a=b=c" yields key "a" with value "b=c".
                int index = s.indexOf("=");
                resultMap.put(s.substring(0, index), s.substring(index + 1));
            }
        }
        //POST方法
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            String body = request.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                // body里的参数会覆盖同名的地址栏参数
                JSONObject json = JSON.parseObject(body);
                for (String key : json.keySet()) {
                    String text = json.getString(key);
                    resultMap.put(key, text);
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取当前是否安全模式
     */
    private Boolean isSafeMode(JmReportBaseConfig jmConfig) {
        // A null firewall gives false without any Environment lookup; only a present firewall with
        // a null flag falls back to jeecg.safeMode, then jeecg.firewall.dataSourceSafe, then
        // false.
        Boolean safe = jmConfig.getFirewall() != null ? jmConfig.getFirewall().getDataSourceSafe() : false;
        if (safe == null) {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            safe = env.getProperty("jeecg.safeMode", Boolean.class);
            if (safe == null) {
                safe = env.getProperty("jeecg.firewall.dataSourceSafe", Boolean.class, false);
            }
        }
        return safe;
    }

    /**
     * 获取签名密钥
     */
    private String getSignatureSecret(JmReportBaseConfig jmConfig) {
        // The config value is used whenever it is non-null; otherwise jeecg.signatureSecret is
        // used, and DEFAULT_SECRET when that property is absent.
        String signatureSecret = jmConfig.getSignatureSecret();
        if (signatureSecret == null) {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            signatureSecret = env.getProperty("jeecg.signatureSecret", String.class, DEFAULT_SECRET);
        }
        return signatureSecret;
    }

}
