/*
 * Rejects requests in safe mode unless their X-Sign header matches an MD5 signature of their
 * parameters. preHandle checks the mode through isSafeMode and rejects an X-TIMESTAMP older than
 * five minutes. It then gathers query and POST JSON parameters into a key-sorted map with
 * getQueryParams, appends the secret from getSignatureSecret and compares the uppercase hex digest
 * with the header. Any failure goes through error and returns false, so the handler does not run;
 * with safe mode off every request passes.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.util.request.BodyCachingRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 签名验证拦截器
 *
 */
public class JimuReportSignatureInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(JimuReportSignatureInterceptor.class);
	public static final String X_SIGN = "X-Sign";
	public static final String X_TIMESTAMP = "X-TIMESTAMP";
	public static final String DEFAULT_SECRET = "<SIGNATURE_SECRET>";
	// 签名有效期（秒）
	private static final long MAX_EXPIRE = 300L;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		if (isSafeMode(ApiConvertUtil.getBean(JmReportBaseConfig.class))) {

		    String timestamp = request.getHeader(X_TIMESTAMP);
		    String sign = request.getHeader(X_SIGN);
		    
			// 检查时间戳是否过期,签名时间5分钟过期
			Long time = Long.parseLong(timestamp);
			// Milliseconds are compared with MAX_EXPIRE seconds times 1000: a timestamp 400,000 ms
			// behind the server clock exceeds 300,000 and is rejected.
			if (System.currentTimeMillis() - time > MAX_EXPIRE * 1000) {
				log.error("签名验证失败:X-TIMESTAMP已过期，注意系统时间和服务器时间是否有误差！");
				error(response, "签名验证失败:X-TIMESTAMP已过期");
				return false;
			}

			BodyCachingRequestWrapper requestWrapper = new BodyCachingRequestWrapper(request);
			String url = requestWrapper.getRequestURL().toString();
			log.info("请求地址:" + url);
			//获取请求参数
			String paramsJsonStr = JSONObject.toJSONString(this.getQueryParams(requestWrapper));
			log.info("Param paramsJsonStr : {}", paramsJsonStr);

			// The client must hash the same text: the parameter JSON, such as {"a":"1","b":"2"},
			// immediately followed by the secret, with the hex result in upper case.
			String md5 = DigestUtils.md5DigestAsHex((paramsJsonStr + getSignatureSecret(ApiConvertUtil.getBean(JmReportBaseConfig.class))).getBytes()).toUpperCase();

			if (sign == null || !MessageDigest.isEqual(md5.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))){
				log.error("签名校验失败！Header Sign : {},请求地址：{}",sign,requestWrapper.getRequestURL().toString());
				error(response, "签名校验失败，参数有误！");
				return false;
			}
		}
        return true;
    }

    /**
     * 输出错误信息
     */
    private void error(HttpServletResponse response, String msg) throws IOException {
        // The HTTP status is not set here; the failure reaches the client as code 1001 in the JSON
        // body.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter writer = response.getWriter();
		Result result = Result.error(msg);
		result.setCode(1001);
		writer.print(JSON.toJSON(result));
    }
    
	/**
	 * 获取该请求所有参数
	 * @return 请求参数
	 */
	private SortedMap<String, String> getQueryParams(BodyCachingRequestWrapper request) {
		SortedMap<String, String> params = new TreeMap<>();
		//1.获取URL中请求参数
		String query = request.getQueryString();
		if (ObjectUtil.isNotEmpty(query)) {
			String str = "";
			try {
				// The query is URL-decoded before splitting and each pair is cut at its first '=',
				// so a=1&b=x%3Dy yields a=1 and b=x=y; body fields put later replace same-named
				// query keys.
				str = URLDecoder.decode(query, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String[] arr = str.split("&");
			for (String keyVal:arr) {
				int index = keyVal.indexOf("=");
				params.put(keyVal.substring(0,index),keyVal.substring(index + 1));
			}
		}

		//2.POST方式JSON
		if(RequestMethod.POST.name().equals(request.getMethod())){
			String body = request.getBody();
			if (ObjectUtil.isNotEmpty(body)){
				JSONObject obj = JSON.parseObject(body);
				Set<String> set = obj.keySet();
				for (String key:set) {
					params.put(key,obj.getString(key));
				}
			}
		}
		return params;
	}

	/**
	 * 是否为签名验证的安全模式
	 */
	private Boolean isSafeMode(JmReportBaseConfig jmConfig){
		// A non-null firewall.dataSourceSafe in the bound config wins; otherwise the
		// jeecg.safeMode property is used, then jeecg.firewall.dataSourceSafe, then false.
		Boolean result = false;
		if(jmConfig.getFirewall()!=null){
			result = jmConfig.getFirewall().getDataSourceSafe();
		}
		if(result == null) {
			org.springframework.core.env.Environment environment = ApiConvertUtil.getBean(org.springframework.core.env.Environment.class);
			result = environment.getProperty("jeecg.safeMode", Boolean.class);
			if(result==null) {
				result = environment.getProperty("jeecg.firewall.dataSourceSafe", Boolean.class, false);
			}
		}
		return result;
	}

	
	/**
	 * 签名使用的密钥
	 */
	private String getSignatureSecret(JmReportBaseConfig jmConfig){
		String secret = jmConfig.getSignatureSecret();
		// Only a null configured secret falls back to the jeecg.signatureSecret property and then
		// to DEFAULT_SECRET; an empty string is used as is.
		if (secret == null) {
			org.springframework.core.env.Environment environment = ApiConvertUtil.getBean(org.springframework.core.env.Environment.class);
			secret = environment.getProperty("jeecg.signatureSecret", String.class, DEFAULT_SECRET);
		}
		return secret;
	}


}
