/*
 * Blocks requests when the firewall's low-code mode is "prod", letting through only the user named
 * "admin" or users holding a role listed in CommonConstants.superUsernames. If field injection
 * left the config or token client null, preHandle first fetches them through
 * ApiConvertUtil.getBean. It then reads the mode and checks the user. On refusal it writes a JSON
 * error via returnErrorMessage and returns false, so the handler never runs. Any other mode, or a
 * config with no firewall section, lets every request through.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 低代码模式 拦截器 （根据开发/生产模式配置，拦截对应无需权限请求）
 *
 */
public class JimuLowCodeModeInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(JimuLowCodeModeInterceptor.class);

    public static final String LOW_CODE_MODE_DEV = "dev";
    public static final String LOW_CODE_MODE_PROD = "prod";

    @Resource
    private JmReportBaseConfig jmReportBaseConfig;

    @Resource
    private JmReportTokenClient jmReportTokenClient;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // The fetched bean is stored in the field, so the lookup runs only on the first request
        // that finds it null.
        if (jmReportBaseConfig == null){
            //配置类共享同一个实例
            jmReportBaseConfig = ApiConvertUtil.getBean(JmReportBaseConfig.class);
        }
        if (jmReportTokenClient == null){
            //token校验类共享同一个实例
            jmReportTokenClient = ApiConvertUtil.getBean(JmReportTokenClient.class);
        }
        // A null firewall section skips all checks, and calling equals on the constant means a
        // null mode simply fails the comparison.
        if (jmReportBaseConfig.getFirewall() != null && LOW_CODE_MODE_PROD.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            // Strips the context path from the URI, e.g. URI "/app/jmreport/x" with context "/app"
            // gives "/jmreport/x"; the path is only logged here.
            String requestPath = request.getRequestURI().substring(request.getContextPath().length());
            log.info("低代码模式，拦截请求路径：" + requestPath);
            // 首先检查是否已登录
            String username = jmReportTokenClient.getUsername();
            //判断是否是超管权限
            boolean hasRole = CommonUtils.containsAny(jmReportTokenClient.getRoles(request), CommonConstants.superUsernames);
            // 过滤admin 账号
            if (!"admin".equals(username) && ! hasRole){
                // The error body is written before returning false, since the chain stops and no
                // handler will answer.
                returnErrorMessage(response);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Encoding and content type are set before getWriter so the Chinese message is encoded as
     * UTF-8; no HTTP status is set, so the refusal is carried only in the Result body.
     */
    private void returnErrorMessage(HttpServletResponse response) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        Object obj = null;
        try {
            obj = JSON.toJSON(Result.error("当前积木平台模式为发布模式，不允许使用在线配置！！"));
            response.getWriter().print(obj);
        } catch (IOException e) {
            // On a write failure the trace is printed and the response stays empty.
            e.printStackTrace();
            return;
        }
    }
}
