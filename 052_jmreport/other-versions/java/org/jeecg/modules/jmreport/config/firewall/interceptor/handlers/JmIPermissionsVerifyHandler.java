/*
 * Checks the current user against the permission or role codes named on a RequiresPermissions or
 * RequiresRoles annotation, and returns an OK or error Result instead of throwing. Both methods
 * get the user's codes from the token client for the request. They combine them by the
 * annotation's logical value: AND needs every required code to be held, and any other value is
 * satisfied by one shared code. A null annotation always passes, and denials are logged.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor.handlers;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JmIPermissionsVerifyHandler {

    private static final Logger log = LoggerFactory.getLogger(JmIPermissionsVerifyHandler.class);

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Error code that verifyRoles returns instead of the default 500 when the denied path is
     * exactly /jmreport/loadTableData.
     */
    private static final Integer GEN_TEST_DATA_CODE = 402;

	/**
	 * 功能描述：权限校验
	 */
	public Result<?> verifyPermissions(HttpServletRequest request, RequiresPermissions requiresPermissions) {
		// No annotation means nothing is required for this endpoint.
		if (requiresPermissions == null) {
			return Result.OK();
		}
		String[] permissions = requiresPermissions.value();
		// 实现权限校验功能
		String[] userHadPermissions = jimuTokenClient.getPermissions(request);
		//初始化匹配结果
		boolean isAuthorized = false;
		//必须确认两个数组都不为空
		if(OkConvertUtils.isNotEmpty(userHadPermissions) && OkConvertUtils.isNotEmpty(permissions)) {
            String[] finalPermissions = permissions;
            // 取注解上的逻辑操作
            Logical logical = requiresPermissions.logical();
            if(Logical.AND.equals(logical))
            {
                //与逻辑
                isAuthorized = Arrays.stream(finalPermissions).allMatch(code -> OkConvertUtils.isIn(code, userHadPermissions));
            }else{
                //非与逻辑//进行匹配
                isAuthorized = Arrays.stream(userHadPermissions).anyMatch(code -> OkConvertUtils.isIn(code, finalPermissions));
            }
		}
		if(!isAuthorized){
			// Keeps the logged list readable when the annotation gave no codes.
			if(OkConvertUtils.isEmpty(permissions)){
			    permissions = new String[]{};
            }
			log.error("Subject does not have permission {}", Arrays.toString(permissions));
		}

		return isAuthorized ? Result.OK() : Result.error("没有权限，请联系管理员分配权限！");
    }

    /**
	 * 功能描述：角色校验
	 */
	public Result<?> verifyRoles(HttpServletRequest request, RequiresRoles requiresRoles, String requestPath) {
		if (requiresRoles == null) {
			return Result.OK();
		}
		String[] roleCodes = requiresRoles.value();
		// 实现权限校验功能
		String[] userHasRoles = jimuTokenClient.getRoles(request);
		boolean isAuthorized;
        // Default error code for both denial paths below, replaced only for the loadTableData
        // path.
        Integer errorCode = 500;
		// A user with no roles is rejected before the annotation's logic is looked at.
		if(OkConvertUtils.isEmpty(userHasRoles)){
			log.error("此接口需要角色权限，请联系管理员！请求无权限(" + request.getMethod() + ")：" + requestPath);
            if ("/jmreport/loadTableData".equals(requestPath)) {
                //genTestData
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode,"没有权限，请联系管理员分配角色！");
		}
		Logical logical = requiresRoles.logical();
        if(Logical.AND.equals(logical))
        {
            //与逻辑
            isAuthorized = Arrays.stream(roleCodes).allMatch(code -> OkConvertUtils.isIn(code, userHasRoles));
        }else{
            //非与逻辑//进行校验
            isAuthorized = Arrays.stream(userHasRoles).anyMatch(code -> OkConvertUtils.isIn(code, roleCodes));
        }
		if (!isAuthorized) {
			log.error("此接口需要角色权限，请联系管理员！请求无权限(" + request.getMethod() + ")：" + requestPath);
            if ("/jmreport/loadTableData".equals(requestPath)) {
                //genTestData
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode,"没有权限，请联系管理员分配角色！");
        }
		return Result.OK();
	}
}
