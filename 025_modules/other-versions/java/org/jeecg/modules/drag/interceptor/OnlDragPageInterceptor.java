/*
 * Stops incoming requests with an OnlDragException once stored record counts reach fixed limits,
 * and otherwise lets every request through. preHandle logs the path and asks DragCipherUtil
 * whether the limits apply to this request. It then fills any service field left null from the
 * Spring context and runs four count checks in a fixed order. The first count at or over its limit
 * raises the error, and the later checks are skipped.
 */
package org.jeecg.modules.drag.interceptor;

import java.text.MessageFormat;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragSpringContextUtils;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 拖拽页面请求拦截：各类记录数达到上限时抛出异常
 */
public class OnlDragPageInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(OnlDragPageInterceptor.class);

    /**
     * Injected when Spring builds this interceptor. If injection did not happen, as with an
     * instance created by new, preHandle falls back to a context lookup.
     */
    @Autowired
    private IOnlDragPageService onlPageService;

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    @Autowired
    private IOnlDragDatasetHeadService onlDragDatasetHeadService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // The context path is stripped only for the log line: for example, context "/app" and URI
        // "/app/drag/x" give "/drag/x".
        String url = request.getRequestURI().substring(request.getContextPath().length());
        log.info("OnlDragPageInterceptor==当前路径==url：{}", url);
        // When DragCipherUtil says no check is needed, the block is skipped and the request passes
        // straight through.
        if(DragCipherUtil.shouldCheckLimits(request)) {
            if (null == onlPageService) {
                onlPageService = DragSpringContextUtils.getBeanByType(IOnlDragPageService.class);
            }
            if (null == onlDragDataSourceService) {
                onlDragDataSourceService = DragSpringContextUtils.getBeanByType(IOnlDragDataSourceService.class);
            }
            if (null == onlDragDatasetHeadService) {
                onlDragDatasetHeadService = DragSpringContextUtils.getBeanByType(IOnlDragDatasetHeadService.class);
            }
            // Each check uses >=, so a page count of exactly 500 already fails, while 499 passes.
            int count = onlPageService.count().intValue();
            if(count >= 500){
                raiseLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==", 500);
            }
            count = onlDragDataSourceService.count(null).intValue();
            if(count >= 100){
                raiseLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yM6K+35Y2H57qn5ZWG5Lia54mI77yB", 100);
            }
            count = onlDragDataSourceService.getTableNum();
            if(count >= 1000){
                raiseLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==", 1000);
            }
            count = onlDragDatasetHeadService.count(null).intValue();
            if(count >= 1000){
                raiseLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ==", 1000);
            }
        }
        // Returning true lets the request continue; a limit breach stops it by the thrown
        // exception, never by returning false.
        return true;
    }

    /**
     * Decodes the Base64 message bytes with the platform default charset, formats the text with
     * limitNum as the first MessageFormat argument, then throws. It never returns normally.
     */
    private void raiseLimitError(String msg, int limitNum){
        byte[] temps = Base64.getDecoder().decode(msg);
        msg = MessageFormat.format(new String(temps), limitNum);
        throw new OnlDragException(msg);
    }
}
