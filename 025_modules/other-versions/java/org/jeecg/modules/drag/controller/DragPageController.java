/*
 * Serves server-rendered pages for the dashboard designer, the viewer, the share view and the
 * list. index, view and share each verify the request through onlDragTokenClient, then build a
 * FreeMarker model holding the domain URL, signature secret, page id and a compName value that
 * selects the front-end engine. All three render the same index.ftl and differ only in compName,
 * and share also leaves out the token. render adds the context path and a custom prefix, then
 * hands the model to DragFreemarkerRenderer, which writes the response.
 */
package org.jeecg.modules.drag.controller;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragFreemarkerRenderer;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 首页: 仪表盘设计器、视图以及列表页面的统一入口.
 *
 */
@Controller("dragIndexController")
@RequestMapping("/drag")
public class DragPageController {

    /**
     * Two loggers are kept: the commons-logging log is used by the page handlers, and this SLF4J
     * logger by list and render.
     */
    private static final Logger logger = LoggerFactory.getLogger(DragPageController.class);
    private static final Log log = LogFactory.getLog(DragPageController.class);

//    页面ID参数名
    public static final String PAGE_ID = "pageId";
    /**
     * Only share uses this constant as the model key; index and view write the literal "compName".
     */
    public static final String COMP_NAME = "compName";

    /**
     * 登录令牌客户端
     */
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    /**
     * Supplies the signature secret that is copied into each page model.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * to 设计器主界面
     */
    @RequestMapping(value = "/index")
    public void index(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID, required = false, defaultValue = "") String pageId,
                      @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        // Only whether a token was supplied shows up in the log; its value is masked.
        log.info(" index 登录令牌token： " + (token.isEmpty() ? "" : "******"));
        // Verification runs before the model is built. If it throws, the exception propagates out
        // of the handler and no page is rendered.
        onlDragTokenClient.verifyToken(request);

        Map<String, Object> ftlConfig = new HashMap<>(5);
        String signSecret = jmBaseConfig.getSignatureSecret();
        String domainUrl = DragCipherUtil.getDomainUrl(request);

        ftlConfig.put("token", token);
        ftlConfig.put("domainURL", domainUrl);
        ftlConfig.put("signatureSecret", signSecret);
        ftlConfig.put("pageId", pageId);
//        在参数中指定 DragEngine 引擎
        ftlConfig.put("compName", "DragEngine");
        // compName "DragEngine" makes the shared template start the designer; view passes
        // "ViewEngine" to the same template.
        render(request, response, ftlConfig, "templates/drag/view/index.ftl");
    }

    @RequestMapping(value = "/view")
    public void view(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID, required = false, defaultValue = "") String pageId,
                     @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        log.info(" view 登录令牌token： " + (token.isEmpty() ? "" : "******"));
        onlDragTokenClient.verifyToken(request);
        Map<String, Object> ftlConfig = new HashMap<>(5);
        String domainUrl = DragCipherUtil.getDomainUrl(request);
        String signSecret = jmBaseConfig.getSignatureSecret();

        ftlConfig.put("domainURL", domainUrl);
        ftlConfig.put("token",token);
        ftlConfig.put("signatureSecret", signSecret);
        ftlConfig.put("pageId", pageId);
//        在参数中指定 ViewEngine 引擎
        ftlConfig.put("compName", "ViewEngine");
        render(request, response, ftlConfig, "templates/drag/view/index.ftl");
    }

    @RequestMapping(value = "/share")
    public void share(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = PAGE_ID, required = false, defaultValue = "") String pageId,
                      @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        log.info(" share 登录令牌token： " + (token.isEmpty() ? "" : "******"));
        onlDragTokenClient.verifyToken(request);

        // The share model, unlike index and view, has no "token" entry.
        Map<String, Object> ftlConfig =  new HashMap<>(5);
        String domainUrl = DragCipherUtil.getDomainUrl(request);
        String signSecret = jmBaseConfig.getSignatureSecret();

        ftlConfig.put("domainURL", domainUrl);
        ftlConfig.put("signatureSecret", signSecret);
        ftlConfig.put("pageId", pageId);
//        在参数中指定 ViewEngine 引擎
        ftlConfig.put(COMP_NAME, "ViewEngine");
        render(request, response, ftlConfig, "templates/drag/view/index.ftl");
    }

    @RequestMapping(value = "/list")
    public void list(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.debug(" --- 进入仪表盘设计器列表展示 --- ");
        // A null model is passed deliberately; render's emptiness check replaces it with a new map
        // before base and customPrePath are added.
        render(request, response, (Map<String, Object>)null, "templates/drag/list/list.ftl");
    }

    /**
     * Both the context-path entries are added to every model before rendering. Only the
     * preparation step is guarded by the try; an exception from the renderer itself propagates to
     * the caller.
     */
    private void render(HttpServletRequest request, HttpServletResponse response, Map<String, Object> ftlConfig, String path) throws Exception {
        try {
            if (DragCommonUtil.isEmpty(ftlConfig)) {
                ftlConfig = new HashMap<String, Object>(5);
            }
            logger.debug(" toPath content Config JSON : {}", ftlConfig);
            // The base entry is the servlet context path, so templates can build links relative to
            // where the app is deployed. For example, deployment under /app gives base "/app", and
            // deployment at the root gives an empty string.
            ftlConfig.put("base", request.getContextPath()); //项目相对根路径
            // This value comes from a request attribute that something earlier in the same request
            // must set. When it is absent, trimOrDefault falls back to the supplied default.
            ftlConfig.put("customPrePath", DragCommonUtil.trimOrDefault(request.getAttribute("customPrePath"), ""));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The exception message is put into the model so the template can show it.
            ftlConfig.put("message", e.getMessage());
        }
        // Rendering sits outside the try block, so a failed template render reaches the caller as
        // an exception.
        DragFreemarkerRenderer.renderTemplate(request, response, path, ftlConfig);
    }

    public DragPageController(JmReportTokenClient onlDragTokenClient, JmReportBaseConfig jmBaseConfig) {
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
    }
}
