/*
 * Decides whether a datasource id may be used. A null, blank or "default" id passes at once. Any
 * other id is trimmed and looked up through the DAO, then checkRow verifies ownership under the
 * SaaS mode and then the datasource kind. validateAccess reads the tenant and user from the
 * request, validateDomain takes them from a model, validateForMode takes them as arguments, and
 * requireAccess turns a denial into GuardException. The class also answers the config-permission
 * question from the username and the token service's roles, and masks URLs and usernames.
 */
package org.jeecg.modules.chat2bi.datasource.guard;

import javax.servlet.http.HttpServletRequest;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.common.Chat2biConstant;
import org.jeecg.modules.chat2bi.common.Chat2biGuardMode;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biJimuDatasourceDao;
import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 数据源访问校验。
 *
 *   - 空 / default → 放行
 *   - 非空 → 必须是 jimu_datasource 中存在的数据源；saas 模式为 tenant/created 时还校验租户/创建人归属。
 *   - 种类白名单在 DatasourceKind：ES/REDIS/FILES 暂不支持 → 拒绝
 */
@Slf4j
@Component("chat2biDsGuard")
public class DatasourceGuard {

    /**
     * One message covers both a missing row and an ownership mismatch, so a caller cannot tell
     * which one failed.
     */
    public static final String DENIED_MESSAGE = "数据源不存在或无权使用";

    @Autowired
    private Chat2biJimuDatasourceDao jimuDatasourceDao;
    @Autowired
    private Chat2biSaasContext saasContext;
    @Autowired
    private PermissionHelper permHelper;
    /**
     * The service is optional and lazily resolved, so it can be null; loadRoles returns an empty
     * role set in that case.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    public static boolean isDefaultDatasource(String dsId) {
        // The id is compared after trimming and the comparison is case-sensitive: " default "
        // counts as default, but "DEFAULT" goes through the full check.
        return dsId == null || dsId.trim().isEmpty() || "default".equals(dsId.trim());
    }

    /** 通过则返回；拒绝时抛出带原因的 GuardException。 */
    public void requireAccess(String dsId, String kind, HttpServletRequest request) {
        String err = validateAccess(dsId, kind, request);
        if (err != null) {
            throw new GuardException(err);
        }
    }

    /** 不抛异常，返回拒绝原因（null = 通过）。租户/用户名取自当前请求。 */
    public String validateAccess(String dsId, String kind, HttpServletRequest request) {
        if (isDefaultDatasource(dsId)) {
            return null;
        }
        // The tenant and username are read from the request only after the default shortcut has
        // been ruled out.
        return validateForMode(dsId, kind, saasContext.getSaasMode(),
                saasContext.getTenantId(request), saasContext.getUsername(request));
    }

    /**
     * 按模型 domain 的归属校验数据源（租户/创建人取自指定模型，非当前请求；租户为空时用默认租户）。
     * 兼容模式下 created 模式不校验创建人，只校验存在性与种类。
     */
    public String validateDomain(String dsId, Integer domainTenantId, String domainCreateBy) {
        if (isDefaultDatasource(dsId)) {
            return null;
        }
        String mode = saasContext.getSaasMode();
        // A model with no tenant is checked as if it belonged to the default tenant.
        Integer tid = domainTenantId == null ? Chat2biConstant.TENANT_ID_DEFAULT : domainTenantId;
        JimuDataSource row = jimuDatasourceDao.getWithScope(dsId.trim());
        // Here saasMode is passed as null, so checkRow skips both ownership branches and checks
        // only that the row exists and its kind is supported. Both calls pass kind as null, so no
        // kind-match check happens.
        if (!Chat2biGuardMode.isStrict() && "created".equalsIgnoreCase(mode)) {
            return checkRow(row, null, null, tid, domainCreateBy);
        }
        // 其余情况按当前 saas 模式校验归属
        return checkRow(row, null, mode, tid, domainCreateBy);
    }

    /** 显式传入 saas 模式、租户与用户名的版本（无需请求上下文）。 */
    public String validateForMode(String dsId, String kind, String saasMode, Integer tenantId, String username) {
        if (isDefaultDatasource(dsId)) {
            return null;
        }
        // A null row (unknown id) is turned into DENIED_MESSAGE by checkRow.
        JimuDataSource row = jimuDatasourceDao.getWithScope(dsId.trim());
        return checkRow(row, kind, saasMode, tenantId, username);
    }

