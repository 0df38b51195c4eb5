/*
 * Declares what the report module asks of the host program about the caller: token, user name,
 * roles, permissions, user info, tenant id and extra API headers. Only getUsername and verifyToken
 * must be implemented. The defaults read token and tenant from the current request, and they log a
 * warning and answer empty roles and permissions.
 */
package org.jeecg.modules.jmreport.api;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

public interface JmReportTokenServiceI {
	
	Logger log = LoggerFactory.getLogger(JmReportTokenServiceI.class);

	String SYS_USER_CODE = "sysUserCode";
	String SYS_ORG_CODE = "sysOrgCode";
	String SYS_DATE = "sysDate";
	String SYS_DATE_TIME = "sysDateTime";

	/**
	 * The token query parameter wins over the X-Access-Token header, and a null request gives
	 * null.
	 */
	default String getToken(HttpServletRequest request) {
		if (request!=null) {
			String token = request.getParameter("token");
			if (token == null) {
				token =request.getHeader("X-Access-Token");
			}
			return token;
		}
		return null;
	}

	default String getToken() {
		HttpServletRequest request = null;
		// Failing to reach the current request is ignored, leaving a null request and so a null
		// token.
		try {
			request = JimuSpringContextUtils.getHttpServletRequest();
		} catch (Exception e) {
		}
		return getToken(request);
	}

	public String getUsername(String token);

    default public String[] getRoles(String token) {
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");

		String[] defaultArray = {};
		return defaultArray;
	}

	
	public Boolean verifyToken(String token);


	default Map<String, Object> getUserInfo(String token) {
		Map<String, Object> map = new HashMap<>(5);
		map.put(SYS_USER_CODE, getUsername(token));
		map.put(SYS_ORG_CODE, "");
		return map;
	}

	default HttpHeaders customApiHeader()  {
		return null;
	}

	/**
	 * The JmReport-Tenant-Id header wins, the tenantId parameter is read only when it is empty,
	 * and any exception gives null.
	 */
	default String getTenantId() {
		String tenantId = null;
		 try {
			 HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
			 if(request!=null){
				 tenantId = request.getHeader("JmReport-Tenant-Id");
				 if(OkConvertUtils.isEmpty(tenantId)){
					 tenantId = request.getParameter("tenantId");
				 }
			 }
		} catch (Exception e) {}
		return tenantId;
	}
	 default public String[] getPermissions(String token) {
		 log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
		 String[] defaultArray = {};
		 return defaultArray;
	 }
}
