/*
 * Wraps an optional token service bean and gives defaults when none is present: an empty token,
 * the user "admin", verification that passes, and null user info and headers. Each username method
 * gets a token (given, or read through getToken) and asks the service only when both are present;
 * a lookup that throws is logged and yields null rather than "admin".
 */
package org.jeecg.modules.jmreport.config.client;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component("jmReportTokenClient")
public class JmReportTokenClient {
	private static final Logger log = LoggerFactory.getLogger(JmReportTokenClient.class);
	/**
	 * Not required, so the field may stay null; every method checks it before calling it.
	 */
	@Autowired(required =false)
	private JmReportTokenServiceI jimuTokenService;
	
	/**
	 * 获取Token值
	 */
	public String getToken(HttpServletRequest request) {
		String result = "";
		if(oConvertUtils.isNotEmpty(jimuTokenService)){
			result = jimuTokenService.getToken(request);
		}
		return result;
	}
	
	/**
	 * 获取Token值
	 */
	public String getToken() {
		String result = "";
		if(oConvertUtils.isNotEmpty(jimuTokenService)){
			result = jimuTokenService.getToken();
		}
		return result;
	}
	
	/**
	 * 获取当前登录用户名
	 */
	public String getUsername(String token) {
		// "admin" covers both a missing service and an empty token.
		String result ="admin";
		if(oConvertUtils.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)){
			try {
				result = jimuTokenService.getUsername(token);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * 获取当前登录用户名
	 */
	public String getUsername(HttpServletRequest request) {
		String result ="admin";
		String token = getToken(request);
		if (oConvertUtils.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)) {
			try {
				result = jimuTokenService.getUsername(token);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				result = null;
			}
		}
		return result;
	}

	/**
	 * 获取当前登录用户名
	 */
	public String getUsername() {
		String result = "admin";
		String token = getToken();
		if (oConvertUtils.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)) {
			try {
				result = jimuTokenService.getUsername(token);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * token验证
	 */
	public boolean verifyToken(HttpServletRequest request) {
		// Without a service every request passes verification, whatever its token.
		Boolean result = true;
		if(oConvertUtils.isNotEmpty(jimuTokenService)){
			String token = getToken(request);
			result = jimuTokenService.verifyToken(token);
		}
		return result;
	}
	
	/**
	 * 获取用户信息
	 */
	public Map<String, Object> getUserInfo(String token) {
		Map map = null;
		if(oConvertUtils.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)){
			try {
				map = jimuTokenService.getUserInfo(token);
				//特殊处理sysDate和sysDateTime
				Date date = new Date();
				// Only keys the service left null are filled. If the service returns a null map,
				// this call throws, the catch logs it and null is returned.
				if(map.get("sysDate") == null){
					map.put("sysDate", CommonUtils.getCurrentDateString(date));
				}
				if(map.get("sysDateTime") == null){
					map.put("sysDateTime", CommonUtils.getCurrentDateTimeString(date));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return map;
	}
	
	/**
	 * 自定义API头（用户设置请求api的携带的请求头，比如Token等）
	 */
	public HttpHeaders customApiHeader() {
		// Stays null when no service exists, so callers must allow for null headers.
		HttpHeaders headers = null;
		if(oConvertUtils.isNotEmpty(jimuTokenService)){
			headers = jimuTokenService.customApiHeader();
		}
		return headers;
	}
}
