/*
 * Wraps an optional, pluggable token service so the report module can ask for the current token,
 * username, roles, permissions, tenant, user info, dictionaries and custom API headers without
 * checking whether an integrator supplied one. Nearly every method first checks the injected
 * service and, when it is absent, falls back to a fixed default such as an empty string, null or
 * true. Request-based lookups call getToken(request) first and pass that token to the service, so
 * the token source decides what every other lookup sees. getUsername(request) also makes a request
 * without a share token in "created" SaaS mode carry a token that resolves to a username.
 */
package org.jeecg.modules.jmreport.config.client;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateStringUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmAiUsageModel;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Slf4j
@Component("jmReportTokenClient")
public class JmReportTokenClient {

    /**
     * With required = false this field can be null, which is why each method guards on it before
     * delegating.
     */
    @Autowired(required = false)
    private JmReportTokenServiceI jimuTokenService;

    /**
     * Read only by getUsername(request), to check the SaaS mode.
     */
    @Autowired(required = false)
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Returns true only when a service bean was injected; the warning is logged on every call
     * either way.
     */
    public boolean isTokenServiceImplemented() {
        log.warn("正在使用默认Token鉴权，正式版请务必自定义实现Token鉴权逻辑！参考:https://help.jimureport.com/config/token");
        return null == jimuTokenService ? false : true;
    }