    /**
     * 数据源行校验：
     *   - tenant 模式校验租户、created 模式校验创建人；兼容模式（非 strict）下归属字段为空时放行并 warn
     *   - 再校验种类是否支持、是否与期望 kind 一致
     * 返回拒绝原因，null 表示通过。
     */
    public static String checkRow(JimuDataSource row, String kind, String saasMode, Integer tenantId, String username) {
        if (row == null) {
            return DENIED_MESSAGE;
        }
        boolean compat = !Chat2biGuardMode.isStrict();
        // A SaaS mode other than tenant or created skips the ownership checks entirely and goes
        // straight to the kind checks.
        if ("tenant".equalsIgnoreCase(saasMode)) {
            // The row's tenant string is compared to String.valueOf(tenantId). For tenant 1002, a
            // row value of " 1002 " passes and "01002" is denied. In strict mode an empty row
            // tenant never matches, so it is denied.
            String rowTenant = row.getTenantId() == null ? "" : row.getTenantId().trim();
            if (compat && rowTenant.isEmpty()) {
                log.warn("[chat2bi] 兼容模式：数据源 {} 未设置租户，按可见处理（jeecg.chat2bi.guard-mode=strict 可改为拒绝）", row.getId());
            } else if (tenantId == null || !String.valueOf(tenantId).equals(rowTenant)) {
                return DENIED_MESSAGE;
            }
        } else if ("created".equalsIgnoreCase(saasMode)) {
            String by = row.getCreateBy() == null ? "" : row.getCreateBy().trim();
            if (compat && by.isEmpty()) {
                log.warn("[chat2bi] 兼容模式：数据源 {} 未设置创建人，按可见处理（jeecg.chat2bi.guard-mode=strict 可改为拒绝）", row.getId());
            } else if (username == null || username.trim().isEmpty() || !username.trim().equalsIgnoreCase(by)) {
                return DENIED_MESSAGE;
            }
        }
        String rowKind = DatasourceKind.resolveKind(row.getDbType());
        if (!DatasourceKind.isSupported(rowKind)) {
            return "暂不支持该类型的数据源（" + rowKind + "）";
        }
        // A blank kind means there is no expectation to check. Otherwise the comparison ignores
        // case against the resolved kind, so kind "mongodb" with a row dbType of "MongoDB"
        // resolves to MONGODB and passes.
        if (kind != null && !kind.trim().isEmpty() && !kind.equalsIgnoreCase(rowKind)) {
            return "数据源类型不匹配：需要 " + kind + "，实际 " + rowKind;
        }
        return null;
    }

    /** 当前用户是否有配置权限；解析失败 → 按无权限。 */
    public boolean hasPermission(HttpServletRequest request) {
        try {
            // Any exception while reading the username, the roles or the helper's answer is
            // treated as no permission.
            return permHelper.canUseChat2bi(saasContext.getUsername(request), loadRoles(request));
        } catch (Exception e) {
            log.warn("[chat2bi] 解析配置权限失败，按无权限处理：{}", e.getMessage());
            return false;
        }
    }

    /** 通过 JmReport token 服务取当前用户角色；服务不可用或出错时返回空集。 */
    private Set<String> loadRoles(HttpServletRequest request) {
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) {
            return roles;
        }
        try {
            // The token comes from the request and is exchanged for a role array. Roles are
            // trimmed, blanks are dropped, and the LinkedHashSet keeps their order while removing
            // duplicates.
            String[] rs = tokenService.getRoles(tokenService.getToken(request));
            if (rs != null) {
                for (String r : rs) {
                    if (r != null && !r.trim().isEmpty()) {
                        roles.add(r.trim());
                    }
                }
            }
        } catch (Exception e) {
            // A failing token or role lookup leaves the set empty, so the user is evaluated with
            // no roles.
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    /** jdbc:mysql://host:port/db?... → jdbc:mysql://*** ；否则按靠前的 "@" 截断；都没有 → *** 。 */
    public static String maskUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        String u = url.trim();
        int p = u.indexOf("://");
        if (p > 0 && p < 40) {
            return u.substring(0, p + 3) + "***";
        }
        int at = u.indexOf('@');
        // The fallback keeps everything up to the first '@' found within 40 characters, so
        // "a@b:1521" becomes "a@***".
        if (at > 0 && at < 40) {
            return u.substring(0, at + 1) + "***";
        }
        return "***";
    }

    public static String maskUser(String username) {
        // Any non-empty username, including whitespace, becomes "***". Null or empty gives "".
        return username == null || username.isEmpty() ? "" : "***";
    }

    /** 数据源访问被拒绝。 */
    public static class GuardException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public GuardException(String message) {
            super(message);
        }
    }
}
