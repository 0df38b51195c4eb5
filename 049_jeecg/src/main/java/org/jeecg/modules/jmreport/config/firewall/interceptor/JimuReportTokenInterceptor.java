/*
 * Guards report controller methods in a fixed order. It first rejects an XSS-looking path and
 * publishes the custom path prefix. It then lets shared-view requests and methods marked
 * JimuNoLoginRequired through. It next verifies the login token, and if that fails it tries a
 * valid share link and a share-token drill-down. Last, it checks the RequiresRoles and
 * RequiresPermissions annotations through the permissions handler. Each rejection writes a JSON
 * error with header auth=fail and stops the chain by returning false.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.XssCheckUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.handlers.JmIPermissionsVerifyHandler;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

@Slf4j
public class JimuReportTokenInterceptor implements HandlerInterceptor {
	/**
	 * 获取登录用户 Token
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired
	private IJimuReportShareService jimuReportShareService;
	@Autowired
	private JmIPermissionsVerifyHandler permissionsVerifyHandler;
	private static String NO_PERMISSION_PROMPT_MSG = "权限不足，此功能需要分配角色！";
	private final static Integer GEN_TEST_DATA_CODE = 402;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		// Handlers that are not controller methods, such as static resources, skip every check
		// below, including the XSS check.
		if(!(handler instanceof HandlerMethod)){
			return true;
		}

		// Normalized once here, so the XSS check and every later prefix test use the same
		// context-relative path.
		String requestPath = ReportUtil2.normalizePath(request.getRequestURI().substring(request.getContextPath().length()));
		// The client address is used only for the log line.
		String remoteAddr = getIpAddr(request);
		log.info("==========接收到请求:[{}],ip:[{}]==========", requestPath, remoteAddr);
		log.debug("JimuReportInterceptor check requestPath = "+requestPath);
		// Default code for every rejection unless a verification result supplies its own code.
		Integer errorcode = 500;
		
		//如果存在xss攻击漏洞 则提示并返回false
		if(XssCheckUtils.containsXss(requestPath)) {
			log.error("请注意，请求地址有xss攻击风险！"+requestPath);
			backError(response,"请求地址有xss攻击风险!",errorcode);
			return false;
		}
		String customPrePath = jmBaseConfig.getCustomPrePath();
		log.debug("customPrePath: {}", customPrePath);
		// Adds a missing leading slash, e.g. "report" becomes "/report"; a null or empty value is
		// still stored as the attribute unchanged.
		if(OkConvertUtils.isNotEmpty(customPrePath) && !customPrePath.startsWith("/")){
			customPrePath = "/" + customPrePath;
		}
		request.setAttribute("customPrePath", customPrePath);

		HandlerMethod handlerMethod = (HandlerMethod) handler;
		//获取到调用的方法
		Method method = handlerMethod.getMethod();

		// 分享页面请求直接放行
		Object matchedPattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		// Spring's matched URL pattern, not the raw path, decides that a share view page skips
		// login.
		if(matchedPattern != null && matchedPattern.toString().contains("/jmreport/shareView/")){
			return true;
		}

		//判断方法是否包含 JimuNoLoginRequired 注解
		if(OkConvertUtils.isNotEmpty(method.getAnnotation(JimuNoLoginRequired.class))){
			return true;
		}

		//校验Token
		Boolean blackLogin = false;
		// A token check that throws counts as a failed login, because blackLogin keeps its false
		// value.
		try {
			blackLogin = this.verifyToken(request);
		} catch (Exception e) {
		}
		//token失败，则返回
		if(!blackLogin){
			//判断分享链接是否有效
			boolean sharingEffective = jimuReportShareService.isSharingEffective(requestPath, request);
			// A valid share link for this path stands in for a login token.
			if(sharingEffective){
				return true;
			}
			//携带previousPage的钻取请求，需校验分享token
			String previousPage = request.getParameter("previousPage");
			// A drill-down carrying previousPage is allowed only under /jmreport/view, and only
			// with a matching share token.
			if(OkConvertUtils.isNotEmpty(previousPage)){
				//仅允许报表查看路径
				if(!requestPath.startsWith("/jmreport/view")){
					log.error("不被允许的钻取请求地址("+request.getMethod()+")："+requestPath);
					this.backError(response,"Token校验失败，无权限访问！",errorcode);
					return false;
				}
				if(jimuReportShareService.isShareingToken(requestPath, request)){
					return true;
				}
				log.error("分享链接失效或分享token不匹配("+request.getMethod()+")："+requestPath);
				this.backError(response,"分享链接失效或分享token不匹配，禁止钻取!",errorcode);
				return false;
			}else{
				log.error("Token校验失败！请求无权限("+request.getMethod()+")："+requestPath);
				this.backError(response,"Token校验失败，无权限访问！",errorcode);
				return false;
			}
		}

		// JimuRequiresRoles
		RequiresRoles requiresRoles = method.getAnnotation(RequiresRoles.class);
		Result roleResult;
		// The handler is called even when the annotation is absent (null is passed); a null result
		// means no objection.
		roleResult = permissionsVerifyHandler.verifyRoles(request, requiresRoles, requestPath);
		//返回不为空则拦截
		if(OkConvertUtils.isNotEmpty(roleResult)){
			if(!roleResult.isSuccess()){
				//如果权限校验失败，提示无权限；
				this.backError(response,OkConvertUtils.getString(roleResult.getMessage(),"没有权限，请联系管理员分配权限！"),OkConvertUtils.getInt(roleResult.getCode(),errorcode));
				return false;
			}
		}

		// JimuRequiresPermissions
		RequiresPermissions requiresPermissions = method.getAnnotation(RequiresPermissions.class);
		Result permissionResult;
		// Same contract as the role check: null means pass, and a non-success result blocks the
		// request.
		permissionResult = permissionsVerifyHandler.verifyPermissions(request, requiresPermissions);
		//返回不为空则拦截
		if(OkConvertUtils.isNotEmpty(permissionResult)){
			if(!permissionResult.isSuccess()){
				//如果权限校验失败，提示无权限；
				this.backError(response,OkConvertUtils.getString(permissionResult.getMessage(),"没有权限，请联系管理员分配权限！"),OkConvertUtils.getInt(permissionResult.getCode(),errorcode));
				return false;
			}
		}
		return true;
	}

	/**
	 * 验证Token是否合法
	 * @param request
	 * @return
	 */
	private boolean verifyToken(HttpServletRequest request){
		return jimuTokenClient.verifyToken(request);
	}

	/**
	 * 异常情况将错误信息返回给客户端
	 * @param response
	 * @param msg
	 */
	private void backError(HttpServletResponse response, String msg, Integer msgCode){
		// Encoding is set before getWriter; the auth=fail header lets the client tell an auth
		// rejection apart, and the writer is closed in finally even after a write error.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		response.setHeader("auth","fail");
		PrintWriter out = null ;
		try{
			out = response.getWriter();
			out.print(JSON.toJSON(Result.error(msgCode,msg)));
		} catch (IOException e) {
			log.error(e.getMessage());
		}finally{
			if(out!=null){
				out.close();
			}
		}
	}

	/**
	 * Tries proxy headers in order and keeps the first value that is non-empty and not "unknown",
	 * falling back to the socket address. An x-forwarded-for chain is returned whole, and if an
	 * exception occurs it is logged and whatever was found so far (possibly null) is returned.
	 */
	public static String getIpAddr(HttpServletRequest request) {
        String ipAddress = null;
        try {
            ipAddress = request.getHeader("x-forwarded-for");
            if (StringUtils.isEmpty(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("Proxy-Client-IP");
            }
            if (StringUtils.isEmpty(ipAddress) || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("WL-Proxy-Client-IP");
            }
            if (StringUtils.isEmpty(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("HTTP_CLIENT_IP");
            }
            if (StringUtils.isEmpty(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("HTTP_X_FORWARDED_FOR");
            }
            if (StringUtils.isEmpty(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getRemoteAddr();
            }
        } catch (Exception e) {
            log.error("IPUtils ERROR ", e);
        }
        return ipAddress;
    }

}
