/*
 * Renders the drag module's HTML entry pages. Both handlers put the request's domain URL, the page
 * id and a component name into the Spring Model and return the same view template. The template
 * can then tell the designer ("DragEngine") from the viewer ("ViewEngine") by compName. Only index
 * calls token verification before it fills the model. The two collaborators it uses are injected
 * lazily on the fields and also set by the constructor.
 */
package org.jeecg.modules.drag.controller;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.drag.constants.DragConstants;
import org.jeecg.modules.drag.util.DragAppUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 拖拽前端页面
 */
@Controller("dragIndexController")
@RequestMapping("/drag")
public class DragIndexController {

    private static final Logger logger = LoggerFactory.getLogger(DragIndexController.class);
    private static final Log commonsLogger = LogFactory.getLog(DragIndexController.class);

    /**
     * Both handlers return this one view name; only the model attributes differ between them.
     */
    private static final String PAGE_INDEX_PATH = "/page/index";

    /**
     * pageId 参数名
     */
    public static final String PAGE_ID_PARAM = "pageId";
    public static final String COMP_NAME_PARAM = "compName";

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    /**
     * 设计页面，校验token后渲染拖拽引擎
     */
    @RequestMapping(value = "/index")
    public String index(HttpServletRequest request, @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String pageId,
                        @RequestParam(name = DragConstants.TOKEN_PARAM, required = false, defaultValue = "") String token, Model model) {
        // The token is masked in the log: a non-empty token prints as "******" and an absent one
        // as an empty string.
        commonsLogger.info(" index 登录令牌token： " + (token.isEmpty() ? "" : "******"));
        // Verification reads the request itself, not the token parameter bound above, and runs
        // before any model attribute is set.
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        String domainUrl = DragAppUtil.getDomainUrl(request);
        // Because of defaultValue, the template gets an empty string rather than null when no
        // token parameter was sent.
        model.addAttribute(DragConstants.TOKEN_PARAM, token);
        model.addAttribute(DragConstants.DOMAIN_URL_KEY, domainUrl);
        model.addAttribute(PAGE_ID_PARAM, pageId);
        // This name is the only thing that separates the design page from the view page rendered
        // below.
        model.addAttribute(COMP_NAME_PARAM, "DragEngine");
        return PAGE_INDEX_PATH;
    }

    /**
     * 预览页面，渲染查看引擎
     */
    @RequestMapping(value = "/view")
    public String view(HttpServletRequest request, @RequestParam(name = PAGE_ID_PARAM, required = false, defaultValue = "") String pageId, Model model) {
        String domainUrl = DragAppUtil.getDomainUrl(request);
        model.addAttribute(DragConstants.DOMAIN_URL_KEY, domainUrl);
        model.addAttribute(PAGE_ID_PARAM, pageId);
        model.addAttribute(COMP_NAME_PARAM, "ViewEngine");
        return PAGE_INDEX_PATH;
    }

    /**
     * Sets the same two fields that are also marked for lazy autowiring.
     */
    public DragIndexController(ISysBaseAPI sysBaseApi, RedisUtil redisUtil) {
        this.sysBaseApi = sysBaseApi;
        this.redisUtil = redisUtil;
    }
}
