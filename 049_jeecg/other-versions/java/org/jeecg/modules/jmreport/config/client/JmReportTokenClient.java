/*
 * Wraps an optional JmReportTokenServiceI so report code can ask for the token, user name, roles,
 * permissions, tenant and user details of the current caller. Most methods check whether an
 * implementation was injected and return a fixed default when none was: an empty string for tokens
 * and user names, null for roles, permissions, tenant id and headers, and true for verifyToken.
 * The request-based methods read the token through getToken(request) and hand it to the service.
 * getUsername(request) also requires, in the created SaaS mode, that a token and a user name exist
 * unless a share token is present.
 */
package org.jeecg.modules.jmreport.config.client;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * 用于获取TOKEN 服务层调用的
 *
 */
@Slf4j
@Component("jmReportTokenClient")
public class JmReportTokenClient {


	/**
	 * 在此Token服务类JmReportTokenServiceI.java中获取Token userName
	 */
	@Autowired(required = false)
	private JmReportTokenServiceI jimuTokenService;

	@Autowired(required = false)
	private JmReportBaseConfig jmBaseConfig;

	/**
	 * 判断是否注入了Token服务实现类
	 * @return
	 */
	public boolean isTokenServiceImplemented(){
		// The warning is written on every call, whether an implementation is present or not.
		log.warn("正在使用默认Token鉴权，正式版请务必自定义实现Token鉴权逻辑！参考:https://help.example/config/token");
		return null!=jimuTokenService ? true : false;
	}

	public String[] getRoles(HttpServletRequest request){
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			String token = getToken(request);
			return jimuTokenService.getRoles(token);
		}
		return null;
	}

	public String getToken(HttpServletRequest request){
		String token = "";
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			token = jimuTokenService.getToken(request);
		}
		return token;
	}
	
	public String getToken(){
		String token = "";
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			token = jimuTokenService.getToken();
		}
		return token;
	}

	/**
	 * 获取当前登录用户账号
	 */
	public String getUsername(String token){
		String username = "";
		try {
			// The service is asked only when both the service and the token are present; any
			// exception it throws is logged and the empty user name is returned.
			if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)){
				username = jimuTokenService.getUsername(token);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return username;
	}
	
	/**
	 * 获取当前登录用户账号
	 */
	public String getUsername(HttpServletRequest request){
		String username = "";
		String token = getToken(request);
		try {
			if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)){
				username = jimuTokenService.getUsername(token);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// The share token comes from the JmReport-Share-Token header, or else from the shareToken
		// parameter; when present it lifts the checks below.
		String shareToken = request.getHeader("JmReport-Share-Token");
		if(OkConvertUtils.isEmpty(shareToken)){
			shareToken = request.getParameter("shareToken");
		}
		// In created SaaS mode without a share token, an empty token or an empty user name raises
		// an exception rather than giving an empty result.
		if("created".equals((jmBaseConfig.getSaasMode()))&&OkConvertUtils.isEmpty(shareToken)){
			if(OkConvertUtils.isEmpty(token)){
				throw new JimuReportException("token获取为空，请实现JmReportTokenServiceI中的getToken方法！");
			}
			if(OkConvertUtils.isEmpty(username)){
				throw new JimuReportException("用户账号获取为空，请实现JmReportTokenServiceI中的getUsername方法！");
			}
		}
		return username;
	}
	
	/**
	 * 获取当前登录用户账号（不带request）
	 */
	public String getUsername(){
		String username = "";
		try {
			String token = getToken();
			if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)){
				username = jimuTokenService.getUsername(token);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return username;
	}

	/**
	 * 验证Token是否合法
	 * @param request
	 * @return
	 */
	public Boolean verifyToken(HttpServletRequest request){
		Boolean valid = true;
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			String token = getToken(request);
			// Unlike the getUsername methods, this one does not catch exceptions from the service;
			// without a service, every request counts as valid.
			valid = jimuTokenService.verifyToken(token);
		}
		return valid;
	}

	/**
	 *
	 * @param username
	 * @return
	 * @deprecated 建议使用{@link #getUserInformation(String)}
	 */
	@Deprecated
	public Map<String, Object> getUserInfo(String username){
		Map map = null;
		if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(username)){
			try {
				map = jimuTokenService.getUserInfo(username);
				// A null map from the service is replaced so the date keys can still be added.
				// Existing sysDate and sysDateTime values are kept, and the puts go into the map
				// the service returned.
				if(map==null){
					map = new HashMap(5);
				}
				Date date = new Date();
				if(map.get("sysDate")==null){
					map.put("sysDate", ReportUtil2.formatDate(date));
				}
				if(map.get("sysDateTime")==null){
					map.put("sysDateTime", ReportUtil2.formatDateTime(date));
				}
			} catch (Exception e) {
				// On an exception the method returns whatever map was built so far, which is null
				// if the service call itself failed.
				log.error("获取用户信息异常: "+e.getMessage());
			}
		}
		return map;
	}

	/**
	 * 获取用户信息，参数为空时使用当前登录的token
	 * @param username
	 * @return
	 *  建议优先使用
	 * getUserInformation
	 */
	public Map<String, Object> getUserInformation(String username){
		Map map = new HashMap(5);
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			try {
				// 参数为空时取当前token
				if(OkConvertUtils.isEmpty(username)) {
					// With no username, the current token is passed to getUserInfo in its place;
					// an empty token returns the empty map.
					username = jimuTokenService.getToken();
					if(OkConvertUtils.isEmpty(username)) return map;
				}

				// The service result is returned as it is, without the sysDate keys that
				// getUserInfo adds.
				return jimuTokenService.getUserInfo(username);
			} catch (Exception e) {
				log.error("获取用户信息异常: "+e.getMessage());
			}
		}
		return map;
	}

	/**
	 * 自定义api请求系统接口请求头自定义
	 * @return
	 */
	public HttpHeaders customApiHeader() {
		HttpHeaders header = null;
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			header = jimuTokenService.customApiHeader();
		}
		return header;
	}

	public String getTenantId(){
		String tenantId="";
		try {
			if(OkConvertUtils.isNotEmpty(jimuTokenService) ){
				tenantId = jimuTokenService.getTenantId();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// An empty tenant id is returned as null, including one left empty after a logged
		// exception.
		if(OkConvertUtils.isEmpty(tenantId)){
			return null;
		}
		return tenantId;
	}

	public String[] getPermissions(HttpServletRequest request){
		if(OkConvertUtils.isNotEmpty(jimuTokenService)){
			String token = getToken(request);
			return jimuTokenService.getPermissions(token);
		}
		return null;
	}
}
