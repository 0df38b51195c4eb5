/*
 * Decides, per request, whether the low-code online-configuration endpoints may run, according to
 * the firewall low-code mode set in the report base configuration. In "prod" mode a request passes
 * only if it is a first-load call to the query-SQL URL, or if the token client reports the user
 * "admin" or a role listed in JmConst.allowDevRoles. In "prodsf" mode only that first-load call
 * passes. A blocked request gets a JSON error body written to the response, and preHandle returns
 * false. Any other mode, or a missing firewall section, lets every request through.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.request.BodyCachingRequestWrapper;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.JimuLowCodeUrlsEnum;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
public class JimuLowCodeModeInterceptor implements HandlerInterceptor {
    /**
     * 开发模式
     */
    public static final String LOW_CODE_MODE_DEV = "dev";
    /**
     * 生产模式
     */
    public static final String LOW_CODE_MODE_PROD = "prod";
    /**
     * 生产安全模式
     */
    public static final String LOW_CODE_MODE_PRODSF = "prodsf";
    /**
     * Filled by the container when Spring builds this interceptor; preHandle looks it up from the
     * context when it is still null.
     */
    @Resource
    private JmReportBaseConfig jmReportBaseConfig;

    @Resource
    private JmReportTokenClient jmReportTokenClient;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
       // Lazy fallback for an instance created outside Spring injection, so the null checks below
       // never dereference a missing bean.
       if(jmReportBaseConfig== null){
           jmReportBaseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
       }
       if(jmReportTokenClient == null){
           jmReportTokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
       }
       // Without a firewall section no mode applies and control goes straight to the final return
       // true.
       if(jmReportBaseConfig.getFirewall() != null ){
           // 生产模式兼容管理员
           if(LOW_CODE_MODE_PROD.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())){
               String requestPath = request.getRequestURI();
               // Strips the context path so the comparison works under any deployment prefix, e.g.
               // "/app/jmreport/x" with context "/app" becomes "/jmreport/x".
               requestPath = requestPath.substring(request.getContextPath().length());
               log.info("低代码模式，拦截请求路径："+requestPath);
               if(JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestPath)){
                   // Only a POST body is parsed, so a GET to this path yields an empty map and
                   // falls through to the user and role check.
                   SortedMap<String,String> params = getQueryParams(new BodyCachingRequestWrapper(request));
                   // Only the key's presence matters; its value is never read.
                   if(params.containsKey("jmViewFirstLoad")){
                       return true;
                   }
               }
               String username = jmReportTokenClient.getUsername();
               boolean containAdmin = false;
               String[] roles = jmReportTokenClient.getRoles(request);
               // One shared role between the user's roles and the allowed developer roles is
               // enough.
               if(ReportUtil2.containsAny(roles, JmConst.allowDevRoles)){
                   containAdmin = true;
               }
               if("admin".equals(username)||containAdmin) {
                   return true;
               }
               returnErrorMessage(response,"发布模式");
               return false;
           }
           // 生产安全模式
           if(LOW_CODE_MODE_PRODSF.equals(jmReportBaseConfig.getFirewall().getLowCodeMode())){
               String requestPath = request.getRequestURI();
               requestPath = requestPath.substring(request.getContextPath().length());
               if(JimuLowCodeUrlsEnum.JIMU_QURESTSQL.getUrl().equals(requestPath)){
                   SortedMap<String,String> params = getQueryParams(new BodyCachingRequestWrapper(request));
                   if(params.containsKey("jmViewFirstLoad")){
                       return true;
                   }
               }
               log.info("低代码模式，拦截请求路径："+requestPath);
               returnErrorMessage(response,"发布安全模式");
               return false;
           }
       }
       return true ;
    }

    /**
     * Encoding and content type are set before getWriter so the Chinese message is written as
     * UTF-8 JSON. An IOException is only printed, and the caller still returns false.
     */
    private void returnErrorMessage(HttpServletResponse response,String content){
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = null ;
        try{
            out = response.getWriter();
            Map<String,Object> map = null;
            out.print(JSON.toJSON(Result.error("当前积木平台模式为，"+content+"不允许使用在线配置！！")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorted by key; each top-level JSON value is stored through getString, so a nested object is
     * kept as its JSON text. A non-empty body that is not a JSON object makes parseObject fail,
     * and that error propagates out of preHandle.
     */
    private SortedMap<String, String> getQueryParams(BodyCachingRequestWrapper request) {
        SortedMap<String, String> result = new TreeMap();
        //根据请求类型走不同的获取参数的逻辑
        if(RequestMethod.POST.name().equals(request.getMethod())){
            String reqBodyStr = request.getBody();
            if(OkConvertUtils.isNotEmpty(reqBodyStr)){
                JSONObject bodyObject = JSON.parseObject(reqBodyStr);
                for(String key:bodyObject.keySet()){
                    result.put(key, bodyObject.getString(key));
                }
            }
        }
        return result;
    }

}
