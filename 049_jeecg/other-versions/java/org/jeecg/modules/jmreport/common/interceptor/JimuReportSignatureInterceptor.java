/*
 * Checks a signature on report requests before they reach their handler, but only when safe mode
 * is on. preHandle first rejects a request whose X-TIMESTAMP header is too old. It then collects
 * the query and POST body parameters into a key-sorted map, serialises that map to JSON, appends
 * the signature secret and compares the upper-case MD5 hex of the result with the X-Sign header.
 * On either failure it writes a JSON Result with code 1001 through error and returns false, which
 * stops the request. isSafeMode and getSignatureSecret read the report config first and Spring
 * properties second.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
public class JimuReportSignatureInterceptor implements HandlerInterceptor {

    public static final String X_SIGN = "X-Sign";
    public static final String X_TIMESTAMP = "X-TIMESTAMP";
    /**
     * Fallback secret used by getSignatureSecret when neither the report config nor the
     * jeecg.signatureSecret property provides one.
     */
    public static final String DEFAULT_SECRET = "your-signature-secret";
    /**5分钟过期*/
    private static final long MAX_EXPIRE = 300L;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        JmReportBaseConfig jmBaseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        if (isSafeMode(jmBaseConfig)) {
            String timestamp = request.getHeader(X_TIMESTAMP);
            String sign = request.getHeader(X_SIGN);
            // The header is read as epoch milliseconds. MAX_EXPIRE is in seconds, so the check
            // below allows 300 * 1000 = 300000 ms, and a request stamped 300001 ms ago is refused.
            Long requestTime = Long.parseLong(timestamp);
            // 检验请求时间有效性
            if (System.currentTimeMillis() - requestTime > MAX_EXPIRE * 1000) {
                log.error("签名验证失败:" + X_TIMESTAMP + "已过期，注意系统时间和服务器时间是否有误差！");
                error(response, "签名验证失败:" + X_TIMESTAMP + "已过期");
                return false;
            }
            BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
            log.info("请求地址:" + requestWrapper.getRequestURL().toString());
            //获取参数
            SortedMap<String, String> params = getQueryParams(requestWrapper);
            String paramsJsonStr = JSONObject.toJSONString(params);
            log.info("Param paramsJsonStr : {}", paramsJsonStr);
            // The expected sign is the upper-case MD5 hex of the sorted parameter JSON followed by
            // the secret. For b=2 and a=1 that is the MD5 of {"a":"1","b":"2"} plus the secret, so
            // the client must sort and serialise its parameters the same way.
            String xsign = DigestUtils.md5DigestAsHex((paramsJsonStr + getSignatureSecret(jmBaseConfig)).getBytes()).toUpperCase();
            if (!xsign.equals(sign)) {
                log.error("签名校验失败！Header Sign : {},请求地址：{}", sign, requestWrapper.getRequestURL().toString());
                error(response, "签名校验失败，参数有误！");
                return false;
            }
        }
        return true;
    }

    private void error(HttpServletResponse response, String msg) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter writer = response.getWriter();
        Result result = Result.error(msg);
        // The failure is carried in body code 1001; the HTTP status is not changed here.
        result.setCode(1001);
        writer.print(JSON.toJSON(result));
    }

    private SortedMap<String, String> getQueryParams(BodyReaderHttpServletRequestWrapper request) {
        //1、使用treemap进行ASCII码从小到大的排序
        SortedMap<String, String> treeMap = new TreeMap<>();
        //获取url中的参数
        String queryString = request.getQueryString();
        String str = "";
        if(OkConvertUtils.isNotEmpty(queryString)){
            try {
                str = URLDecoder.decode(queryString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String[] sortKey = str.split("&");
            for (String key : sortKey) {
                // Each pair is split at its first =, so a=b=c gives key a with value b=c, and a
                // repeated key keeps its last value.
                int index = key.indexOf("=");
                treeMap.put(key.substring(0, index), key.substring(index + 1));
            }
        }

        // For POST, the top-level keys of a JSON body are added after the query ones, so a body
        // key overwrites a query key of the same name. Values are taken as strings.
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            String body = request.getBody();
            if(OkConvertUtils.isNotEmpty(body)){
                JSONObject bodyJson = JSON.parseObject(body);
                for (String key : bodyJson.keySet()) {
                    treeMap.put(key, bodyJson.getString(key));
                }
            }
        }
        return treeMap;
    }

    private Boolean isSafeMode(JmReportBaseConfig jmConfig){
        // The order is firewall.dataSourceSafe from the report config, then the jeecg.safeMode
        // property, then jeecg.firewall.dataSourceSafe defaulting to false, so the result is never
        // null.
        Boolean dataSourceSafe = null;
        if (jmConfig.getFirewall() != null) {
            dataSourceSafe = jmConfig.getFirewall().getDataSourceSafe();
        }
        if (dataSourceSafe==null) {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            dataSourceSafe = env.getProperty("jeecg.safeMode", Boolean.class);
            if(dataSourceSafe==null) {
                dataSourceSafe = env.getProperty("jeecg.firewall.dataSourceSafe", Boolean.class, false);
            }
        }
        return dataSourceSafe;
    }

    private String getSignatureSecret(JmReportBaseConfig jmConfig){
        String s = jmConfig.getSignatureSecret();
        // Only a null config value falls back, first to the property and then to DEFAULT_SECRET.
        if (s==null) {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            s = env.getProperty("jeecg.signatureSecret", String.class, DEFAULT_SECRET);
        }
        return s;
    }
}
