/*
 * Reduces a page's tenant hint to a tenant id string. A hint that is not one to nine digits, or
 * any hint from an anonymous user in tenant mode, falls back to the default tenant.
 */
package org.jeecg.modules.chat2bi.common;

import org.springframework.stereotype.Component;

/**
 * 页面传入的租户提示校验：只接受整数租户号；租户模式下未登录用户不能指定租户。
 */
@Component("chat2biTenantGuard")
public class Chat2biTenantGuard {

    /** 返回可用的租户号，不可信的提示回落默认租户 */
    public String verifyHint(String hint, String username, boolean tenantMode) {
        String fallback = String.valueOf(Chat2biConstant.TENANT_ID_DEFAULT);
        String v = hint == null ? "" : hint.trim();
        // At most nine digits keeps parseInt below within int range.
        if (!v.matches("\\d{1,9}")) {
            return fallback;
        }
        if (tenantMode && (username == null || username.trim().isEmpty())) {
            return fallback;
        }
        // Leading zeros drop out, so "007" returns "7".
        return String.valueOf(Integer.parseInt(v));
    }
}