    /**
     * 获取当前用户角色
     *
     * @param request
     * @return
     */
    public String[] getRoles(HttpServletRequest request) {
        // Yields null without a service; the permission handler treats a null or empty result as
        // "no roles".
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            return jimuTokenService.getRoles(getToken(request));
        }
        return null;
    }


    /**
     * 获取当前Token
     *
     * @param request
     * @return
     */
    public String getToken(HttpServletRequest request) {
        // Defaults to an empty string rather than null, so callers can test emptiness directly.
        String token = "";
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            token = jimuTokenService.getToken(request);
        }
        return token;
    }

    /**
     * 获取当前Token
     *
     * @return
     */
    public String getToken() {
        String token = "";
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            token = jimuTokenService.getToken();
        }
        return token;
    }

    /**
     * 获取当前用户账号
     *
     * @param token
     * @return
     */
    public String getUsername(String token) {
        String userName = "";
        // Exceptions from the service are logged and swallowed, so an unparseable token yields ""
        // instead of an error.
        if (OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
            try {
                userName = jimuTokenService.getUsername(token);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return userName;
    }

    /**
     * 获取当前用户账号
     *
     * @param request
     * @return
     */
    public String getUsername(HttpServletRequest request) {
        String userName = "";
        // The service is asked for a username only when the request produced a non-empty token.
        String token = getToken(request);
        if (OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
            try {
                userName = jimuTokenService.getUsername(token);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // shareToken支持
        String shareToken = request.getHeader("JmReport-Share-Token");
        if(OkConvertUtils.isEmpty(shareToken)){
            shareToken = request.getParameter("shareToken");
        }
        // saas 模式下且没有 shareToken 时，Token 和用户账号必须有效
        if("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isEmpty(shareToken)){
            if(OkConvertUtils.isEmpty(token)){
                log.warn("未获取到Token：请确认请求已携带 X-Access-Token（或集成方已实现 JmReportTokenServiceI#getToken）");
                throw new JimuReportException(JimuI18nUtils.get("jm.api.tokenExpiredRelogin", "Token已过期或无效，请重新登录！"));
            }
            if(OkConvertUtils.isEmpty(userName)){
                log.warn("Token已失效：携带的Token未能解析出用户账号（请检查Token是否过期，或确认集成方已实现 JmReportTokenServiceI#getUsername）");
                throw new JimuReportException(JimuI18nUtils.get("jm.api.tokenExpiredRelogin", "Token已过期或无效，请重新登录！"));
            }
        }
        return userName;
    }

    /**
     * 获取当前用户账号
     *
     * @return
     */
    public String getUsername() {
        String userName = "";
        // Unlike the request variant, this try block also covers getToken(), so a failure there is
        // logged and "" is returned.
        try {
            String token = getToken();
            if (OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
                userName = jimuTokenService.getUsername(token);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return userName;
    }


    /**
     * 校验当前Token是否有效
     *
     * @param request
     * @return
     */
    public Boolean verifyToken(HttpServletRequest request) {
        // Defaults to true, so without a service every token is accepted.
        Boolean result = true;
        // 当接口不为空才会被验证
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            String token = getToken(request);
            result = jimuTokenService.verifyToken(token);
        }
        return result;
    }


    /**
     * 获取用户信息
     *
     * @deprecated
     * @return
     */
    @Deprecated
    public Map<String, Object> getUserInfo(String token) {
        // Stays null when there is no service or the token is empty. It also stays null if the
        // service call throws before returning.
        Map<String, Object> result = null;
        if (OkConvertUtils.isNotEmpty(jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
            try {
                result = jimuTokenService.getUserInfo(token);
                // 集成方若返回 null，归一化为空 Map
                if (result == null) {
                    result = new HashMap<>(5);
                }
                // 集成方未传 sysDate/sysDateTime 时补全默认值（已存在则保留不覆盖）
                Date now = new Date();
                if (result.get("sysDate") == null) {
                    result.put("sysDate", DateStringUtils.formatDate(now));
                }
                if (result.get("sysDateTime") == null) {
                    result.put("sysDateTime", DateStringUtils.formatDateTime(now));
                }
            } catch (Exception e) {
                log.error("获取用户信息异常: " + e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * 获取用户信息
     *
     * @param token
     * @return
     */
    public Map<String, Object> getUserInformation(String token) {
        // Starts as an empty map, so a missing service or an unresolved token returns an empty map
        // rather than null. An empty token argument falls back to the service's no-argument
        // getToken().
        Map<String, Object> result = new HashMap<>(5);
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            try{
                if (OkConvertUtils.isEmpty(token)) {
                    token = jimuTokenService.getToken();
                    if (OkConvertUtils.isEmpty(token)) {
                        return result;
                    }
                }
                result = jimuTokenService.getUserInfo(token);
            }catch (Exception e) {
                // Only the message is logged here. If getUserInfo throws, result is still the
                // initial empty map.
                log.error("获取用户信息异常: " + e.getMessage());
            }

        }
        return result;
    }

    /**
     * 自定义请求头信息
     *
     * @return
     */
    public HttpHeaders customApiHeader() {
        HttpHeaders headers = null;
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            //返回 Null 代表 不需要自定义请求头
            headers = jimuTokenService.customApiHeader();
        }
        return headers;
    }

    /**
     * 获取当前租户ID
     *
     * @return
     */
    public String getTenantId() {
        String tenantId = "";
        try {
            if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
                tenantId = jimuTokenService.getTenantId();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // An empty tenant id is returned as null, so callers see only null or a real id.
        if (OkConvertUtils.isEmpty(tenantId)) {
            return null;
        }
        return tenantId;

    }


    /**
     * Same delegation pattern as getRoles: the token comes from the request and the result is null
     * when no service exists.
     */
    public String[] getPermissions(HttpServletRequest request) {
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            return jimuTokenService.getPermissions(getToken(request));
        }
        return null;
    }

    /**
     * 数据字典
     * @param dictCode
     * @return
     */
    public List<JmDictModel> getDictItems(String dictCode) {
        // Returns null when no service exists; callers must handle a null list.
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            return jimuTokenService.getDictItems(dictCode);
        }
        log.info("默认对外扩展接口方法getDictItems");
        return null;
    }

    /**
     * 系统数据字典扩展
     */
    public JmPage<JmSysDictModel> getSysDictList(String token, String dictName, String dictCode, Integer pageNo, Integer pageSize) {
        if (OkConvertUtils.isNotEmpty(jimuTokenService)) {
            return jimuTokenService.getDictList(token, dictName, dictCode, pageNo, pageSize);
        }
        log.info("默认对外扩展接口方法getDictList");
        return null;
    }

    /**
     * 记录 AI 解析调用统计（由 jimuTokenService 实现）
     */
    public void recordAiUsage(JmAiUsageModel usage) {
        // Silently does nothing when no service exists.
        if (jimuTokenService != null) {
            jimuTokenService.recordAiUsage(usage);
        }
    }
}
