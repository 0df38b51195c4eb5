/*
 * Renders the Freemarker pages of the chat/BI module: the main workspace, a no-login chat page and
 * a report page, plus a report-generation entry and a share entry that both reuse the workspace
 * renderer. Each page builds a model of base URLs, token, tenant id and username, sets signed
 * ticket cookies, then hands the model to the view helper. The entry variants mark the request
 * with attributes and delegate to index, which reads those attributes to switch on share behaviour
 * and fill the entry ids. Permission flags in the model come from the permission helper, which is
 * given the username and the roles read through the optional token service.
 */
package org.jeecg.modules.chat2bi.controller;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.common.Chat2biDragSupport;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Chat2biTenantGuard;
import org.jeecg.modules.chat2bi.common.Chat2biTicketUtils;
import org.jeecg.modules.chat2bi.common.Chat2biViewFreemarker;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("chat2biPageController")
@RequestMapping("/jimu/chat2bi")
public class PageController {

    private static final String ACCESS_TOKEN_HEADER = "X-Access-Token";
    private static final String TENANT_HEADER = "X-Tenant-Id";

    /**
     * Accepts 1 to 64 letters, digits, underscores or hyphens. Ids from paths and query parameters
     * that fail the match are replaced by an empty string, so "ab/c" becomes "".
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /**
     * This bean is optional and injected lazily. When it is absent, currentRoles returns an empty
     * set, so role-based checks see no roles.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    @Autowired
    private PermissionHelper permHelper;

    /**
     * Defaults to false and is passed to the workspace model as uploadAllUsers.
     */
    @org.springframework.beans.factory.annotation.Value("${jeecg.chat2bi.upload-all-users:false}")
    private boolean uploadAllUsers;

    @org.springframework.beans.factory.annotation.Value("${jeecg.chat2bi.share-try-url:https://demo.trial.example}")
    private String shareTryUrl;

    @Autowired
    private Chat2biSaasContext saasContext;

    @Autowired
    private Chat2biDragSupport dragSupport;

    @Autowired
    private Chat2biTenantGuard tenantGuard;

    @GetMapping("/index")
    public void index(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> model = new HashMap<>(8);
        // Only the share entry sets this attribute value, so it is what switches index into share
        // mode.
        boolean sharePage = "reportShare".equals(request.getAttribute(ENTRY_ATTR));
        String baseUrl = org.jeecg.common.util.CommonUtils.getBaseUrl(request);
        // base may be rewritten to include a gateway prefix, while baseUrl stays the direct server
        // URL.
        model.put("base", resolveBaseUrl(request));
        model.put("baseUrl", baseUrl);

        String token = resolveToken(request, "token", ACCESS_TOKEN_HEADER);
        model.put("token", token);
        model.put("tenantId", resolveTenantId(request));
        // Normal pages get both ticket cookies. Share pages get only the host ticket.
        if (!sharePage) {
            issueTicket(request, response);
        } else {
            issueHostTicket(request, response);
        }

        // Share visitors never get configuration rights, whatever their roles.
        model.put("canConfig", !sharePage && canConfigure(request));
        // Reads back canConfig, so dashboard transfer also requires the drag support to be
        // present.
        model.put("canDashTransfer", Boolean.TRUE.equals(model.get("canConfig")) && dragSupport.isPresent());
        model.put("canPermEdit", !sharePage && permHelper.hasPermission(request, "jimu:chat2bi:permEdit"));
        model.put("canEditAllAssistants", !sharePage
                && permHelper.isAdmin(saasContext.getUsername(request), currentRoles(request)));
        model.put("saasMode", saasContext.getSaasMode());
        model.put("username", saasContext.getUsername(request));
        model.put("chartTypes", org.jeecg.modules.chat2bi.common.Chat2biChartType.toJsonForFrontend());

        Object entry = request.getAttribute(ENTRY_ATTR);
        model.put("entry", entry == null ? "" : String.valueOf(entry));
        model.put("uploadAllUsers", uploadAllUsers);
        String tryUrl = shareTryUrl == null ? "" : shareTryUrl.trim();
        // A protocol-relative value such as //host fails the prefix test and is sent as an empty
        // string.
        model.put("shareTryUrl", sharePage
                && (tryUrl.startsWith("https://") || tryUrl.startsWith("http://")
                || tryUrl.startsWith("/") && !tryUrl.startsWith("//"))
                ? tryUrl : "");
        Object entryId = request.getAttribute(ENTRY_ID_ATTR);
        // With no entry attribute (plain index), both ids are empty. With an entry, the share code
        // from the attribute wins; otherwise the validated id query parameter is used, so
        // /gen?id=42 gives "42". An invalid share code still sets the attribute to "", so the id
        // parameter is not consulted.
        model.put("entryId", entry == null ? "" : entryId != null ? String.valueOf(entryId) : readParam(request, "id"));
        model.put("entryAssistantId", entry == null ? "" : readParam(request, "assistantId"));

        Chat2biViewFreemarker.view(request, response, "templates/chat2bi/index.ftl", model);
    }

