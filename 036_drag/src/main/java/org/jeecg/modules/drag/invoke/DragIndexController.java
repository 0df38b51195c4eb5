/*
 * Serves the designer and viewer HTML pages by collecting template variables and rendering
 * FreeMarker templates, plus one JSON endpoint that returns the signature secret for a valid share
 * link. index and bigindex verify the login token and call checkPageAuth, which in tenant or
 * created SaaS mode compares the page's tenant or creator with the caller and renders an error
 * page on mismatch. view, share and shareView render the viewer; shareView uses page verification
 * when a valid login token is present and share-link verification otherwise. Every page goes
 * through renderView, which adds the common variables before rendering. signTicket throttles
 * callers per remote address through the static signCounters map.
 */
package org.jeecg.modules.drag.invoke;

import static org.jeecg.modules.drag.constant.DragConstants.CREATED_MODE;
import static org.jeecg.modules.drag.constant.DragConstants.ERROR_MSG_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.TENANT_MODE;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.service.IOnlDragShareService;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.Base64Util;
import org.jeecg.modules.drag.util.DragSpringContextUtils;
import org.jeecg.modules.drag.util.FreemarkerRenderer;
import org.jeecg.modules.drag.util.RequestUtil;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.vo.GaoDeApi;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Lombok builds one constructor from the four instance fields, leaving static fields such as
 * signCounters out, and Spring uses it to create the bean.
 */
@Controller("dragIndexController")
@RequestMapping({"/jimubi", "/drag"})
@AllArgsConstructor
@Slf4j
public class DragIndexController {

    // A second logger, using commons-logging; only view and share write to it, and all other
    // methods use Lombok's log.
    private final static Log commonsLog = LogFactory.getLog(DragIndexController.class);

    // These names are used both as request parameter names and as template variable keys, so the
    // page and the template share one spelling.
    public static final String PAGE_ID_PARAM = "pageId";
    public static final String COMP_NAME_PARAM = "compName";
    public static final String STYLE_PARAM = "style";
    public static final String SYS_PARAMS_PARAM = "sysParams";

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private IOnlDragShareService onlDragShareService;

    @Autowired
    private IOnlDragPageService onlDragPageService;

