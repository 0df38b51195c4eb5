/*
 * Wraps an optional IOnlDragTokenService so callers can get a token, user name, user variables, a
 * token check and custom API headers, with fixed fallbacks when no service bean exists.
 * getRequestUsername and checkToken read the token through getToken before passing it to the
 * service, while getUsername and getUserInfo take a token the caller already holds.
 */
package org.jeecg.modules.drag.config.token;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragTokenService;
import org.jeecg.modules.drag.util.DragFormatUtil;
import org.jeecg.modules.drag.util.DragNullUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * 封装获取用户信息方法
 * 方便项目内使用
 *
 */
@Component("onlDragTokenClient")
public class DragTokenClient{

	private static final Logger log = LoggerFactory.getLogger(DragTokenClient.class);

	/**
	 * required = false leaves this null when no implementation is registered; every method tests
	 * it before use and falls back to a default.
	 */
	@Autowired(required = false)
	private IOnlDragTokenService dragTokenService;

	/**
	 * 从http请求头中获取到token
	 * @param request
	 * @return
	 */
	public String getToken(HttpServletRequest request){
		String token = "";
		if(DragNullUtil.isNotNull(dragTokenService)){
			token = dragTokenService.getToken(request);
		}
		return token;
	}
	
	/**
	 * 根据token  获取用户名
	 * @param token
	 * @return
	 */
	public String getUsername(String token){
		// Stays "admin" when there is no service, the token is empty or the lookup throws; a null
		// returned by the service is passed on as null.
		String username = "admin";
		if(DragNullUtil.isNotNull(dragTokenService) && DragNullUtil.isNotEmpty(token)){
			try {
				username = dragTokenService.getUsername(token);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return username;
	}
	
	/**
	 * 获取请求用户名
	 * @param request
	 * @return
	 */
	public String getRequestUsername(HttpServletRequest request){
		String username = "admin";
		String token = this.getToken(request);
		if(DragNullUtil.isNotNull(dragTokenService) && DragNullUtil.isNotEmpty(token)){
			try {
				username = dragTokenService.getUsername(token);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// Unlike getUsername, a failing lookup here rejects the request instead of falling
				// back to "admin", and an empty result is rejected as well.
				throw new OnlDragException("token无效或已过期");
			}
			if(oConvertUtils.isEmpty(username)){
				throw new OnlDragException("IOnlDragTokenService实现类getUsername方法返回值不允许为空");
			}
		}
		return username;
	}
	/**
	 * 校验token是否有效
	 * @param request
	 * @return
	 */
	public Boolean checkToken(HttpServletRequest request){
		// With no service, every request counts as valid.
		Boolean result = true;
		if(DragNullUtil.isNotNull(dragTokenService)){
			String token = this.getToken(request);
			result = dragTokenService.verifyToken(token);
		}
		return result;
	}

	/**
	 * 获取用户变量
	 * @param token 用户
	 * @return
	 */
	public Map<String,Object> getUserInfo(String token){
		Map<String,Object> userInfo = null;
		if(DragNullUtil.isNotNull(dragTokenService) && DragNullUtil.isNotEmpty(token)){
			try {
				userInfo = dragTokenService.getUserInfo(token);
				if(userInfo==null){
					userInfo = new HashMap<String, Object>(5);
				}
				Date date = new Date();
				// Only missing keys are filled, so a sysDate the service supplied is kept; both
				// values come from one Date, so the date and the time agree.
				if(userInfo.get("sysDate")==null) {
					userInfo.put("sysDate",DragFormatUtil.formatDate(date));
				}
				if(userInfo.get("sysDateTime")==null) {
					userInfo.put("sysDateTime",DragFormatUtil.formatDateTime(date));
				}
			} catch (Exception e) {
				// After a failure the result is null if the service call threw, or the service's
				// own map if a later put threw.
				log.error("获取用户信息异常: " + e.getMessage());
			}
		}
		return userInfo;
	}

	/**
	 * 获取自定义API请求头
	 * @return
	 */
	public HttpHeaders getCustomApiHeader(){
		HttpHeaders httpHeaders = null;
		if(DragNullUtil.isNotNull(dragTokenService)){
			httpHeaders = dragTokenService.customApiHeader();
		}
		return httpHeaders;
	}
	
}
