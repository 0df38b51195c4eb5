/*
 * Decides whether SaaS support is on from the host's saasMode setting, and resolves the current
 * tenant ID and user name for a request. getTenantId first takes the tenant carried on the
 * request, then the tenantId parameter. In tenant mode it passes that candidate through
 * Chat2biTenantGuard, calling getUsername so the guard can check the tenant against the user. If
 * nothing is left, it falls back to the host JmReportTokenServiceI. The token service is looked up
 * lazily on each call and the guard is optional, so both paths also run without them.
 */
package org.jeecg.modules.chat2bi.common;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * [ChatBI] ChatBI SaaS 兼容层：统一处理 SaaS 模式、租户 ID 与宿主 Token 用户名解析。
 */
@Slf4j
@Component("chat2biSaasContext")
public class Chat2biSaasContext {

    /**
     * Compared case-insensitively against saasMode; any other value, including the empty default,
     * leaves SaaS off.
     */
    public static final String MODE_CREATED = "created";
    public static final String MODE_TENANT = "tenant";

    /** SaaS 模式，取自宿主配置 jeecg.jmreport.saasMode，未配置时为空。 */
    @Value("${jeecg.jmreport.saasMode:}")
    private String saasMode;

    /**
     * Resolved on each call with getIfAvailable, so a host without the token bean gets null here
     * and the code falls back to request parsing or an empty tenant.
     */
    private final ObjectProvider<JmReportTokenServiceI> tokenServiceProvider;

    /**
     * Optional; when it is absent in tenant mode, the tenantId parameter is ignored and no
     * verification happens.
     */
    @Autowired(required = false)
    private Chat2biTenantGuard tenantGuard;

    /** 通过 provider 延迟获取宿主 Token 服务。 */
    public Chat2biSaasContext(ObjectProvider<JmReportTokenServiceI> tokenServiceProvider) {
        this.tokenServiceProvider = tokenServiceProvider;
    }

    /** saasMode="created"（不区分大小写）。 */
    public boolean isCreatedMode() {
        return MODE_CREATED.equalsIgnoreCase(saasMode);
    }

    /** saasMode="tenant"（不区分大小写）。 */
    public boolean isTenantMode() {
        return MODE_TENANT.equalsIgnoreCase(saasMode);
    }

    /**
     * [ChatBI] SaaS 开关总闸。
     *
     * @return 是否启用 SaaS 能力；created / tenant 任一模式均视为启用。
     */
    public boolean isEnabled() {
        return isCreatedMode() || isTenantMode();
    }

    /** 返回原始 saasMode。 */
    public String getSaasMode() {
        return saasMode;
    }

    /**
     * 获取租户 ID。
     * <p>优先取请求中透传的租户，其次取 tenantId 参数（租户模式下需有租户守卫）；
     *    租户模式下由守卫校验候选值；仍为空时回退到 JmReportTokenServiceI。
     *    无法解析为数字时返回默认租户。</p>
     */
    public Integer getTenantId(HttpServletRequest req) {
        String tenant = Chat2biRequestUtil.currentTenant(req);
        // An empty tenant from the request means none was carried, so the request parameter is
        // tried next.
        if (tenant.isEmpty()) {
            String hint = req.getParameter("tenantId");
            // Outside tenant mode the trimmed hint is used as is, so tenantId=" 7 " in created
            // mode becomes "7"; in tenant mode it is used only if a guard exists to verify it.
            if (hint != null && !hint.trim().isEmpty() && (!isTenantMode() || tenantGuard != null)) {
                tenant = hint.trim();
            }
        }
        // In tenant mode each non-empty candidate, whether from the request tenant or the hint, is
        // replaced by the value the guard returns for the current user.
        if (!tenant.isEmpty() && isTenantMode() && tenantGuard != null) {
            String userName = getUsername(req);
            tenant = tenantGuard.verifyHint(tenant, userName, true);
        }
        // The host token service is asked only when both request sources and the guard leave an
        // empty tenant.
        if (tenant.isEmpty()) {
            tenant = getTenantIdFromTokenService();
        }
        // A non-numeric result such as "abc", or an empty string when every source came back
        // empty, yields TENANT_ID_DEFAULT instead of an exception.
        try {
            return Integer.valueOf(tenant);
        } catch (NumberFormatException e) {
            return Chat2biConstant.TENANT_ID_DEFAULT;
        }
    }

    /**
     * 解析当前登录用户名。
     * <p>宿主 Token 服务可用时由它解析（请求中取不到 token 时使用透传的 token），解析失败返回空串；
     *    服务不可用时从请求中解析。</p>
     */
    public String getUsername(HttpServletRequest req) {
        JmReportTokenServiceI jmReportTokenService = tokenServiceProvider.getIfAvailable();
        if (jmReportTokenService != null) {
            try {
                String token = jmReportTokenService.getToken(req);
                // The host service's own token lookup comes first; the token carried on the
                // request is only the fallback.
                if (isBlank(token)) token = Chat2biRequestUtil.currentToken(req);
                if (isBlank(token)) return "";
                String userName = jmReportTokenService.getUsername(token);
                if (isBlank(userName)) return "";
                return userName.trim();
            } catch (Exception e) {
                log.warn("[chat2bi] 宿主 Token 服务解析用户名失败：{}", e.getMessage());
                return "";
            }
        }
        // The request-based lookup runs only when no token service bean exists; a blank result
        // from the service does not fall through to it.
        return Chat2biRequestUtil.currentUsername(req);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** 从宿主 Token 服务获取租户 ID；服务不可用或出错时返回空串。 */
    private String getTenantIdFromTokenService() {
        JmReportTokenServiceI jmReportTokenService = tokenServiceProvider.getIfAvailable();
        if (jmReportTokenService == null) {
            return "";
        }
        try {
            String tenantId = jmReportTokenService.getTenantId();
            return isBlank(tenantId) ? "" : tenantId.trim();
        } catch (Exception e) {
            log.warn("[chat2bi] 宿主 Token 服务解析租户 ID 失败：{}", e.getMessage());
            return "";
        }
    }
}
