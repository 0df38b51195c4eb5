/*
 * Serves the drag-designer HTML pages by filling a model map and rendering a FreeMarker template.
 * The index, big-screen, view and share endpoints verify the request token and share the same
 * index.ftl template, differing only in the component name, style and which keys they set. The
 * share-view endpoint picks between share-token checks and page checks, and renders error.ftl
 * instead when they fail. Every endpoint ends in renderView, which adds the common keys (context
 * path, prefix path, signature secret, tenant, custom headers, map config) before writing the
 * page.
 */
package org.jeecg.modules.drag.controller;

import static org.jeecg.modules.drag.constant.DragCommonConstants.ERROR_MSG_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.CUSTOM_HEADER_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.DATA_SOURCE_SAFE_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.DEFAULT_SAFE;
import static org.jeecg.modules.drag.constant.DragConstants.DOMAIN_URL_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.EMPTY_STRING;
import static org.jeecg.modules.drag.constant.DragConstants.GD_CONFIG_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.SIGNATURE_SECRET_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.SLASH;
import static org.jeecg.modules.drag.constant.DragConstants.TENANT_ID_KEY;
import static org.jeecg.modules.drag.constant.DragConstants.TOKEN_PARAM;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.drag.service.IOnlDragShareService;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragRequestUtil;
import org.jeecg.modules.drag.util.FreemarkerResponseUtil;
import org.jeecg.modules.drag.util.SpringContextUtils;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.vo.GaoDeApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 首页、列表、预览及分享页面
 */
@Controller("dragIndexController")
@RequestMapping({"/jimubi", "/drag"})
public class DragIndexController {

    // Used for debug and error output, while commonsLog below only writes the masked-token info
    // lines.
    private static final Logger logger = LoggerFactory.getLogger(DragIndexController.class);
    private static final Log commonsLog = LogFactory.getLog(DragIndexController.class);

    /**
     * 页面ID参数
     */
    public static final String PAGE_ID_PARAM = "pageId";
    /**
     * 组件名称参数
     */
    public static final String COMP_NAME_PARAM = "compName";
    /**
     * 样式参数
     */
    public static final String STYLE_PARAM = "style";

    // Provides token verification, the current token and tenant, and extra API headers; all page
    // building here goes through it.
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private IOnlDragShareService onlDragShareService;

