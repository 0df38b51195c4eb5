/*
 * Checks RequiresPermissions and RequiresRoles annotations against the permission and role codes
 * the token client returns for the request. Each check returns a Result, OK or error, instead of
 * throwing. A null annotation means no restriction. Logical.AND requires every listed code; any
 * other value passes when one code matches.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor.handlers;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class JmIPermissionsVerifyHandler {

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Replaces the default 500 code when a role check fails for /jmreport/loadTableData.
     */
    private static final Integer GEN_TEST_DATA_CODE = 402;

    /**
     * 权限校验
     *
     * @param request      请求
     * @param requiresPermissions 权限信息
     * @return Result
     */
    public Result<?> verifyPermissions(HttpServletRequest request, RequiresPermissions requiresPermissions) {
        if (requiresPermissions == null) {
            return Result.OK();
        }
        String[] required = requiresPermissions.value();
        boolean hasPermission = false;
        String[] permissions = jimuTokenClient.getPermissions(request);
        // If the user has no permissions or the annotation lists none, hasPermission stays false,
        // so an annotation with an empty value denies everyone.
        if (OkConvertUtils.isNotEmpty(permissions) && OkConvertUtils.isNotEmpty(required)) {
            String[] finalRequired = required;
            Logical logical = requiresPermissions.logical();
            // Example: required {a,b}, user {a}. AND fails because b is missing, while OR passes
            // because a is among the required codes.
            if (Logical.AND.equals(logical)) {
                // 必须全部满足
                hasPermission = Arrays.stream(finalRequired).allMatch(code -> OkConvertUtils.isIn(code, permissions));
            } else {
                // users只要有任意一个满足，就有权访问该注解方法
                hasPermission = Arrays.stream(permissions).anyMatch(code -> OkConvertUtils.isIn(code, finalRequired));
            }
        }
        if (!hasPermission) {
            // Normalised here only so that the log line prints a list.
            if (OkConvertUtils.isEmpty(required)) {
                required = new String[0];
            }
            log.error("Subject does not have permission {}", Arrays.toString(required));
        }

        return hasPermission ? Result.OK() : Result.error("没有权限，请联系管理员分配权限！");
    }

    /**
     * 角色校验
     *
     * @param request       请求
     * @param requiresRoles 角色信息
     * @param requestPath   请求路径
     * @return Result
     */
    public Result<?> verifyRoles(HttpServletRequest request, RequiresRoles requiresRoles, String requestPath) {
        if (requiresRoles == null) {
            return Result.OK();
        }
        String[] finalRequired = requiresRoles.value();

        //判断用户是否具备需要的角色
        boolean hasRole;

        String[] roles = jimuTokenClient.getRoles(request);
        // Default error code, used for every denied path except loadTableData.
        Integer integer = 500;

        // A user with no roles is rejected at once, before the annotation's logic is looked at.
        if(OkConvertUtils.isEmpty(roles)){
            log.error("此接口需要角色权限，请联系管理员！请求无权限(" + request.getMethod() + ")：" + requestPath);
            if ("/jmreport/loadTableData".equals(requestPath)) {
                integer = GEN_TEST_DATA_CODE;
            }
            return Result.error(integer, "没有权限，请联系管理员分配角色！");
        }

        Logical logical = requiresRoles.logical();
        // With AND and an empty required list, allMatch on an empty stream is true, so any user
        // with at least one role passes. With OR and an empty list, no role can match, so every
        // user is denied.
        if (Logical.AND.equals(logical)) {
            // 必须全部满足
            hasRole = Arrays.stream(finalRequired).allMatch(code -> OkConvertUtils.isIn(code, roles));
        } else {
            // users只要有任意一个满足，就有权访问该注解方法
            hasRole = Arrays.stream(roles).anyMatch(code -> OkConvertUtils.isIn(code, finalRequired));
        }
        // The message and code match the no-roles branch, so a caller cannot tell the two cases
        // apart.
        if (!hasRole) {
            log.error("此接口需要角色权限，请联系管理员！请求无权限(" + request.getMethod() + ")：" + requestPath);
            if ("/jmreport/loadTableData".equals(requestPath)) {
                integer = GEN_TEST_DATA_CODE;
            }
            return Result.error(integer, "没有权限，请联系管理员分配角色！");
        }

        return Result.OK();
    }
}
