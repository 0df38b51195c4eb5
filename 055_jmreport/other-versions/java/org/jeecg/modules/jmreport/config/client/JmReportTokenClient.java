/*
 * Wraps an optional JmReportTokenServiceI bean so the rest of the report module can ask for the
 * current token, user name, roles, permissions, tenant, dictionaries and custom API headers
 * without first checking whether such a bean exists. Each delegating method checks the injected
 * service and falls back to an empty string, null, true or an empty map when it is absent, and
 * several also log and swallow exceptions from the service. Request-based lookups call
 * getToken(request) first and pass that token on, so roles, permissions and user name are resolved
 * from the same token. getUsername(request) also reads jmBaseConfig and, in "created" SaaS mode,
 * turns a missing token or user name into a JimuReportException unless a share token is present.
 */
package org.jeecg.modules.jmreport.config.client;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmAiUsageModel;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * 操作用户Token及信息
 */
@Slf4j
@Component("jmReportTokenClient")
public class JmReportTokenClient {

    /* 操作用户Token及信息的实现类 */
    @Autowired(required = false)
    private JmReportTokenServiceI jimuTokenService;

    /**
     * Optional base configuration; only getUsername(request) reads it, to get the SaaS mode.
     */
    @Autowired(required = false)
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 是否实现Token 服务接口
     */
    public boolean isTokenServiceImplemented(){
        // The warning is logged on every call, whether or not a service is present, so each caller
        // that checks this method adds a log line.
        log.warn("正在使用默认Token鉴权，正式版请务必自定义实现Token鉴权逻辑！参考:https://docs.example/config/token");
        return null != this.jimuTokenService;
    }

