/*
 * Reads the saasMode property to report which multi-tenant mode is active, and resolves the tenant
 * ID and username for each request. The host token service comes lazily through an ObjectProvider,
 * so the component still works when no such bean exists. The tenant is taken from the request,
 * then from the token service, and falls back to the default 0 when it is not an integer. The
 * username comes from the token service with a token taken from the service or the request, and
 * otherwise from the request helper.
 */
package org.jeecg.modules.chat2bi.common;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 多租户模式上下文：根据 `jeecg.jmreport.saasMode` 配置判定当前模式，
 * 并提供租户 ID / 用户名的获取逻辑。
 * <ul>
 *   <li>租户 ID：先从请求中解析；为空时取 `JmReportTokenServiceI.getTenantId()`。</li>
 *   <li>用户名：有 `JmReportTokenServiceI` 时通过 `getToken + getUsername` 解析；
 *       否则回退 `currentUsername`。</li>
 * </ul>
 */
@Slf4j
@Component("chat2biSaasContext")
public class Chat2biSaasContext {

    /** created 多租户模式 */
    public static final String MODE_CREATED = "created";
    /** tenant 多租户模式 */
    public static final String MODE_TENANT = "tenant";

    /**
     * The empty default matches neither mode, so isEnabled returns false.
     */
    @Value("${jeecg.jmreport.saasMode:}")
    private String saasMode;

    private final ObjectProvider<JmReportTokenServiceI> tokenServiceProvider;

    public Chat2biSaasContext(ObjectProvider<JmReportTokenServiceI> tokenServiceProvider) {
        this.tokenServiceProvider = tokenServiceProvider;
    }

    /** 当前模式是否为 created */
    public boolean isCreatedMode() {
        // Comparison ignores case, so "Created" also counts.
        return MODE_CREATED.equalsIgnoreCase(saasMode);
    }

    /** 当前模式是否为 tenant */
    public boolean isTenantMode() {
        return MODE_TENANT.equalsIgnoreCase(saasMode);
    }

    /** 当前是否处于多租户体系（created/tenant） */
    public boolean isEnabled() {
        return isCreatedMode() || isTenantMode();
    }

    /** 返回原始模式字符串 */
    public String getSaasMode() {
        return saasMode;
    }

    /**
     * 获取当前租户 ID。
     * <p>
     * 解析顺序：
     * <ol>
     *   <li>从请求中解析（Chat2biRequestUtil.currentTenant）</li>
     *   <li>为空时取 JmReportTokenServiceI 提供的租户 ID</li>
     *   <li>无法转为整数则返回默认值（Chat2biConstant.TENANT_ID_DEFAULT）</li>
     * </ol>
     */
    public Integer getTenantId(HttpServletRequest request) {
        String tenantId = Chat2biRequestUtil.currentTenant(request);
        // isEmpty is not a blank check, so "  " skips the fallback and then fails parsing,
        // yielding 0.
        if (tenantId.isEmpty()) {
            tenantId = getTenantIdFromTokenService();
        }
        try {
            // Integer.valueOf does not trim, so " 7" and "" both raise NumberFormatException and
            // return the default 0.
            return Integer.valueOf(tenantId);
        } catch (NumberFormatException e) {
            return Chat2biConstant.TENANT_ID_DEFAULT;
        }
    }

    /**
     * 获取当前用户名。
     * <p>
     * 有 JmReportTokenServiceI 时通过其从 token 解析；
     * 否则回退 currentUsername。
     */
    public String getUsername(HttpServletRequest request) {
        // getIfAvailable returns null when no bean is registered, which selects the request-helper
        // path below.
        JmReportTokenServiceI tokenService = tokenServiceProvider.getIfAvailable();
        if (tokenService != null) {
            try {
                String token = tokenService.getToken(request);
                if (isBlank(token)) {
                    // A blank token from the service falls back to the token found in the request.
                    token = Chat2biRequestUtil.currentToken(request);
                }
                if (isBlank(token)) {
                    // Returns an empty string rather than null when no token can be found.
                    return "";
                }
                String username = tokenService.getUsername(token);
                return isBlank(username) ? "" : username.trim();
            } catch (Exception e) {
                // Any failure in the token service is logged and turned into an empty username.
                log.warn("[chat2bi] 宿主 Token 服务解析用户名失败：{}", e.getMessage());
                return "";
            }
        }
        // Reached only when no token service bean exists.
        return Chat2biRequestUtil.currentUsername(request);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String getTenantIdFromTokenService() {
        JmReportTokenServiceI tokenService = tokenServiceProvider.getIfAvailable();
        if (tokenService == null) {
            return "";
        }
        try {
            String tenantId = tokenService.getTenantId();
            // A blank tenant becomes an empty string so getTenantId falls back to the default;
            // anything else is trimmed.
            return isBlank(tenantId) ? "" : tenantId.trim();
        } catch (Exception e) {
            log.warn("[chat2bi] 宿主 Token 服务解析租户 ID 失败：{}", e.getMessage());
            return "";
        }
    }
}