    /**
     * 大屏设计页面
     */
    @RequestMapping("/index")
    public void index(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id, @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        //登录token校验
        onlDragTokenClient.verifyToken(request);
        //防越权：校验当前登录用户是否有权访问该页面
        if (!checkPageAuth(request, response, id, "default")) {
            return;
        }
        Map content = new HashMap(5);
        // A missing firewall config counts as safe; the template receives the flag as the text
        // "true" or "false".
        boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : true;
        String domainUrl = AiUtil.getDomainUrl(request);
        content.put("token", token);
        content.put("domainURL", domainUrl);
        content.put("dataSourceSafe", String.valueOf(dataSourceSafe));
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "DragEngine");
        content.put(STYLE_PARAM, "drag");
        renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    @RequestMapping("/bigindex")
    public void bigIndex(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id, @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        //登录token校验
        onlDragTokenClient.verifyToken(request);
        //防越权：校验当前登录用户是否有权访问该页面
        if (!checkPageAuth(request, response, id, "bigScreen")) {
            return;
        }
        Map content = new HashMap(5);
        boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : true;
        String domainUrl = AiUtil.getDomainUrl(request);
        content.put("token", token);
        content.put("domainURL", domainUrl);
        content.put("dataSourceSafe", String.valueOf(dataSourceSafe));
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "DragEngine");
        content.put(STYLE_PARAM, "bigScreen");
        renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    @JimuNoLoginRequired
    @RequestMapping("/view")
    public void view(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id, @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        commonsLog.info(" view 登录令牌token： ******");
        //登录token校验
        onlDragTokenClient.verifyToken(request);
        Map content = new HashMap(5);
        String domainUrl = AiUtil.getDomainUrl(request);
        content.put("domainURL", domainUrl);
        content.put("token", token);
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "ViewEngine");
        // Without a page id no style is looked up, so the template gets no style key.
        if (DragCommonUtil.isNotEmpty(id)) {
            content.put(STYLE_PARAM, onlDragShareService.getPageStyle(id));
        }
        renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    @RequestMapping("/share")
    public void share(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id, @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        commonsLog.info(" share 登录令牌token： ******");
        //登录token校验
        onlDragTokenClient.verifyToken(request);
        // Unlike view, share does not copy the token parameter into content, so renderView looks
        // up user info with no token variable set.
        Map content = new HashMap(5);
        String domainUrl = AiUtil.getDomainUrl(request);
        content.put("domainURL", domainUrl);
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "ViewEngine");
        if (DragCommonUtil.isNotEmpty(id)) {
            content.put(STYLE_PARAM, onlDragShareService.getPageStyle(id));
        }
        renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    /**
     * 分享/大屏页查看（无需登录）
     * 带有效登录token时走页面校验，否则走分享链接校验
     *
     * @param request  request
     * @param response response
     * @param id       id
     * @throws Exception Exception
     */
    @JimuNoLoginRequired
    @RequestMapping("/share/view/{id}")
    public void shareView(HttpServletRequest request, HttpServletResponse response, @PathVariable(value = "id") String id, @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        // Any exception from verifyToken is logged at debug level and treated as no valid login,
        // which sends the request down the share-link branch.
        Boolean verifyToken = false;
        try {
            verifyToken = onlDragTokenClient.verifyToken(request);
        } catch (Exception e) {
            log.debug("【Token登录校验】校验失败: {}", e.getMessage(), e);
        }
        Map content = new HashMap(5);
        String pageStyle = "default";
        // Page verification needs both a non-empty token parameter and verifyToken returning true;
        // an empty token parameter always leads to the share-link check, even when verifyToken
        // succeeded.
        if (!DragCommonUtil.isEmpty(token) && verifyToken) {
            Map<String, Object> verifyMap = onlDragShareService.verifyPage(id, request);
            // pageStyle is read before the error check so the error page can use the page's style.
            // It replaces the "default" fallback even when the map has no such entry, which leaves
            // it null.
            pageStyle = (String) verifyMap.get("pageStyle");
            if (verifyMap.containsKey(ERROR_MSG_KEY)) {
                content.put(ERROR_MSG_KEY, verifyMap.get(ERROR_MSG_KEY));
                content.put(STYLE_PARAM, pageStyle);
                renderView(request, response, content, "templates/drag/view/error.ftl");
                return;
            }
        } else {
            Map<String, Object> verifyMap = onlDragShareService.verifyShareToken(id, request);
            pageStyle = (String) verifyMap.get("pageStyle");
            // The cast unboxes effectiveToken, so the map returned by verifyShareToken must
            // contain that key as a Boolean.
            boolean effectiveShareToken = (boolean) verifyMap.get("effectiveToken");
            if (!effectiveShareToken) {
                content.put(ERROR_MSG_KEY, verifyMap.get(ERROR_MSG_KEY));
                content.put(STYLE_PARAM, pageStyle);
                renderView(request, response, content, "templates/drag/view/error.ftl");
                return;
            }
            // previewLock is passed on only on the share-link path and only when the verify map
            // contains it.
            if (verifyMap.containsKey("previewLock")) {
                content.put("previewLock", verifyMap.get("previewLock"));
            }
        }

        String domainUrl = AiUtil.getDomainUrl(request);
        content.put("domainURL", domainUrl);
        content.put("token", token);
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "ViewEngine");
        // The style resolved by either verification branch overrides anything set earlier in
        // content.
        content.put(STYLE_PARAM, pageStyle);
        renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    /**
     * 分享页取签名票据，分享链接校验通过（effectiveToken）后生成
     *
     * @param request  request
     * @param response response，用于设置防缓存响应头
     * @param id       分享页面 id
     * @return 签名票据
     */
    @JimuNoLoginRequired
    @ResponseBody
    @GetMapping("/share/view/{id}/signTicket")
    public Result<?> signTicket(HttpServletRequest request, HttpServletResponse response, @PathVariable(value = "id") String id) {
        // 禁止缓存票据
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");

        // 按客户端 IP（连接的对端地址）分钟级限流；计数器过多时只清掉过去分钟的
        long minute = System.currentTimeMillis() / 60000L;
        // minute is the index of the current epoch minute (milliseconds / 60000), so every request
        // in the same clock minute shares one window. Past 10000 tracked addresses, counters from
        // earlier minutes are removed; counters of the current minute stay, so the map can still
        // hold more than 10000 entries.
        if (signCounters.size() > 10000) {
            signCounters.values().removeIf(v -> v[0] != minute);
        }
        // The limit is keyed on the connection's peer address, not on forwarded headers; clientIp
        // is used only for the log line.
        String ip = request.getRemoteAddr();
        // ConcurrentHashMap.compute updates the key atomically. A counter from the current minute
        // is replaced by count + 1; an absent or older one restarts at 1. For example, the 61st
        // request from one address within a minute gives cnt[1] = 61 > 60 and is refused, refused
        // requests still count, and the first request of the next minute resets the count to 1.
        long[] cnt = signCounters.compute(ip, (k, v) -> v != null && v[0] == minute ? new long[]{minute, v[1] + 1} : new long[]{minute, 1});
        if (cnt[1] > MAX_REQUESTS_PER_MINUTE) {
            log.warn("【分享页取签名票据】请求过于频繁, ip: {}, id: {}", clientIp(request), id);
            return Result.error("获取签名票据过于频繁，请稍后再试");
        }

        // The share link is checked only after the rate limit passes; Boolean.TRUE.equals treats a
        // missing or null effectiveToken as invalid.
        Map<String, Object> verifyMap = onlDragShareService.verifyShareToken(id, request);
        if (!Boolean.TRUE.equals(verifyMap.get("effectiveToken"))) {
            // The error text comes from the verify map, with "分享链接失效!" passed to trimOrDefault as
            // the default.
            return Result.error(DragCommonUtil.trimOrDefault(verifyMap.get(ERROR_MSG_KEY), "分享链接失效!"));
        }
        String signatureSecret = AiUtil.getSignatureSecret(jmBaseConfig);
        // The ticket is the signature secret in Base64, the same encoding that renderView puts
        // into the signatureSecret template variable.
        return Result.OK("获取成功", Base64Util.encode(signatureSecret));
    }