    // Designer page: passes the request token, domain URL and data-source-safe flag to the
    // template with component DragEngine and style drag.
    @RequestMapping("/index")
    public void index(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id,
            @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token) throws Exception {
        // 验证token
        onlDragTokenClient.verifyToken(request);
        Map content = new HashMap<>(5);
        // When no firewall section is configured, DEFAULT_SAFE is used, so the template always
        // receives a value; it is stored as the string "true" or "false".
        boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ?
            jmBaseConfig.getFirewall().getDataSourceSafe() :
            DEFAULT_SAFE;
        String domainUrl = DragRequestUtil.getDomainUrl(request);
        content.put(TOKEN_PARAM, token);
        content.put(DOMAIN_URL_KEY, domainUrl);
        content.put(DATA_SOURCE_SAFE_KEY, String.valueOf(dataSourceSafe));
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "DragEngine");
        content.put(STYLE_PARAM, "drag");
        this.renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    // Same model as index except the style is bigScreen, so the shared template can switch to the
    // large-screen layout.
    @RequestMapping("/bigindex")
    public void bigIndex(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id,
            @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token) throws Exception {
        // 验证token
        onlDragTokenClient.verifyToken(request);
        Map content = new HashMap<>(5);
        boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ?
            jmBaseConfig.getFirewall().getDataSourceSafe() :
            DEFAULT_SAFE;
        String domainUrl = DragRequestUtil.getDomainUrl(request);
        content.put(TOKEN_PARAM, token);
        content.put(DOMAIN_URL_KEY, domainUrl);
        content.put(DATA_SOURCE_SAFE_KEY, String.valueOf(dataSourceSafe));
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "DragEngine");
        content.put(STYLE_PARAM, "bigScreen");
        this.renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    // Read-only preview with component ViewEngine; unlike index it puts no data-source-safe flag
    // in the model.
    @JimuNoLoginRequired
    @RequestMapping("/view")
    public void view(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id,
            @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token) throws Exception {

        commonsLog.info(" view 登录令牌token： ******");

        // 验证token
        onlDragTokenClient.verifyToken(request);

        Map content = new HashMap<>(5);
        String domainUrl = DragRequestUtil.getDomainUrl(request);
        content.put(DOMAIN_URL_KEY, domainUrl);
        content.put(TOKEN_PARAM, token);
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "ViewEngine");
        this.renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    // Same as view except the token is never put into the model, so the rendered page carries only
    // domain URL, page id and component name.
    @RequestMapping("/share")
    public void share(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String id,
            @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token) throws Exception {

        commonsLog.info(" share 登录令牌token： ******");

        // 验证token
        onlDragTokenClient.verifyToken(request);

        Map content = new HashMap<>(5);
        String domainUrl = DragRequestUtil.getDomainUrl(request);
        content.put(DOMAIN_URL_KEY, domainUrl);
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "ViewEngine");
        this.renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    // Public share link: a page is shown either to a caller with a valid login token or, failing
    // that, through the share token checks of the share service.
    @JimuNoLoginRequired
    @RequestMapping("/share/view/{id}")
    public void shareView(HttpServletRequest request, HttpServletResponse response, @PathVariable("id") String id,
            @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token) throws Exception {

        // Stays false if verification throws, since the exception is only logged, which routes the
        // request to the share-token branch below.
        Boolean verifyToken = false;
        try {
            // 验证token
            verifyToken = onlDragTokenClient.verifyToken(request);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }

        Map content = new HashMap<>(5);
        // Example: no token parameter, or a token that failed verification, means the share rules
        // (such as a valid share token) decide; a present and verified token only needs verifyPage
        // to pass.
        if (DragCommonUtil.isEmpty((Object) token) || !verifyToken) {
            Map verifyMap;
            boolean effectiveShareToken;
            verifyMap = onlDragShareService.verifyShareToken(id, request);
            effectiveShareToken = (Boolean) verifyMap.get("effectiveToken");
            // On failure the error page gets the service's message and page style, and the return
            // stops the normal index page from also being rendered.
            if (!effectiveShareToken) {
                content.put(ERROR_MSG_KEY, verifyMap.get(ERROR_MSG_KEY));
                content.put("pageStyle", verifyMap.get("pageStyle"));
                this.renderView(request, response, content, "templates/drag/view/error.ftl");
                return;
            }
            // previewLock is copied only when the service supplied it, so the template sees the
            // key only for locked shares.
            if (verifyMap.containsKey("previewLock")) {
                content.put("previewLock", verifyMap.get("previewLock"));
            }
        } else {
            Map verifyMap = onlDragShareService.verifyPage(id, request);
            // A verified user is blocked only when verifyPage returns a non-empty map containing
            // an error message; an empty map lets the page render.
            if (DragCommonUtil.isNotEmpty(verifyMap) && verifyMap.containsKey(ERROR_MSG_KEY)) {
                content.put(ERROR_MSG_KEY, verifyMap.get(ERROR_MSG_KEY));
                content.put("pageStyle", verifyMap.get("pageStyle"));
                this.renderView(request, response, content, "templates/drag/view/error.ftl");
                return;
            }
        }

        String domainUrl = DragRequestUtil.getDomainUrl(request);
        content.put(DOMAIN_URL_KEY, domainUrl);
        content.put(TOKEN_PARAM, token);
        content.put(PAGE_ID_PARAM, id);
        content.put(COMP_NAME_PARAM, "ViewEngine");
        this.renderView(request, response, content, "templates/drag/view/index.ftl");
    }

