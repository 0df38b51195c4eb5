/*
 * Blocks online report design requests depending on the firewall's lowCodeMode setting, acting as
 * a Spring MVC HandlerInterceptor that runs before the controller. In "prod" mode a request passes
 * if the user is "admin", holds an allowed development role, or is a data query carrying
 * jmViewOperation. In "prodsf" mode only that data query passes. Any other mode, or no firewall
 * config, lets every request through. A rejected request gets a JSON error body, and preHandle
 * returns false so the handler never runs.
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
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.JmReportCommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.wrapper.BodyReaderHttpServletRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.JimuLowCodeUrlsEnum;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 发布模式下禁用在线配置
 */
@Slf4j
public class JimuLowCodeModeInterceptor implements HandlerInterceptor {

    /**
     * Values compared against the firewall's lowCodeMode; "dev" is not tested in preHandle, so it
     * falls through to the final return true like any other value.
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
        // 未注入时从容器中获取配置和token客户端
        if(jmReportBaseConfig==null){
            jmReportBaseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        }
        if(jmReportTokenClient==null){
            jmReportTokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
        
        if (jmReportBaseConfig.getFirewall() != null && LOW_CODE_MODE_PROD.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            // Strips the context path so the URI can be compared with the enum's URL, e.g.
            // "/app/jmreport/x" under context "/app" becomes "/jmreport/x".
            String requestURI = request.getRequestURI().substring(request.getContextPath().length());
            if(JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestURI)){
                // 查询数据请求携带jmViewOperation参数时，放行
                BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
                SortedMap queryParams = this.getQueryParams(requestWrapper);
                // Only the key's presence counts, not its value, and it must be a top-level key of
                // a POST JSON body; this exemption skips the user and role checks below.
                if(queryParams.containsKey("jmViewOperation")){
                    return true;
                }
            }
            // 当前用户不是admin且没有允许开发的角色，则禁止访问
            String username = jmReportTokenClient.getUsername();
            String[] hasRoles = jmReportTokenClient.getRoles(request);
            // True when at least one of the user's roles also appears in JmConst.allowDevRoles.
            boolean hasIntersection = JmReportCommonUtils.hasCommonElement(hasRoles, JmConst.allowDevRoles);

            // Rejects only when both tests fail: the username must not be exactly "admin" and no
            // role may match.
            if (!"admin".equals(username) && !hasIntersection) {
                returnErrorMessage(response,"发布模式");
                return false;
            }
        }else if (jmReportBaseConfig.getFirewall() != null&&LOW_CODE_MODE_PRODSF.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())) {
            String requestURI = request.getRequestURI().substring(request.getContextPath().length());
            if(JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestURI)){
                // 查询数据请求携带jmViewOperation参数时，放行
                BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(request);
                SortedMap queryParams = this.getQueryParams(requestWrapper);
                if(queryParams.containsKey("jmViewOperation")){
                    return true;
                }
            }
            // Unlike prod mode there is no user or role exemption here, so everything but the
            // jmViewOperation query is refused.
            returnErrorMessage(response,"发布安全模式");
            return false;
        }
        return true;
    }

    /**
     * 直接返回错误信息
     */
    private void returnErrorMessage(HttpServletResponse response,String content) {
        // Writes a Result.error as UTF-8 JSON naming the mode; an IOException is only printed,
        // leaving the body empty while the caller still returns false.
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


    private SortedMap<String, String> getQueryParams(BodyReaderHttpServletRequestWrapper request) {
        SortedMap<String, String> resultMap = new TreeMap();
        // Only POST bodies are read; for any other method the map stays empty, so the
        // jmViewOperation check fails and the request goes on to the mode rules.
        if (RequestMethod.POST.name().equals(request.getMethod())) {
            String body = request.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                JSONObject json = JSON.parseObject(body);
                // Each top-level key is stored with its value as text, and the TreeMap keeps the
                // keys in sorted order.
                for (String key : json.keySet()) {
                    String text = json.getString(key);
                    resultMap.put(key, text);
                }
            }
        }

        return resultMap;
    }

}
