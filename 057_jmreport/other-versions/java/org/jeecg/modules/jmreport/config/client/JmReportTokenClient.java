/*
 * Wraps an optional JmReportTokenServiceI bean, so report code can get the token, user name, user
 * info, token validity and API headers whether or not the host application supplies one. Each
 * method calls the service only when it is present, and otherwise returns a fixed fallback: an
 * empty token, the user name "admin", a valid token, and null user info or headers. The user name
 * and user info lookups also catch service exceptions, print them and return null.
 */
package org.jeecg.modules.jmreport.config.client;

import cn.hutool.core.util.ObjectUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * jimureport报表sso -使用的工具类
 */
@Component("jmReportTokenClient")
public class JmReportTokenClient {

	/**
	 * Optional: without a matching bean this stays null, and every method checks for that before
	 * calling it.
	 */
	@Autowired(required = false)
	private JmReportTokenServiceI jimuTokenService;

	/**
	 * 根据request获取token
	 */
	public String getToken(HttpServletRequest request) {
		String token = "";
		if (ObjectUtil.isNotEmpty(jimuTokenService)) {
			token = jimuTokenService.getToken(request);
		}
		return token;
	}

	/**
	 * 获取当前的Token
	 */
	public String getToken() {
		String token = "";
		if (ObjectUtil.isNotEmpty(jimuTokenService)) {
			token = jimuTokenService.getToken();
		}
		return token;
	}

	/**
	 * 根据Token获取UserName
	 */
	public String getUsername(String token) {
		// Stays "admin" when there is no service or the token is empty, and becomes null if the
		// service throws.
		String username = "admin";
		if (ObjectUtil.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)) {
			try {
				username = jimuTokenService.getUsername(token);
			} catch (Exception e) {
				e.printStackTrace();
				username = null;
			}
		}
		return username;
	}


	/**
	 * 根据request中的token获取用户账号
	 */
	public String getUsername(HttpServletRequest request) {
		String username = "admin";
		// Without a service this is "", so the check below keeps the "admin" fallback.
		String token = getToken(request);
		if (ObjectUtil.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)) {
			try {
				username = jimuTokenService.getUsername(token);
			} catch (Exception e) {
				e.printStackTrace();
				username = null;
			}
		}
		return username;
	}

	/**
	 * 获取当前登录用户账号
	 */
	public String getUsername() {
		String username = "admin";
		String token = getToken();
		if (ObjectUtil.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)) {
			try {
				username = jimuTokenService.getUsername(token);
			} catch (Exception e) {
				e.printStackTrace();
				username = null;
			}
		}
		return username;
	}

	/**
	 * 根据request中的token判断是否有效
	 */
	public boolean verifyToken(HttpServletRequest request) {
		// With no service every request counts as valid, and exceptions from the service are not
		// caught here.
		Boolean valid = true;
		if (ObjectUtil.isNotEmpty(jimuTokenService)) {
			String token = getToken(request);
			valid = jimuTokenService.verifyToken(token);
		}
		return valid;
	}

	/**
	 * 根据Token获取用户信息
	 */
	public Map<String, Object> getUserInfo(String token) {
		Map map = null;
		if (ObjectUtil.isNotEmpty(jimuTokenService) && oConvertUtils.isNotEmpty(token)) {
			try {
				map = jimuTokenService.getUserInfo(token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 自定义API接口header
	 */
	public HttpHeaders customApiHeader() {
		HttpHeaders headers =null;
		if (ObjectUtil.isNotEmpty(jimuTokenService)){
			headers = jimuTokenService.customApiHeader();
		}
		return headers;
	}

}
