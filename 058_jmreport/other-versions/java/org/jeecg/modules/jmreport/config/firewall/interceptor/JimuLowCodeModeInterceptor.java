/*
 * Spring MVC interceptor that blocks online design requests according to the firewall's low-code
 * mode. In "prod" mode a request passes if it targets the SQL query URL and its POST JSON body has
 * a jmViewOperation key, or if the current user is "admin" or holds any role in
 * JmConst.allowDevRoles. In "prodsf" mode only the jmViewOperation case passes. Blocked requests
 * receive a JSON error body and preHandle returns false. Any other mode, or a missing firewall
 * config, lets everything through.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.DateStringUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.JimuLowCodeUrlsEnum;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 提交sql、模型时候的防火墙
 */
@Slf4j
public class JimuLowCodeModeInterceptor implements HandlerInterceptor {

    /**
     * preHandle compares against the literals "prod" and "prodsf", not these constants, so editing
     * them alone does not change its behaviour.
     */
    public static final String LOW_CODE_MODE_DEV = "dev";
    public static final String LOW_CODE_MODE_PROD = "prod";
    public static final String LOW_CODE_MODE_PRODSF = "prodsf";

    @Resource
    private JmReportBaseConfig jmReportBaseConfig;
    @Resource
    private JmReportTokenClient jmReportTokenClient;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // 未注入时从Spring容器中获取
        if (jmReportBaseConfig == null) {
            jmReportBaseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        }
        if (jmReportTokenClient == null) {
            jmReportTokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
        if (jmReportBaseConfig.getFirewall() != null && "prod".equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            String requestURI = request.getRequestURI();
            // Strips the context path so the comparison with the enum URL works under any
            // deployment context; for example "/ctx/x" with context "/ctx" becomes "/x".
            requestURI = requestURI.substring(request.getContextPath().length());
            if (JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestURI)) {
                //带有jmViewOperation参数的请求，放过
                BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
                SortedMap map = getQueryParams(requestWrapper);
                // Only the key's presence matters, not its value.
                if (map.containsKey("jmViewOperation")) {
                    return true;
                }
            }
            // The username comes from the no-argument lookup, which asks the token service without
            // this request, while roles are read from the request.
            String username = jmReportTokenClient.getUsername();
            String[] hasRoles = jmReportTokenClient.getRoles(request);
            boolean hasIntersection = DateStringUtils.containsAny(hasRoles, JmConst.allowDevRoles);
            // The user must be literally "admin" or share at least one role with the allowed
            // developer roles.
            if ("admin".equals(username) || hasIntersection) {
                return true;
            } else {
                // Writing the error and returning false stops the handler chain for this request.
                returnErrorMessage(response, JimuI18nUtils.get("jm.api.modeProd", "发布模式"));
                return false;
            }
        } else if (jmReportBaseConfig.getFirewall() != null && "prodsf".equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            //生产安全模式，不允许操作在线报表，直接退出配置
            String requestURI = request.getRequestURI();
            requestURI = requestURI.substring(request.getContextPath().length());
            // In this mode there is no user or role exemption; only the jmViewOperation query
            // passes.
            if (JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestURI)) {
                //带有jmViewOperation参数的请求，放过
                BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
                SortedMap map = getQueryParams(requestWrapper);
                if (map.containsKey("jmViewOperation")) {
                    return true;
                }
            }
            returnErrorMessage(response, JimuI18nUtils.get("jm.api.modeProdSafe", "发布安全模式"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * serverEnv is the mode label placed into the localized denial message. If getWriter fails,
     * the stack trace is printed, nothing is written, and the caller still returns false.
     */
    private void returnErrorMessage(HttpServletResponse response, String serverEnv) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = null;
        try {
            out = response.getWriter();
            Result result = Result.error(JimuI18nUtils.getAndReplace("jm.api.lowCodeModeDenied", "当前积木平台模式为，{0}不允许使用在线配置！！", serverEnv));
            out.print(JSON.toJSON(result));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private SortedMap<String, String> getQueryParams(BodyReaderHttpServletRequestWrapper request) {
        // Only POST bodies are parsed, so for GET requests the map is empty and the
        // jmViewOperation exemption never applies. Each value is stored in its string form.
        SortedMap<String, String> resultMap = new TreeMap<String, String>();
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            String body = request.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                JSONObject json = JSON.parseObject(body);
                for (String key : json.keySet()) {
                    String text = json.getString(key);
                    resultMap.put(key, text);
                }
            }
        }
        return resultMap;
    }

}
