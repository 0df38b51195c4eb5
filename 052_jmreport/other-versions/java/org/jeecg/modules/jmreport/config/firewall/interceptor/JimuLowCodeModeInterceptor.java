/*
 * Gates the online low-code report configuration requests by the firewall's low-code mode.
 * preHandle reads the mode from JmReportBaseConfig. In "prod", only the user "admin" or a user
 * holding one of JmConst.allowDevRoles gets through. In "prodsf", every request is refused. Any
 * other mode, or a missing firewall section, lets all requests pass. In both restricted modes, a
 * POST to the query-sql URL whose JSON body has a jmViewFirstLoad key is let through before any
 * other check. Refusals are written as a JSON error Result.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.JimuLowCodeUrlsEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 功能描述：防火墙：拦截低代码报表请求
 *
 */
public class JimuLowCodeModeInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JimuLowCodeModeInterceptor.class);

    /**
     * 开发模式
     */
    public static final String LOW_CODE_MODE_DEV = "dev";
    /**
     * 发布模式
     */
    public static final String LOW_CODE_MODE_PROD = "prod";


    /**
     * 安全发布模式
     */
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
        // 发布模式
        if (jmReportBaseConfig.getFirewall() != null && LOW_CODE_MODE_PROD.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            // Drops the context path so the path can be compared with the enum URL, e.g. context
            // "/app" and URI "/app/x" give "/x".
            String requestURI = request.getRequestURI().substring(request.getContextPath().length());
            // 发布模式下，查询sql方式消息，单独放行第一次请求
            if (JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestURI)) {
                BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
                SortedMap<String, String> map = this.getQueryParams(requestWrapper);
                // Only the key's presence counts, so any value passes, even an empty one. A GET
                // carrying jmViewFirstLoad as a query parameter is not let through, because
                // getQueryParams reads POST bodies only.
                if(map.containsKey("jmViewFirstLoad")){
                    return true;
                }
            }

            //综合判断当前用户，是否可以展示
            String username = jmReportTokenClient.getUsername();
            String[] hasRoles = jmReportTokenClient.getRoles(request);
            //是否满足放行条件
            boolean hasIntersection = CommonUtils.hasAnyRole(hasRoles, JmConst.allowDevRoles);
            // A request is refused only when both checks fail: the name "admin" passes with no
            // roles, and a matching role passes under any name.
            if(!"admin".equals(username) && !hasIntersection){
                returnErrorMessage(response, "发布模式");
                return false;
            }
            return true;
        }else if (jmReportBaseConfig.getFirewall() != null && LOW_CODE_MODE_PRODSF.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            // 安全发布模式
            String requestURI = request.getRequestURI().substring(request.getContextPath().length());
            // 安全发布模式下，查询sql方式消息，单独放行第一次请求
            if (JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestURI)) {
                BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
                SortedMap<String, String> map = this.getQueryParams(requestWrapper);
                if(map.containsKey("jmViewFirstLoad")){
                    return true;
                }
            }
            // Unlike "prod", this mode has no user or role check, so every request apart from the
            // first-load query is refused.
            returnErrorMessage(response, "发布安全模式");
            return false;
        }else {
            //其他模式，都可以进行放行
            return true;
        }
    }

    /**
     * Writes the message and leaves the status code unchanged. An IOException is printed and
     * swallowed, so the caller still returns false, possibly with an empty body.
     */
    private void returnErrorMessage(HttpServletResponse response, String content) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = null;
        try {
            out = response.getWriter();
            Result result = Result.error("当前积木平台模式为，"+content+"不允许使用在线配置！！");
            out.print(JSON.toJSON(result));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取post请求的所有参数并排序
     *
     * @param request 请求流
     * @return 含有所有参数的map
     */
    private SortedMap<String, String> getQueryParams(BodyReaderHttpServletRequestWrapper request) {
        // A TreeMap keeps keys in natural order. The map stays empty for non-POST methods or an
        // empty body.
        SortedMap<String, String> resultMap = new TreeMap<>();
        //获取post参数
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            String body = request.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                JSONObject json = JSON.parseObject(body);
                for (String key : json.keySet()) {
                    // getString gives each value as text, so nested objects or arrays are stored
                    // as their JSON strings.
                    String text = json.getString(key);
                    resultMap.put(key, text);
                }
            }
        }
        return resultMap;
    }

}