    @GetMapping("/gen")
    public void gen(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Marks the request so index renders the smart-report entry, with normal tickets and
        // permission checks.
        request.setAttribute(ENTRY_ATTR, "smartReport");
        index(request, response);
    }

    /**
     * Names of the request attributes that carry the entry kind and id from gen and share into
     * index.
     */
    private static final String ENTRY_ATTR = "c2bEntry";
    private static final String ENTRY_ID_ATTR = "c2bEntryId";

    @JimuNoLoginRequired
    @GetMapping("/s/{code}")
    public void share(@PathVariable("code") String code,
                      HttpServletRequest request,
                      HttpServletResponse response) throws Exception {
        request.setAttribute(ENTRY_ATTR, "reportShare");
        // The code is trimmed and validated. A null or invalid code becomes an empty string
        // instead of failing the request.
        request.setAttribute(ENTRY_ID_ATTR, code == null || !ID_PATTERN.matcher(code.trim()).matches() ? "" : code.trim());
        index(request, response);
    }

    /**
     * Returns the trimmed parameter only if it matches ID_PATTERN; otherwise it returns an empty
     * string.
     */
    private static String readParam(HttpServletRequest request, String name) {
        String v = request.getParameter(name);
        return v != null && ID_PATTERN.matcher(v.trim()).matches() ? v.trim() : "";
    }

