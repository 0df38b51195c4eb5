/*
 * Guards report endpoints in a fixed order. It rejects paths flagged by XssUtils, publishes the
 * slash-prefixed custom prefix as the "customPrePath" request attribute, and then requires a valid
 * token. A token is not needed for share-view routes, for methods annotated JimuNoLoginRequired,
 * or when the share service accepts the request. Finally it enforces JimuRequiresRole. The prefix
 * attribute is set before any early return, so it is present on share-view and annotated routes
 * too. Every rejection goes through backError, which writes a JSON Result with a message and code
 * plus an "auth: fail" header, then returns false.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.JimuRequiresRole;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.util.XssUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * @Description: 积木报表拦截器
 */
public class JimuReportTokenInterceptor implements HandlerInterceptor {
	
	private static final Logger log = LoggerFactory.getLogger(JimuReportTokenInterceptor.class);

	@Autowired
	private JmReportTokenClient jimuTokenClient;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	@Autowired
	private IJimuReportShareService jimuReportShareService;

	private static String NO_PERMISSION_PROMPT_MSG = "权限不足，此功能需要分配角色！";

	/**
	 * Replaces the default 500 code only in role failures on "/jmreport/loadTableData".
	 */
	private static final Integer GEN_TEST_DATA_CODE = 402;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// 如果不是映射到方法，则直接通过
		if (!(handler instanceof HandlerMethod)) {
			// Non-method handlers skip every check, including the XSS check.
			return true;
		}

		// This normalized context-relative path is reused for the XSS check, the share lookups and
		// the loadTableData comparisons.
		String requestPath = CommonUtils.normalizePath(request.getRequestURI().substring(request.getContextPath().length()));
		log.debug("JimuReportInterceptor check requestPath = " + requestPath);
		// 错误提示码
		int respMsgCode = 500;

		//-----------------------------------------------------1、xss 过滤--------------------------------------------------------
		if (XssUtils.hasXssRisk(requestPath)) {
			log.error("请注意，请求地址有xss攻击风险！" + requestPath);
			this.backError(response,"请求地址有xss攻击风险!",respMsgCode);
			return false;
		}
		//-----------------------------------------------------2、自定义路径检查--------------------------------------------------------
		String customPrePath = jmBaseConfig.getCustomPrePath();
		log.debug("customPrePath: {}", customPrePath);
		// A prefix like "report" becomes "/report"; a prefix that ObjectUtil.isNotEmpty rejects is
		// stored unchanged.
		if (ObjectUtil.isNotEmpty(customPrePath) && ! customPrePath.startsWith("/")) {
			customPrePath = "/" + customPrePath;
		}
		//配置自定义前缀
		request.setAttribute("customPrePath", customPrePath);
		//-----------------------------------------------------3、登录验证--------------------------------------------------------
		// 获取请求的方法信息
		Method method = ((HandlerMethod) handler).getMethod();
		// 分享页面请求直接放行
		Object matchedPattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		// Matches on the mapping pattern chosen by Spring rather than on the raw URI, so any route
		// mapped under "/jmreport/shareView/" passes without a token.
		if (matchedPattern instanceof String && ((String) matchedPattern).contains("/jmreport/shareView/")) {
			return true;
		}
		// 处理免授权注解
		if (ObjectUtil.isNotEmpty(method.getAnnotation(JimuNoLoginRequired.class))) {
			return true;
		}
		boolean flag = false;
		// Any exception thrown while verifying leaves flag false, so it is handled exactly like an
		// invalid token.
		try {
			flag = verifyToken(request);
		} catch (Exception e){
			//不处理验证异常
		}
		if(!flag){
			// 处理从分享连接过来的流量  提交表单数据（比如编辑保存数据）
			if(jimuReportShareService.isSharingEffective(requestPath, request)) {
				// Reached only after token failure: an effective share lets the request through
				// without a token.
				return true;
			}
			// 处理从分享连接过来的流量  查看、跳转页面
			if(ObjectUtil.isNotEmpty(request.getParameter("previousPage"))){
				// A "previousPage" parameter marks drill-through from a shared page; such requests
				// pass only if the share token matches, and otherwise get a share-specific error
				// rather than the token error.
				if(jimuReportShareService.isShareingToken(requestPath, request)) {
					return true;
				}
				log.error("分享链接失效或分享token不匹配(" + request.getMethod() + ")：" + requestPath);
				this.backError(response,"分享链接失效或分享token不匹配，禁止钻取!",respMsgCode);
				return false;
			}
			// The token failed and no share rule applied.
			log.error("Token校验失败！请求无权限(" + request.getMethod() + ")：" + requestPath);
			this.backError(response,"Token校验失败，无权限访问！",respMsgCode);
			return false;
		}
		//-----------------------------------------------------4、角色验证--------------------------------------------------------
		// 检查是否有JimuRequiresRole注解并处理权限验证
		JimuRequiresRole requiresRole = method.getAnnotation(JimuRequiresRole.class);
		// A method without JimuRequiresRole needs only the valid token.
		if (requiresRole != null) {
			String[] roles = requiresRole.roles();
			String[] roleNames = jimuTokenClient.getRoles(request);
			// A user with no roles at all is refused before the match check.
			if(roleNames==null || roleNames.length==0){
				log.error("此接口需要角色权限，请联系管理员！请求无权限(" + request.getMethod() + ")：" + requestPath);
				// 积木生成测试数据接口返回特殊状态码
				if("/jmreport/loadTableData".equals(requestPath)){
					respMsgCode = GEN_TEST_DATA_CODE;
				}
				this.backError(response, NO_PERMISSION_PROMPT_MSG, respMsgCode);
				return false;
			}
			// One shared role is enough, e.g. user roles ["a","b"] against required ["b"] passes,
			// while ["a"] against ["b"] is refused.
			if(Arrays.stream(roleNames).noneMatch(rName -> ObjectUtil.inArray(rName,roles))){
				log.error("此接口需要角色权限，请联系管理员！请求无权限(" + request.getMethod() + ")：" + requestPath);
				// 积木生成测试数据接口返回特殊状态码
				if("/jmreport/loadTableData".equals(requestPath)){
					respMsgCode = GEN_TEST_DATA_CODE;
				}
				this.backError(response, NO_PERMISSION_PROMPT_MSG, respMsgCode);
				return false;
			}
		}
		return true;
	}

	private boolean verifyToken(HttpServletRequest request) {
		return this.jimuTokenClient.verifyToken(request);
	}

	/**
	 * The writer is closed in finally, which ends the response after the single JSON body.
	 */
	private void backError(HttpServletResponse response,String msg,Integer msgCode) {
		PrintWriter writer = null;
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		response.setHeader("auth","fail");
		try {
			writer = response.getWriter();
			Result<Object> result = Result.error(msgCode, msg);
			// 消息体
			Object obj = JSON.toJSON(result);
			writer.print(obj);
		} catch (IOException e) {
			log.error(e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
