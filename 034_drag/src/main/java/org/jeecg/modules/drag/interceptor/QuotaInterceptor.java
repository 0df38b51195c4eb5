/*
 * Refuses requests flagged by AiUtil.needCheckQuota once stored counts reach fixed ceilings,
 * checked in order: pages, big screens, data sources, database tables, then datasets. The first
 * ceiling reached writes a JSON error Result and returns false, so the handler never runs.
 * Otherwise the request passes. The three services are autowired when Spring wires the
 * interceptor, and are looked up from the Spring context on the first checked request when they
 * are null.
 */
package org.jeecg.modules.drag.interceptor;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DragSpringContextUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 限制资源
 */
@Slf4j
public class QuotaInterceptor implements HandlerInterceptor {
    /**
     * Stays null if the interceptor is created outside Spring injection, until preHandle fills it.
     */
    @Autowired
    private IOnlDragPageService onlPageService;
    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;
    @Autowired
    private IOnlDragDatasetHeadService onlDragDatasetHeadService;
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // 仅对需要校验的请求检查资源上限
        if (AiUtil.needCheckQuota(request)) {
            // Each service is resolved only while null, so later requests reuse the bean found the
            // first time.
            if (onlPageService == null) {
                onlPageService = DragSpringContextUtils.getBeanByType(IOnlDragPageService.class);
            }
            if (onlDragDataSourceService == null) {
                onlDragDataSourceService = DragSpringContextUtils.getBeanByType(IOnlDragDataSourceService.class);
            }
            if (onlDragDatasetHeadService == null) {
                onlDragDatasetHeadService = DragSpringContextUtils.getBeanByType(IOnlDragDatasetHeadService.class);
            }

            // 限制创建可视化数量
            Integer count = (Integer) onlPageService.getCount().get("pageNum");
            // The test uses >=, so 4999 pages let the request through, while 5000 refuses it and
            // reports 5000 as the limit.
            if (count >= 5000) {
                String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==";
                sendLimitMessage(encodedString, 5000, response);
                return false;
            }

            // 限制可视化屏幕数量
            Integer bigScreenNum = (Integer) onlPageService.getCount().get("bigScreenNum");
            if (bigScreenNum >= 1000) {
                String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5aSn5bGPIQ==";
                sendLimitMessage(encodedString, 1000, response);
                return false;
            }

            // 限制数据库源
            Integer datasourceCount = onlDragDataSourceService.count(null);
            // The service count is called with a null argument. The check that follows ends the
            // request once the result reaches 100.
            if (datasourceCount >= 100) {
                String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yM6K+35Y2H57qn5ZWG5Lia54mI77yB";
                sendLimitMessage(encodedString, 100, response);
                return false;
            }

            // 限制数据库源表数量
            int tableNum = onlDragDataSourceService.getTableNum();
            // The table total comes from getTableNum instead of a record count, and is capped at
            // 1000.
            if (tableNum >= 1000) {
                String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==";
                sendLimitMessage(encodedString, 1000, response);
                return false;
            }

            // 限制数据集数量
            Integer datasetCount = onlDragDatasetHeadService.count(null);
            if (datasetCount >= 50000) {
                String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ==";
                sendLimitMessage(encodedString, 50000, response);
                return false;
            }
        }

        // Reached when no check is needed or every count stays below its ceiling.
        return true;
    }

    /**
     * Decodes the Base64 pattern, passes num as MessageFormat argument 0, wraps the text in
     * Result.error and prints it as JSON. preHandle then returns false, so nothing else writes the
     * body.
     */
    private void sendLimitMessage(String msg, int num, HttpServletResponse response) {
        // Encoding and content type must be set before getWriter so the writer uses UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = null;
        try {
            out = response.getWriter();
            byte[] decodedBytes = Base64.getDecoder().decode(msg);
            String decodedString = new String(decodedBytes);
            // MessageFormat formats an int with grouping separators, so under an English locale
            // 50000 appears as 50,000.
            String tipMsg = MessageFormat.format(decodedString, num);
            Result<?> result = Result.error(tipMsg);
            out.print(JSON.toJSON(result));
        } catch (IOException e) {
            // A write failure is only printed to standard error. The caller still returns false,
            // so the response may end with no body.
            e.printStackTrace();
        }
    }
}