    /**
     * Returns null rather than an empty array when no token service exists, so callers must check
     * for null before reading the length.
     */
    public String[] getRoles(HttpServletRequest request) {
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            return jimuTokenService.getRoles(getToken(request));
        }
        return null;
    }


    /**
     * Resolves the token from the request through the service; without a service the result is "",
     * never null.
     */
    public String getToken(HttpServletRequest request) {
        String token = "";
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            token = jimuTokenService.getToken(request);
        }
        return token;
    }

    /**
     * Request-less variant: the service must find the token by itself, which is why the controller
     * uses it where no request object is passed on.
     */
    public String getToken(){
        String token = "";
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            token = jimuTokenService.getToken();
        }
        return token;
    }

    /**
     * Skips the service for an empty token and logs any service exception, so a failed lookup
     * gives "" instead of throwing.
     */
    public String getUsername(String token) {
        String userName = "";
        if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)){
            try{
                userName = jimuTokenService.getUsername(token);
            }catch(Exception e){
                log.error(e.getMessage(), e);
            }
        }
        return userName;
    }

    public String getUsername(HttpServletRequest request) {
        String userName = "";
        // The token is resolved before the service check so the SaaS rule below can test it even
        // when no service is configured.
        String token = getToken(request);
        if (OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
            try {
                userName = jimuTokenService.getUsername(token);
            } catch (Exception e) {
                log.error(e.getMessage(),e);
            }
        }
        // JmReport-Share-Token 分享报表Token
        String shareToken = request.getHeader("JmReport-Share-Token");
        // The share token is looked up first in the JmReport-Share-Token header and then in the
        // shareToken query parameter; either one exempts the request from the SaaS check below.
        if (OkConvertUtils.isEmpty(shareToken)) {
            shareToken = request.getParameter("shareToken");
        }

        // SaaS模式 + 无分享Token：token 与用户名必须同时取到，否则拒绝
        if ("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isEmpty(shareToken)) {
            // Two separate checks give two distinct log messages: one for a missing token, one for
            // a token that yields no user name.
            if (OkConvertUtils.isEmpty(token)) {
                log.warn("未获取到Token：请确认请求已携带 X-Access-Token（或集成方已实现 JmReportTokenServiceI#getToken）");
                throw new JimuReportException(JimuI18nUtils.get("jm.api.tokenExpiredRelogin", "Token已过期或无效，请重新登录！"));
            }
            if (OkConvertUtils.isEmpty(userName)) {
                log.warn("Token已失效：携带的Token未能解析出用户账号（请检查Token是否过期，或确认集成方已实现 JmReportTokenServiceI#getUsername）");
                throw new JimuReportException(JimuI18nUtils.get("jm.api.tokenExpiredRelogin", "Token已过期或无效，请重新登录！"));
            }
        }
        // Outside "created" mode, or when a share token is present, an empty user name is returned
        // as "" without an error.
        return userName;
    }

    /**
     * Unlike the request variant, the whole lookup including getToken() is inside the try, and no
     * SaaS rule is applied.
     */
    public String getUsername() {
        String userName = "";
        try {
            String token = getToken();
            if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)){
                userName = jimuTokenService.getUsername(token);
            }
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }
        return userName;
    }

    public Boolean verifyToken(HttpServletRequest request) {
        // Defaults to true, so without a token service every request counts as verified.
        Boolean result = true;
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            String token = getToken(request);
            result = jimuTokenService.verifyToken(token);
        }
        return  result;
    }


    /**
     * Returns null without a service or token; with them it returns the service map, or a new map
     * when the service returns null, filled with system parameters. If the service or the fill
     * throws, the error is logged and whatever was assigned before the throw is returned.
     */
    @Deprecated
    public Map<String, Object> getUserInfo(String token){
        Map result = null;
        if(OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)){
            try{
                result=jimuTokenService.getUserInfo(token);
                if(result==null){
                    result = new HashMap<>(5);
                }
                JmReportUtil.fillSystemParams(result);
            }catch(Exception e){
                log.error("获取用户信息异常: " + e.getMessage(), e);
            }
        }
        return result;
    }

    public Map<String, Object> getUserInformation(String token) {
        Map result = new HashMap<>(5);
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            try{
                // An empty token is replaced by the service's own getToken(); if that is also
                // empty the empty map is returned.
                if(OkConvertUtils.isEmpty(token)){
                    token = jimuTokenService.getToken();
                    if(OkConvertUtils.isEmpty(token)){
                        return result;
                    }
                }
                // The service map is returned as is, with no system parameters added, and may be
                // null if the service returns null.
                result=jimuTokenService.getUserInfo(token);
                return result;
            }catch(Exception e){
                log.error("获取用户信息异常: " + e.getMessage());
                return result;
            }
        }
        return result;
    }

    public HttpHeaders customApiHeader() {
        HttpHeaders headers=null;
        // Null when no service exists; renderView treats an empty value as no custom headers.
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            headers=jimuTokenService.customApiHeader();
        }
        return headers;
    }

    public String getTenantId() {
        String tenantId = "";
        try {
            if(OkConvertUtils.isNotEmpty(jimuTokenService)){
                tenantId = jimuTokenService.getTenantId();
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }
        // An empty tenant id, including the "" left after a failure, is normalized to null.
        if(OkConvertUtils.isEmpty(tenantId)){
            return null;
        }
        return tenantId;
    }

    /**
     * Same null contract as getRoles: no service means null, not an empty array.
     */
    public String[] getPermissions(HttpServletRequest request){
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            return jimuTokenService.getPermissions(getToken(request));
        }
        return null;
    }

    public List<JmDictModel> getDictItems(String dictCode) {
        // Without a service only an info line is logged and null is returned.
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            return jimuTokenService.getDictItems(dictCode);
        }else{
            log.info("默认对外扩展接口方法getDictItems");
        }
        return null;
    }

    public JmPage<JmSysDictModel> getSysDictList(String token, String dictName, String dictCode, Integer pageNo, Integer pageSize) {
        if(OkConvertUtils.isNotEmpty(jimuTokenService)){
            return jimuTokenService.getDictList(token,dictName, dictCode,pageNo,pageSize);
        }else{
            log.info("默认对外扩展接口方法getDictList");
        }
        return  null;
    }

    /**
     * 记录 AI 对话 token 消耗，
     * 转发给 {@link JmReportTokenServiceI#recordAiUsage(JmAiUsageModel)}。
     */
    public void recordAiUsage(JmAiUsageModel usage) {
        // Usage records are dropped silently when no service is configured.
        if (jimuTokenService != null) {
            jimuTokenService.recordAiUsage(usage);
        }
    }

    /**
     * 批量查询用户账号 → 真实姓名，用于列表页渲染。未配置服务或查询异常时
     * 返回空 Map。
     */
    public Map<String, String> getRealnameByUsernames(List<String> usernames) {
        // Short-circuits on a missing service or an empty list, so the service is never called
        // with no user names.
        if (jimuTokenService == null || usernames == null || usernames.isEmpty()) {
            return new HashMap<>(0);
        }
        try {
            Map<String, String> map = jimuTokenService.getRealnameByUsernames(usernames);
            // A null map from the service is replaced by an empty one, so callers can always look
            // up names without a null check.
            return map == null ? new HashMap<>(0) : map;
        } catch (Exception e) {
            log.warn("查询用户真实姓名失败，列表页显示账号：{}", e.getMessage());
            return new HashMap<>(0);
        }
    }
}
