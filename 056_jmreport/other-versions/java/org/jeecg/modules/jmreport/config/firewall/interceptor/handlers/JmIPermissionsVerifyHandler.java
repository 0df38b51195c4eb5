/*
 * Checks a request against the permission or role codes named in a RequiresPermissions or
 * RequiresRoles annotation, and reads the user's own codes from JmReportTokenClient. Each verify
 * method returns Result.OK() when the annotation is null or the check passes. Otherwise it returns
 * an error Result with code 402 for /jmreport/loadTableData and 500 for any other path. The
 * annotation's Logical value chooses between all-of (AND) and any-of matching. The token client is
 * filled only by Spring injection, so the handler has to be created as a bean.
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

/**
 * 权限与角色校验
 */
public class JmIPermissionsVerifyHandler {

    private static final Logger log = LoggerFactory.getLogger(JmIPermissionsVerifyHandler.class);

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * 返回码-用户没有操作权限
     */
    private static final Integer GEN_TEST_DATA_CODE = 402;

    /**
     * Called with the annotation found on the target handler and the request path; a null
     * annotation means the endpoint declares no permission requirement.
     */
    public Result<?> verifyPermissions(HttpServletRequest request, RequiresPermissions requiresPermissions, String requestPath) {
        //1.没有加注解，默认验证通过
        if (requiresPermissions == null) {
            return Result.OK();
        }
        //2.获取到标注的权限key
        String[] permissions = requiresPermissions.value();
        //3.获取用户的权限
        String[] userHadPermissions = jimuTokenClient.getPermissions(request);

        // isAuthorized changes only inside the branch below, so an empty list of user codes or an
        // empty annotation value ends in denial.
        boolean isAuthorized = false;
        if (OkConvertUtils.isNotEmpty(userHadPermissions) && OkConvertUtils.isNotEmpty(permissions)) {
            // This copy exists because permissions is reassigned further down, so it is not
            // effectively final and cannot be captured by the lambdas.
            String[] finalPermissions = permissions;
            Logical logical = requiresPermissions.logical();
            // With AND, every annotated code has to be found in the user's codes: required [a,b]
            // with user [a] fails. In any other mode, one user code found in the annotated list is
            // enough, so user [a] passes.
            if (Logical.AND.equals(logical)) {
                //包含所标注的全部标识
                isAuthorized = Arrays.stream(finalPermissions).allMatch(code -> {
                    return OkConvertUtils.isIn(code, userHadPermissions);
                });
            } else {
                //包含所标注的任意标识
                isAuthorized = Arrays.stream(userHadPermissions).anyMatch(code -> {
                    return OkConvertUtils.isIn(code, finalPermissions);
                });
            }

        }

        if (!isAuthorized) {
            // 验证不通过
            if (OkConvertUtils.isEmpty(permissions)) {
                permissions = new String[] {};
            }
            log.error("Subject does not have permission {}", Arrays.toString(permissions));
            Integer errorCode = 500;
            // For example, a denied call to /jmreport/loadTableData returns 402, while the same
            // denial on /jmreport/show returns 500.
            if ("/jmreport/loadTableData".equals(requestPath)) {
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode, "没有权限，请联系管理员分配权限！");
        }

        // This line is reached only when isAuthorized is true, so it returns Result.OK().
        return isAuthorized ? Result.OK() : Result.error("没有权限，请联系管理员分配权限！");
    }

    public Result<?> verifyRoles(HttpServletRequest request, RequiresRoles requiresRoles, String requestPath) {
        if (requiresRoles == null) {
            return Result.OK();
        }
        String[] roleCodes = requiresRoles.value();
        String[] userHasRoles = jimuTokenClient.getRoles(request);
        Integer errorCode = 500;
        // Unlike verifyPermissions, a user with no roles is rejected here before the Logical mode
        // is read.
        if (OkConvertUtils.isEmpty(userHasRoles)) {
            if ("/jmreport/loadTableData".equals(requestPath)) {
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode, "没有权限，请联系管理员分配角色！");
        }

        boolean isAuthorized = false;
        Logical logical = requiresRoles.logical();
        // The matching follows verifyPermissions: AND needs every annotated role, and any other
        // mode needs one shared role.
        if (Logical.AND.equals(logical)) {
            isAuthorized = Arrays.stream(roleCodes).allMatch(code -> {
                return OkConvertUtils.isIn(code, userHasRoles);
            });
        } else {
            isAuthorized = Arrays.stream(userHasRoles).anyMatch(code -> {
                return OkConvertUtils.isIn(code, roleCodes);
            });
        }

        // The error code is chosen by path in the same way as in the empty-roles case above.
        if (!isAuthorized) {
            if ("/jmreport/loadTableData".equals(requestPath)) {
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode, "没有权限，请联系管理员分配角色！");
        }
        return Result.OK();
    }
}
