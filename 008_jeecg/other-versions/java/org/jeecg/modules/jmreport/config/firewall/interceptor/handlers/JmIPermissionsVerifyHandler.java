/*
 * Checks whether the user behind a request meets the permission or role codes named by a
 * RequiresPermissions or RequiresRoles annotation. The user's codes come from JmReportTokenClient,
 * and each check returns a Result, OK or error, instead of throwing. A null annotation passes at
 * once. Logical.AND needs every required code to be among the user's codes; any other value passes
 * when one of the user's codes is among the required ones.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor.handlers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 获取 登录用户的角色和权限 辅助接口
 * 
 */
public class JmIPermissionsVerifyHandler {

	private static final Logger log = LoggerFactory.getLogger(JmIPermissionsVerifyHandler.class);

	@Autowired
	private JmReportTokenClient jimuTokenClient;
	
	/**
	 * Error code used in place of 500 only when a role check fails for /jmreport/loadTableData.
	 */
	private static final Integer GEN_TEST_DATA_CODE = 402;

	/** 验证权限 */
	public Result<?> verifyPermissions(HttpServletRequest request, RequiresPermissions requiresPermissions) {
		if (requiresPermissions == null) {
			return Result.OK();
		}
		// 获取注解所需 权限编码
		String[] requiredPermissions = requiresPermissions.value();
		// 获取当前登录用户的权限编码
		String[] myPermissions = jimuTokenClient.getPermissions(request);
		boolean flag = false;
		// When either array fails isNotEmpty, flag stays false and the request is denied, even if
		// the annotation lists no codes.
		if ( OkConvertUtils.isNotEmpty(myPermissions) && OkConvertUtils.isNotEmpty(requiredPermissions)) {
			String[] requiredCodes = requiredPermissions;
			Logical logical = requiresPermissions.logical();
			if (Logical.AND.equals(logical)) {
		    	//AND 条件时，需要全部权限
				flag = Arrays.stream(requiredCodes).allMatch((String requiredPermission)->OkConvertUtils.isIn(requiredPermission, myPermissions));
			}else{
				//OR 条件时，任意一个权限即可
				flag = Arrays.stream(myPermissions).anyMatch((String myPermission)->OkConvertUtils.isIn(myPermission, requiredCodes));
			}
		}
		if (!flag) {
			// Swaps a null or empty array for an empty one before logging, so the message shows
			// the required codes as a list.
			if (OkConvertUtils.isEmpty(requiredPermissions)) {
				requiredPermissions = new String[0];
			}
			log.error("Subject does not have permission {}", Arrays.toString(requiredPermissions));
		}
		return flag ? Result.OK() :Result.error("没有权限，请联系管理员分配权限！");
	}

	/** 验证角色 */
	public Result<?> verifyRoles(HttpServletRequest request, RequiresRoles requiresRoles, String requestPath) {
		if (requiresRoles == null) {
			return Result.OK();
		}
		// 获取注解所需角色编码
		String[] requiredRoles = requiresRoles.value();
		// 非空判断
		String[] myRoles = jimuTokenClient.getRoles(request);
		Integer code = 500;
		// A user with no roles fails here before any matching, whatever roles the annotation
		// requires.
		if (OkConvertUtils.isEmpty(myRoles)) {
			log.error("此接口需要角色权限，请联系管理员！请求无权限("+request.getMethod()+")："+requestPath);
			if("/jmreport/loadTableData".equals(requestPath)) {
				code = GEN_TEST_DATA_CODE;
			}
			return Result.error(code, "没有权限，请联系管理员分配角色！");
		}
		boolean allMatch;
		Logical logical = requiresRoles.logical();
		if (Logical.AND.equals(logical)) {
			//AND 条件时，需要全部角色
			allMatch = Arrays.stream(requiredRoles).allMatch((String requiredRole)->OkConvertUtils.isIn(requiredRole, myRoles));
		}else{
			//OR 条件时，任意一个角色即可
			allMatch = Arrays.stream(myRoles).anyMatch((String myRole)->OkConvertUtils.isIn(myRole, requiredRoles));
		}
		// The variable is named allMatch, but under OR it holds the anyMatch result.
		if (!allMatch) {
			log.error("此接口需要角色权限，请联系管理员！请求无权限("+request.getMethod()+")："+requestPath);
			if("/jmreport/loadTableData".equals(requestPath)) {
				code = GEN_TEST_DATA_CODE;
			}
			return Result.error(code, "没有权限，请联系管理员分配角色！");
		}
		return Result.OK();
	}

}
