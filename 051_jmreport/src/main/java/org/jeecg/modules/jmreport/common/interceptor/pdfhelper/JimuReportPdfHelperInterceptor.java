/*
 * Spring MVC interceptor that acts on requests CommonUtils identifies as PDF requests. It counts
 * reports, data sources, datasets and database tables and stops the request with a
 * JimuReportException once any count reaches its fixed limit. Services are injected when the
 * interceptor is a Spring bean and otherwise fetched through ApiConvertUtil on first use. The
 * checks run in a fixed order, so only the first limit reached is reported. Any other request, and
 * any PDF request under every limit, returns true and proceeds.
 */
package org.jeecg.modules.jmreport.common.interceptor.pdfhelper;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class JimuReportPdfHelperInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(JimuReportPdfHelperInterceptor.class);
    @Autowired
    private IJimuReportService jmReportService;
    @Autowired
    private IJmReportDbService reportDbService;
    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws SQLException {
        // Strips the context path for logging. Example: context "/app" and URI
        // "/app/jmreport/view" give "/jmreport/view".
        String url = request.getRequestURI().substring(request.getContextPath().length());
        log.info("JimuReportPdfHelperInterceptor==当前路径==url：{}",url);
        if (CommonUtils.isPdfRequest(request)){
            // Fallback lookups cover the case where autowiring did not populate these fields.
            if (jmReportService == null){
                jmReportService = ApiConvertUtil.getBean(IJimuReportService.class);
            }
            if (jmReportDbSourceService == null){
                jmReportDbSourceService = ApiConvertUtil.getBean(IJmReportDbSourceService.class);
            }
            if (reportDbService == null){
                reportDbService = ApiConvertUtil.getBean(IJmReportDbService.class);
            }
            log.info("JimuReportPdfHelperInterceptor==开始==");
            Integer count = jmReportService.getCount();
            log.info("JimuReportPdfHelperInterceptor==当前数量==count：{}",count);
            // The check uses >=, so reaching the limit exactly already fails. With 10 reports and
            // a limit of 10 the request is rejected.
            if (count >= 10)
                throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5oql6KGoIQ==", 10);
            Integer datasourceCount = jmReportDbSourceService.getCount();
            log.info("JimuReportPdfHelperInterceptor==当前数量==datasourceCount：{}",datasourceCount);
            if (datasourceCount >= 5)
                throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yB", 5);
            // Datasets come from getDbCount on the report DB service, not from the data source
            // service.
            Integer datasetCount = reportDbService.getDbCount();
            log.info("JimuReportPdfHelperInterceptor==当前数量==datasetCount：{}",datasetCount);
            if (datasetCount >= 10)
                throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ==", 10);
            int tableNum = jmReportDbSourceService.getTableNum();
            log.info("JimuReportPdfHelperInterceptor==当前数量==tableNum：{}",tableNum);
            if (tableNum >= 50)
                throwLimitError("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==", 50);

        }
        log.info("JimuReportPdfHelperInterceptor==返回结果==true：{}");
        return true;
    }

    /**
     * Decodes the Base64 bytes into a String using the platform default charset. MessageFormat
     * then fills argument 0 with count, formatted for the default locale. The method never returns
     * normally.
     */
    private void throwLimitError(String content,int count){
        // 解码Base64消息模板并填入数量
        byte[] decode = Base64.getDecoder().decode(content);
        String message = MessageFormat.format(new String(decode), count);
        throw new JimuReportException(message);
    }
}
