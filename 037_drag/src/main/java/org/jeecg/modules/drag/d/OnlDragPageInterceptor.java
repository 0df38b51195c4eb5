/*
 * Runs before a matched request reaches its handler. When org.jeecg.modules.drag.util.a.b accepts
 * the request, it compares the stored counts of pages, data sources, data-source tables and
 * datasets against fixed limits. The first limit reached stops the request with an
 * OnlDragException, whose message is decoded from Base64 and filled in with that limit. Otherwise
 * the request proceeds.
 */
package org.jeecg.modules.drag.d;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.MessageFormat;
import java.util.Base64;

import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.h;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class OnlDragPageInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(OnlDragPageInterceptor.class);

    @Autowired
    private IOnlDragPageService onlPageService;

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    @Autowired
    private IOnlDragDatasetHeadService onlDragDatasetHeadService;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // Strips the context path so the logged URL is relative to the application; for example,
        // /app/x/y under context /app becomes /x/y.
        String url = request.getRequestURI().substring(request.getContextPath().length());
        log.info("OnlDragPageInterceptor==当前路径==url：{}", url);

        if (org.jeecg.modules.drag.util.a.b(request)) {
            // 拦截器不是由容器创建时，手动获取服务
            if(onlPageService == null) {
                onlPageService = h.a(IOnlDragPageService.class);
            }
            if(onlDragDataSourceService == null) {
                onlDragDataSourceService = h.a(IOnlDragDataSourceService.class);
            }
            if(onlDragDatasetHeadService == null) {
                onlDragDatasetHeadService = h.a(IOnlDragDatasetHeadService.class);
            }

            // 仪表盘数量需要限制
            if(onlPageService.count() >= 300) {
                // The limits use >=, so the request is refused once 300 pages already exist. The
                // checks run in order, and only the first one reached throws.
                throwException( "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ=="
                        , 300);
            }

            // 数据源数量需要限制
            if(onlDragDataSourceService.count(null) >= 100) {
                throwException( "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yM6K+35Y2H57qn5ZWG5Lia54mI77yB"
                        , 100);
            }

            // 数据源表格数量需要限制
            if(onlDragDataSourceService.getTableNum() >= 500) {
                throwException( "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ=="
                        , 500);
            }

            // 数据集数量需要限制
            if(onlDragDatasetHeadService.count(null) >= 500) {
                throwException( "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ=="
                        , 500);
            }

        }
        return true;
    }

    /**
     * Decodes msg from Base64 and builds a String with the platform default charset. MessageFormat
     * then puts length into any {0} placeholder before the exception is thrown.
     */
    private void throwException(String msg, final int length) {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] bytes = decoder.decode(msg);
        String message = new String(bytes);
        String format = MessageFormat.format(message, length);
        throw new OnlDragException(format);
    }

}