    /**
     * 取客户端 IP：优先取 X-Forwarded-For / X-Real-IP
     */
    private static String clientIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (DragCommonUtil.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (DragCommonUtil.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip.trim();
        }
        // If neither header gives a usable value, the connection's peer address is used.
        return request.getRemoteAddr();
    }

    @RequestMapping("/list")
    public void list(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map content = new HashMap(5);
        // The token and tenant come from the token client, not from request parameters.
        String token = onlDragTokenClient.getToken();
        String tenantId = onlDragTokenClient.getTenantId();
        content.put("token", token);
        content.put("tenantId", tenantId);
        // 外部实现标识
        content.put("hasExternalImpl", DragSpringContextUtils.hasExternalServiceImpl());
        renderView(request, response, content, "templates/drag/list/list.ftl");
    }

    /**
     * 防止页面越权问题:
     * 仅支持 tenant、created 模式的校验，其余直接放行！
     *
     * @param request  request
     * @param response response
     * @param id       id
     * @param style    无权时错误页的样式
     */
    private boolean checkPageAuth(HttpServletRequest request, HttpServletResponse response, String id, String style) throws Exception {
        // With no id there is no page to check, so access is allowed; an id that matches no page
        // is allowed as well.
        if (DragCommonUtil.isEmpty(id)) {
            return true;
        }
        // 查询大屏设计页面信息
        OnlDragPage page = onlDragPageService.getById(id);
        // 页面不存在直接放行
        if (DragCommonUtil.isEmptyObject(page)) {
            return true;
        }
        // hasAuth starts as true, so a saasMode other than tenant or created, including null, lets
        // every caller through.
        boolean hasAuth = true;
        String saasMode = jmBaseConfig.getSaasMode();
        if (TENANT_MODE.equals(saasMode)) {
            // 租户模式下，仅能访问自己名下的页面
            int currentTenantId = DragCommonUtil.toInt(RequestUtil.getTenantId(request), 0);
            Integer pageTenantId = page.getTenantId();
            // pageTenantId is unboxed for ==, so the ids compare by number. A page with a null
            // tenant id is refused; caller tenant 3 on a page of tenant 3 passes.
            hasAuth = pageTenantId != null && pageTenantId == currentTenantId;
            if (!hasAuth) {
                log.warn("【大屏设计页越权拦截】租户[{}]尝试编辑不属于本租户的页面[{}](归属租户[{}])", currentTenantId, id, pageTenantId);
            }
        } else if (CREATED_MODE.equals(saasMode)) {
            // 创建人模式下，仅能访问自己创建的页面
            String currentUser = onlDragTokenClient.getUsername(request);
            String createBy = page.getCreateBy();
            // admin 可访问所有页面
            hasAuth = "admin".equals(currentUser) || (DragCommonUtil.isNotEmpty(currentUser) && currentUser.equals(createBy));
            if (!hasAuth) {
                log.warn("【大屏设计页越权拦截】用户[{}]尝试编辑不属于自己的页面[{}](创建人[{}])", currentUser, id, createBy);
            }
        }
        if (!hasAuth) {
            showNoAuthError(request, response, style);
            return false;
        }
        return true;
    }

    /**
     * 无权访问时的提示页面
     */
    private void showNoAuthError(HttpServletRequest request, HttpServletResponse response, String style) throws Exception {
        Map content = new HashMap(2);
        // The literal "errorMsg" equals ERROR_MSG_KEY, which error.ftl receives on the other error
        // paths.
        content.put("errorMsg", "您无权访问该页面，仅创建人可进入设计器编辑！");
        content.put(STYLE_PARAM, style);
        renderView(request, response, content, "templates/drag/view/error.ftl");
    }

