/*
 * Serves the drag designer's entry pages and its list page. The index, view and share handlers
 * each call the token client's verifyToken on the request, then fill the Spring model with the
 * request's base path, the page id and a component name, and return the same view path. The list
 * handler writes a FreeMarker template straight into the response through renderTemplate.
 * renderTemplate adds the context path, a customPrePath request attribute and the base config
 * serialized to JSON before rendering.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.FreemarkerRenderer;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import static org.jeecg.modules.drag.constant.DragConstants.DOMAIN_URL;
import static org.jeecg.modules.drag.constant.DragConstants.TOKEN_PARAM;

/**
 * 组件设计主体控制器
 *
 * @Description: 组件拖拽设计主体
 */
@Controller("dragIndexController")
@RequestMapping("/drag")
public class DragIndexController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DragIndexController.class);
    /**
     * The page handlers log through this commons-logging logger, while list and renderTemplate use
     * the SLF4J one.
     */
    private static final Log COMMONS_LOG = LogFactory.getLog(DragIndexController.class);
    /**
     * All three page handlers return this same view name. The pages they produce differ only in
     * the model attributes, notably compName.
     */
    private static final String INDEX_VIEW_PATH = "/drag/view/index";

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    public static final String PAGE_ID_PARAM = "pageId";
    public static final String COMP_NAME_PARAM = "compName";

    /**
     * 进入设计器
     */
    @RequestMapping(value = "/index")
    public String index(HttpServletRequest request,
                        @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String pageId,
                        @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token,
                        Model model) {
        // The token is masked in the log, so its value is never written out.
        COMMONS_LOG.info(" index 登录令牌token： ******");
        // The model is filled whatever this call does or returns. Any rejection of a bad token
        // therefore has to happen inside verifyToken.
        onlDragTokenClient.verifyToken(request);


        String domainUrl = DragChartDataUtil.getBasePath(request);
        // Only index puts the token into the model; view and share leave it out.
        model.addAttribute(TOKEN_PARAM, token);
        model.addAttribute(DOMAIN_URL, domainUrl);
        model.addAttribute(PAGE_ID_PARAM, pageId);
        // compName picks the engine the page loads: "DragEngine" here for designing, "ViewEngine"
        // in view and share.
        model.addAttribute(COMP_NAME_PARAM, "DragEngine");

        return INDEX_VIEW_PATH;
    }

    /**
     * view引擎
     */
    @RequestMapping("/view")
    public String view(HttpServletRequest request,
                       @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String pageId,
                       @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token,
                       Model model) {
        COMMONS_LOG.info(" view 登录令牌token： ******");
        onlDragTokenClient.verifyToken(request);

        // From here on view and share are identical; only their request paths differ.
        model.addAttribute(DOMAIN_URL, DragChartDataUtil.getBasePath(request));
        model.addAttribute(PAGE_ID_PARAM, pageId);
        model.addAttribute(COMP_NAME_PARAM, "ViewEngine");

        return INDEX_VIEW_PATH;
    }

    /**
     * share引擎
     */
    @RequestMapping("/share")
    public String share(HttpServletRequest request,
                       @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String pageId,
                       @RequestParam(name = TOKEN_PARAM, required = false, defaultValue = "") String token,
                       Model model) {
        COMMONS_LOG.info(" share 登录令牌token： ******");
        onlDragTokenClient.verifyToken(request);

        model.addAttribute(DOMAIN_URL, DragChartDataUtil.getBasePath(request));
        model.addAttribute(PAGE_ID_PARAM, pageId);
        model.addAttribute(COMP_NAME_PARAM, "ViewEngine");

        return INDEX_VIEW_PATH;
    }

    /**
     * 用户界面：列表仪表盘列表
     */
    @RequestMapping(value = "/list")
    public void list(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LOGGER.debug(" --- 进入仪表盘设计器列表展示 --- ");
        // An initial capacity of 5 fits the at most four keys that renderTemplate adds: base,
        // customPrePath, reportConfig and message.
        renderTemplate(request, response, new HashMap<String, Object>(5), "drag/list/list.ftl");
    }

    /**
     * Fills dataModel inside a try block. If a step fails, the template is still rendered with
     * whatever keys were set before the failure, plus a "message" entry.
     */
    private void renderTemplate(HttpServletRequest request, HttpServletResponse response, Map dataModel, String templatePath) throws Exception {
        try {
            LOGGER.debug(" JmReport Base Config JSON : {}", jmBaseConfig);

            // 应用请求路径
            dataModel.put("base", request.getContextPath());
            // A missing customPrePath attribute is passed through defaultIfEmpty with "" as the
            // fallback.
            Object customPrePath = EmptyCheckUtil.defaultIfEmpty(request.getAttribute("customPrePath"), "");
            dataModel.put("customPrePath", customPrePath);

            // 设计器配置项
            String reportConfig = JSON.toJSONString(jmBaseConfig);
            // The whole base config object is serialized with fastjson into one JSON string for
            // the template.
            dataModel.put("reportConfig", reportConfig);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // The exception text is put under "message" so the rendered page can show it.
            dataModel.put("message", e.getMessage());
        }

        // Rendering sits outside the try block, so it runs even after a failure above. Errors
        // thrown while rendering propagate to the caller.
        FreemarkerRenderer.renderToResponse(request, response, templatePath, dataModel);
    }

    public DragIndexController(JmReportTokenClient onlDragTokenClient,
                               JmReportBaseConfig jmBaseConfig) {
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
    }
}
