/*
 * Checks RequiresPermissions and RequiresRoles annotations against the permission and role codes
 * that the token client reports for the request, returning Result.OK or an error Result instead of
 * throwing. Both checks honour Logical.AND, where every required code must be held, and otherwise
 * accept any single match. A denial on /jmreport/loadTableData carries code 402 instead of 500, so
 * callers can tell that path apart.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor.handlers;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 权限验证
 */
@Slf4j
public class JmIPermissionsVerifyHandler {

    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * Error code used only for denials on /jmreport/loadTableData.
     */
    private static final Integer GEN_TEST_DATA_CODE = 402;

    /**
     * 验证权限
     *
     * @param request
     * @param requiresPermissions
     * @param requestPath
     * @return
     */
    public Result<?> verifyPermissions(HttpServletRequest request, RequiresPermissions requiresPermissions, String requestPath) {
        // No annotation means no restriction.
        if (requiresPermissions == null) {
            return Result.OK();
        }

        String[] permissions = requiresPermissions.value();
        String[] userHadPermissions = jimuTokenClient.getPermissions(request);
        boolean isAuthorized = false;
        // If the user has no permissions or the annotation lists none, isAuthorized stays false,
        // so an empty value array denies. Example: with required {a,b} and user {a}, AND fails
        // while OR passes.
        if (OkConvertUtils.isNotEmpty(userHadPermissions) && OkConvertUtils.isNotEmpty(permissions)) {
            String[] finalPermissions = permissions;
            Logical logical = requiresPermissions.logical();
            if (Logical.AND.equals(logical)) {
                isAuthorized = Arrays.stream(finalPermissions).allMatch(code -> OkConvertUtils.isIn(code, userHadPermissions));
            } else {
                isAuthorized = Arrays.stream(userHadPermissions).anyMatch(code -> OkConvertUtils.isIn(code, finalPermissions));
            }
        }

        // 返回结果
        if (!isAuthorized) {
            // Normalised only so the log line prints [] instead of null.
            if(OkConvertUtils.isEmpty(permissions)) {
                permissions = new String[]{};
            }
            log.error("Subject does not have permission {}", Arrays.toString(permissions));
            Integer errorCode = 500;
            if ("/jmreport/loadTableData".equals(requestPath)) {
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode, JimuI18nUtils.get("jm.api.noPermAssign","没有权限，请联系管理员分配权限！"));
        }

        // Reached only when isAuthorized is true, so this returns Result.OK().
        return isAuthorized ? Result.OK() : Result.error(JimuI18nUtils.get("jm.api.noPermAssign","没有权限，请联系管理员分配权限！"));
    }

    /**
     * 验证角色
     *
     * @param request
     * @param requiresRoles
     * @param requestPath
     * @return
     */
    public Result<?> verifyRoles(HttpServletRequest request, RequiresRoles requiresRoles, String requestPath) {
        // 判断目标类是否需要拦截
        if (requiresRoles == null) {
            return Result.OK();
        }

        String[] roleCodes = requiresRoles.value();
        String[] userHasRoles = jimuTokenClient.getRoles(request);
        boolean isAuthorized;
        Integer errorCode = 500;
        // A user without roles is rejected before the logic mode is considered, even when the
        // annotation lists no roles.
        if (OkConvertUtils.isEmpty(userHasRoles)) {
            if ("/jmreport/loadTableData".equals(requestPath)) {
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode, JimuI18nUtils.get("jm.api.noRoleAssign","没有权限，请联系管理员分配角色！"));
        }
        Logical logical = requiresRoles.logical();
        // With an empty roleCodes array, AND passes (allMatch on an empty stream is true) while OR
        // fails; for example, user {x} with required {} passes under AND only.
        if (Logical.AND.equals(logical)) {
            isAuthorized = Arrays.stream(roleCodes).allMatch(code -> OkConvertUtils.isIn(code, userHasRoles));
        } else {
            isAuthorized = Arrays.stream(userHasRoles).anyMatch(code -> OkConvertUtils.isIn(code, roleCodes));
        }
        // 返回结果
        if (!isAuthorized) {
            if ("/jmreport/loadTableData".equals(requestPath)) {
                errorCode = GEN_TEST_DATA_CODE;
            }
            return Result.error(errorCode, JimuI18nUtils.get("jm.api.noRoleAssign","没有权限，请联系管理员分配角色！"));
        }

        return Result.OK();
    }
}