    /**
     * 补充公共参数后渲染模板页面
     */
    private void renderView(HttpServletRequest request, HttpServletResponse response, Map content, String viewName) throws Exception {
        try {
            // A map that DragCommonUtil.isEmpty rejects is replaced by a new one so the puts below
            // have a target.
            if (DragCommonUtil.isEmpty(content)) {
                content = new HashMap(5);
            }
            log.debug(" toPath content Config JSON : {}", content);
            String customPrePath = jmBaseConfig.getCustomPrePath();
            log.debug("customPrePath: {}", customPrePath);
            // A leading slash is added when missing, so "bi" becomes "/bi"; a null or empty value
            // is left unchanged and becomes the default "" through trimOrDefault.
            if (DragCommonUtil.isNotEmpty(customPrePath) && !customPrePath.startsWith("/")) {
                customPrePath = "/" + customPrePath;
            }
            content.put("base", request.getContextPath());
            content.put("customPrePath", DragCommonUtil.trimOrDefault(customPrePath, ""));
            // 签名密钥
            String signatureSecret = AiUtil.getSignatureSecret(jmBaseConfig);
            content.put("signatureSecret", Base64Util.encode(signatureSecret));

            // 将多租户信息传递给前端
            String tenantId = onlDragTokenClient.getTenantId();
            if (DragCommonUtil.isNotEmpty(tenantId)) {
                content.put("tenantId", tenantId);
            }

            HttpHeaders headers = onlDragTokenClient.customApiHeader();
            if (DragCommonUtil.isNotEmpty(headers)) {
                // HttpHeaders can hold several values per name, so each list is joined with
                // commas: X-A: [a, b] becomes "a,b". The resulting map is turned into JSON and
                // Base64-encoded for the template.
                Map<String, String> headerMap = headers.entrySet().stream()
					// 多个值以逗号拼接
					.collect(Collectors.toMap(Map.Entry::getKey, e -> String.join(",", e.getValue())));

                ObjectMapper objectMapper = new ObjectMapper();
                String headerJson = objectMapper.writeValueAsString(headerMap);
                String base64Str = Base64Util.encode(headerJson);
                content.put("jimubiCustomHeader", base64Str);
            }

            // GaoDeApi
            GaoDeApi gaoDeApi = jmBaseConfig.getGaoDeApi();
            log.debug(" gaoDeApi : {}", gaoDeApi);
            // The map API config is passed the same way, as Base64-encoded JSON, and only when it
            // is present.
            if (DragCommonUtil.isNotEmpty(gaoDeApi)) {
                ObjectMapper objectMapper = new ObjectMapper();
                String jsonStr = objectMapper.writeValueAsString(gaoDeApi);
                String gdBase64Str = Base64Util.encode(jsonStr);
                content.put("jimubiGdConfig", gdBase64Str);
            }

            // 获取token用户信息（模板变量用）
            String token = DragCommonUtil.toStringSafe(content.get("token"));
            Map userInfo = onlDragTokenClient.getUserInfo(token);
            // 返回数据类型 转为 json
            ObjectMapper objectMapper = new ObjectMapper();
            String headerJson = objectMapper.writeValueAsString(userInfo);
            content.put(SYS_PARAMS_PARAM, headerJson);

            // 自定义 logo
            Object customLogo = SqlInjectionUtil.loadX(request);
            // The value from SqlInjectionUtil.loadX is added as text only when it is non-empty.
            if (DragCommonUtil.isNotEmpty(customLogo)) {
                content.put("jimubiCustomLogo", customLogo.toString());
            }

            // HTTP 连接超时
            Integer connectTimeout = jmBaseConfig.getConnectTimeout();
            // Only a positive timeout is passed on; null or 0 leaves the template's own setting.
            if (connectTimeout != null && connectTimeout > 0) {
                content.put("connectTimeout", connectTimeout);
            }
        } catch (Exception e) {
            // Any failure while collecting variables is logged and its message is put into the
            // message variable; variables added before the failure stay, and the page is still
            // rendered.
            log.error(e.getMessage(), e);
            content.put("message", e.getMessage());
        }

        FreemarkerRenderer.renderToResponse(request, response, viewName, content);
    }

    /**
     * 每客户端 IP 每分钟允许获取签名票据的上限
     */
    private static final int MAX_REQUESTS_PER_MINUTE = 60;

    /**
     * 按 IP 的分钟计数器 {ip -> [分钟数, 计数]}
     */
    private static final Map<String, long[]> signCounters = new ConcurrentHashMap<>();

}