    @JimuNoLoginRequired
    @GetMapping("/chat")
    public void chat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> model = new HashMap<>(8);
        String baseUrl = org.jeecg.common.util.CommonUtils.getBaseUrl(request);
        model.put("base", resolveBaseUrl(request));
        model.put("baseUrl", baseUrl);
        model.put("token", resolveToken(request, "token", ACCESS_TOKEN_HEADER));
        model.put("tenantId", resolveTenantId(request));
        // Like share pages, this no-login page gets only the host ticket.
        issueHostTicket(request, response);
        model.put("username", saasContext.getUsername(request));
        String convId = request.getParameter("conversationId");
        model.put("conversationId", convId == null ? "" : convId);
        String astId = request.getParameter("assistantId");
        model.put("assistantId", astId == null ? "" : astId);
        // Still computed from the caller's roles, so a logged-in visitor can get dashboard
        // transfer on this no-login page.
        model.put("canDashTransfer", canConfigure(request) && dragSupport.isPresent());
        model.put("chartTypes", org.jeecg.modules.chat2bi.common.Chat2biChartType.toJsonForFrontend());
        org.jeecg.modules.chat2bi.common.Chat2biViewFreemarker.view(request, response, "templates/chat2bi/chat/chat-share.ftl", model);
    }

    @GetMapping("/report")
    public void report(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> model = new HashMap<>(8);
        String baseUrl = org.jeecg.common.util.CommonUtils.getBaseUrl(request);
        model.put("base", resolveBaseUrl(request));
        model.put("baseUrl", baseUrl);
        model.put("token", resolveToken(request, "token", ACCESS_TOKEN_HEADER));
        model.put("tenantId", resolveTenantId(request));
        // The report page gets both ticket cookies, like a normal workspace page.
        issueTicket(request, response);
        model.put("username", saasContext.getUsername(request));
        String convId = request.getParameter("conversationId");
        model.put("conversationId", convId == null ? "" : convId);
        model.put("chartTypes", org.jeecg.modules.chat2bi.common.Chat2biChartType.toJsonForFrontend());
        Chat2biViewFreemarker.view(request, response, "templates/chat2bi/chat/report.ftl", model);
    }


    /**
     * Sets the page ticket cookie, signed with the signature secret, scoped to the context path
     * and marked SameSite=Lax. It then adds the host ticket as well.
     */
    private void issueTicket(HttpServletRequest request, HttpServletResponse response) {
        String secret = Chat2biTicketUtils.getSignatureSecret();
        ResponseCookie ticketCookie = ResponseCookie.from(Chat2biTicketUtils.ticketCookieName(),
                Chat2biTicketUtils.issuePageTicket(secret))
                .path(request.getContextPath())
                .sameSite("Lax")
                .build();
        // addHeader, unlike setHeader, appends, so the host ticket cookie added next does not
        // replace this one.
        response.addHeader(HttpHeaders.SET_COOKIE, ticketCookie.toString());
        issueHostTicket(request, response);
    }

    private void issueHostTicket(HttpServletRequest request, HttpServletResponse response) {
        String hostSecret = org.jeecg.modules.chat2bi.common.Chat2biTicketUtils.hostSignatureSecret();
        // With no host secret configured, no host ticket cookie is set, but the page still
        // renders.
        if (hostSecret == null) {
            return;
        }
        ResponseCookie hostTicketCookie = ResponseCookie.from(Chat2biTicketUtils.sysTicketCookieName(),
                Chat2biTicketUtils.issuePageTicket(hostSecret))
                .path(request.getContextPath())
                .sameSite("Lax")
                .build();
        response.addHeader(HttpHeaders.SET_COOKIE, hostTicketCookie.toString());
    }

    /**
     * Looks in the query parameter first, then the header, then any cookie named like either one,
     * ignoring case. Blank values are skipped, and "" is returned when nothing is found. For
     * example, an empty ?token= falls through to the X-Access-Token header.
     */
    private String resolveToken(HttpServletRequest request, String paramName, String headerName) {
        String v = request.getParameter(paramName);
        if (hasText(v)) return v;
        v = request.getHeader(headerName);
        if (hasText(v)) return v;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (headerName.equalsIgnoreCase(c.getName()) || paramName.equalsIgnoreCase(c.getName())) {
                    if (hasText(c.getValue())) return c.getValue();
                }
            }
        }
        return "";
    }

    private String resolveTenantId(HttpServletRequest request) {
        // A tenant hint from the parameter, header or cookie must pass the tenant guard, which
        // checks it against the username and the tenant mode. With no hint, the context's own
        // tenant id is used.
        String v = resolveToken(request, "tenantId", TENANT_HEADER);
        if (hasText(v)) {
            return tenantGuard.verifyHint(v,
                    saasContext.getUsername(request),
                    saasContext.isTenantMode());
        }
        return String.valueOf(saasContext.getTenantId(request));
    }

    private boolean canConfigure(HttpServletRequest request) {
        // Any exception while resolving the user or roles is logged and treated as no permission,
        // so it does not stop the page from rendering.
        try {
            String username = saasContext.getUsername(request);
            Set<String> roles = currentRoles(request);
            return permHelper.canUseChat2bi(username, roles);
        } catch (Exception e) {
            log.warn("[chat2bi] 解析配置权限失败，按无权限处理：{}", e.getMessage());
            return false;
        }
    }

    private Set<String> currentRoles(HttpServletRequest request) {
        // Keeps insertion order and only trimmed, non-blank roles, with duplicates collapsed. A
        // failure is logged and returns whatever was collected, possibly an empty set.
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) return roles;
        try {
            String token = tokenService.getToken(request);
            String[] rs = tokenService.getRoles(token);
            if (rs != null) {
                for (String r : rs) if (r != null && !r.trim().isEmpty()) roles.add(r.trim());
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    private static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private String resolveBaseUrl(HttpServletRequest request) {
        // When a gateway supplies a base path, the part of the request path before /chat2bi is
        // kept as a route prefix. For example, context /app, URI /app/rp/jimu/chat2bi/index and
        // header /gw give /gw/rp/jimu.
        String xGatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
        if (xGatewayBasePath != null && !xGatewayBasePath.isEmpty()) {
            String uri = request.getRequestURI();
            String ctxPath = request.getContextPath();
            String path = uri.startsWith(ctxPath) ? uri.substring(ctxPath.length()) : uri;
            int idx = path.indexOf("/chat2bi");
            // The test is idx > 0, not idx >= 0, so a path that starts with /chat2bi yields no
            // prefix.
            String routePrefix = idx > 0 ? path.substring(0, idx) : "";
            return xGatewayBasePath + routePrefix;
        }
        return org.jeecg.common.util.CommonUtils.getBaseUrl(request);
    }
}