    // List page: the token and tenant come from the token client rather than from request
    // parameters, and hasExternalImpl tells the template whether an external drag service bean
    // exists.
    @RequestMapping("/list")
    public void list(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map content = new HashMap<>(5);
        String token = onlDragTokenClient.getToken();
        String tenantId = onlDragTokenClient.getTenantId();
        content.put(TOKEN_PARAM, token);
        content.put(TENANT_ID_KEY, tenantId);
        content.put("hasExternalImpl", SpringContextUtils.hasExternalDragService());
        this.renderView(request, response, content, "templates/drag/list/list.ftl");
    }

    // Adds the keys common to all pages to content, then renders viewName; any exception while
    // building them is logged and its message put under "message", and the page is still rendered
    // with whatever was added before the failure.
    private void renderView(HttpServletRequest request, HttpServletResponse response,
            Map content, String viewName) throws Exception {
        try {
            // An empty model is replaced by a fresh map so the puts below have a map to write to.
            if (DragCommonUtil.isEmptyMap(content)) {
                content = new HashMap<>(5);
            }
            logger.debug(" toPath content Config JSON : {}", content);

            String customPrePath = jmBaseConfig.getCustomPrePath();
            logger.debug("customPrePath: {}", customPrePath);
            // Normalizes the configured prefix to start with a slash, e.g. "report" becomes
            // "/report" while "/report" is kept; an empty value is passed on with EMPTY_STRING as
            // the default.
            if (DragCommonUtil.isNotEmpty((Object) customPrePath) && !customPrePath.startsWith(SLASH)) {
                customPrePath = SLASH + customPrePath;
            }
            content.put("base", request.getContextPath());
            content.put("customPrePath", DragCommonUtil.getString(customPrePath, EMPTY_STRING));
            String signatureSecret = DragRequestUtil.getSignatureSecret(jmBaseConfig);
            content.put(SIGNATURE_SECRET_KEY, signatureSecret);

            // 获取tenantId租户id
            String tenantId = onlDragTokenClient.getTenantId();
            // Tenant is added only when known; for the list page this rewrites the value it
            // already set from the same client.
            if (DragCommonUtil.isNotEmpty((Object) tenantId)) {
                content.put(TENANT_ID_KEY, tenantId);
            }

            HttpHeaders headers = onlDragTokenClient.customApiHeader();
            if (DragCommonUtil.isNotEmpty(headers)) {
                // Flattens each header's value list into one comma-joined string, e.g. Accept with
                // [a, b] becomes "a,b", then serializes the map to JSON and Base64-encodes it so
                // the template gets a single string.
                Map headerMap = (Map) headers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> {
                    return String.join(",", e.getValue());
                }));
                ObjectMapper objectMapper = new ObjectMapper();
                String headerJson = objectMapper.writeValueAsString(headerMap);
                String base64Str = DragCommonUtil.base64Encode(headerJson);
                content.put(CUSTOM_HEADER_KEY, base64Str);
            }
            GaoDeApi gaoDeApi = jmBaseConfig.getGaoDeApi();
            logger.debug(" gaoDeApi : {}", gaoDeApi);
            // The map API config is serialized to JSON and Base64-encoded the same way, and only
            // when it is configured.
            if (DragCommonUtil.isNotEmpty(gaoDeApi)) {
                ObjectMapper objectMapper = new ObjectMapper();
                String jsonStr = objectMapper.writeValueAsString(gaoDeApi);
                String gdBase64Str = DragCommonUtil.base64Encode(jsonStr);
                content.put(GD_CONFIG_KEY, gdBase64Str);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            content.put("message", e.getMessage());
        }
        FreemarkerResponseUtil.renderPage(request, response, viewName, content);
    }

    // Sets the same three collaborators the fields are annotated for, so the controller can be
    // built with them supplied directly.
    public DragIndexController(final JmReportTokenClient onlDragTokenClient,
                               final JmReportBaseConfig jmBaseConfig, final IOnlDragShareService onlDragShareService) {
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
        this.onlDragShareService = onlDragShareService;
    }

}
