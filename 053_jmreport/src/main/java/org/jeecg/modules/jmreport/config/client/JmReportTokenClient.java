/*
 * Wraps an optional JmReportTokenServiceI bean so report code can ask for tokens, usernames,
 * roles, permissions, tenant, dictionaries and user info whether or not the host program supplies
 * one. Each method checks whether the service was injected and otherwise falls back to an empty
 * string, null, true or an empty map. Request-based methods first derive the token through
 * getToken(request) and pass it to the service. getUsername(request) also requires a token and
 * username in "created" SaaS mode unless the request carries a share token. Some methods catch and
 * log service exceptions while others let them propagate.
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
import org.jeecg.modules.jmreport.common.util.JmReportCommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * @Description: 对接外部系统 Token 及用户
 */
@Component("jmReportTokenClient")
@Slf4j
public class JmReportTokenClient {

    /**
     * Injection is optional, so this field may stay null; every public method checks it before
     * calling the service.
     */
    @Autowired(required = false)
    private JmReportTokenServiceI jimuTokenService;

    /**
     * Read only by getUsername(request), to decide whether SaaS-mode checks apply.
     */
    @Autowired(required = false)
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 判断实现了接口
     */
    public boolean isTokenServiceImplemented() {
        // The warning is logged on every call, even when a service is present.
        log.warn("正在使用默认Token鉴权，正式版请务必自定义实现Token鉴权逻辑！参考:https://docs.example/config/token");
        return null != this.jimuTokenService;
    }

    /**
     * 根据request中的token 获取用户角色
     */
    public String[] getRoles(HttpServletRequest request) {
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            return this.jimuTokenService.getRoles(this.getToken(request));
        }
        return null;
    }

    /**
     * 根据request 获取用户token
     */
    public String getToken(HttpServletRequest request) {
        // The fallback is an empty string rather than null, so callers get "" when no service is
        // injected.
        String token = "";
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            token = this.jimuTokenService.getToken(request);
        }
        return token;
    }

    /*
     *  通过自定义方法
     */
    public String getToken() {
        // Same fallback as getToken(request), but the service finds the token without a request.
        String token = "";
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            token = this.jimuTokenService.getToken();
        }
        return token;
    }

    /**
     * 根据token获取用户username
     */
    public String getUsername(String token) {

        String userName = "";
        // Both a service and a non-empty token are needed; any service exception is logged and
        // swallowed, leaving "".
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
            try {
                userName = this.jimuTokenService.getUsername(token);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return userName;
    }

    /**
     * 根据token获取用户username
     */
    public String getUsername(HttpServletRequest request) {
        String userName = "";
        // Exceptions from getToken are not caught here and reach the caller.
        String token = this.getToken(request);

        if (OkConvertUtils.isNotEmpty(this.jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
            try {
                userName = this.jimuTokenService.getUsername(token);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // The header takes priority and the "shareToken" query parameter is only the fallback, so
        // either marks the request as shared.
        String shareToken = request.getHeader("JmReport-Share-Token");
        if(OkConvertUtils.isEmpty(shareToken)){
            shareToken = request.getParameter("shareToken");
        }
        // Example: in mode "created" with no share token, token "" throws the token error, and
        // token "abc" with username "" throws the username error; with a share token, "" is
        // returned without error.
        if("created" .equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isEmpty(shareToken)){
            //saas模式且非分享访问：token和用户名必须能获取到
            if(OkConvertUtils.isEmpty(token)){
                throw new JimuReportException("token获取为空，请实现JmReportTokenServiceI中的getToken方法！");
            }
            if(OkConvertUtils.isEmpty(userName)){
                throw new JimuReportException("用户账号获取为空，请实现JmReportTokenServiceI中的getUsername方法！");
            }
        }
        return userName;
    }

    /**
     * 根据token获取用户username
     */
    public String getUsername() {
        String userName = "";
        try {
            // getToken is inside the try, so its failures are swallowed here too, unlike in
            // getUsername(request).
            String token = this.getToken();
            if (OkConvertUtils.isNotEmpty(this.jimuTokenService) && OkConvertUtils.isNotEmpty(token)) {
                userName = this.jimuTokenService.getUsername(token);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return userName;
    }

    /**
     * 校验token有效性
     */
    public Boolean verifyToken(HttpServletRequest request) {
        // Defaults to true, so without a service every request passes verification.
        Boolean result = true;
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            String token = this.getToken(request);
            result = this.jimuTokenService.verifyToken(token);

        }

        return result;
    }

    /**
     * 获取用户信息，并补充系统日期和时间
     */
    @Deprecated
    public Map<String, Object> getUserInfo(String token) {
        // Stays null when there is no service or no token, or when the service call throws before
        // map is assigned.
        Map map = null;
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            if (OkConvertUtils.isNotEmpty(token)) {
                try {
                    map = this.jimuTokenService.getUserInfo(token);
                    // A null result from the service still gets the two date keys, in a fresh map.
                    if (map == null) {
                        map = new HashMap(5);

                    }
                    // One Date feeds both keys so sysDate and sysDateTime describe the same
                    // moment; values the service already set are kept.
                    Date now =  new Date();
                    if (map.get("sysDate") == null) {
                        map.put("sysDate", JmReportCommonUtils.formatDate(now));
                    }
                    if (map.get("sysDateTime") == null) {
                        map.put("sysDateTime",JmReportCommonUtils.formatDateTime(now));
                    }
                } catch (Exception e) {
                    log.error("获取用户信息异常: " + e.getMessage(), e);
                }
            }
        }
        return map;
    }
    /**
     * 支持用户信息获取，无论是否登录
     */
    public Map<String, Object> getUserInformation(String token) {
        // Empty map is the fallback for no service, no token or an exception; no date keys are
        // added here.
        Map<String,Object> map = new HashMap<>(5);
        if(OkConvertUtils.isNotEmpty(this.jimuTokenService)){
            try {
                if(OkConvertUtils.isEmpty(token)){
                    // With no token argument, the service is asked for one directly, so this also
                    // works outside a request.
                    token = this.jimuTokenService.getToken();
                    if(OkConvertUtils.isEmpty(token)){
                        return map;
                    }
                }
                // The service's map is returned as is, so a null from it reaches the caller.
                map = this.jimuTokenService.getUserInfo(token);
                return map;
            } catch (Exception e) {
                // Only the message is logged, without the stack trace.
                log.error("获取用户信息异常: " + e.getMessage());
                return map;
            }
        }
        return map;
    }

    /**
     * 自定义解析数据集的httpheader
     */
    public HttpHeaders customApiHeader() {
        // Null when no service is injected, so callers must handle missing headers.
        HttpHeaders headers = null;
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            headers = this.jimuTokenService.customApiHeader();
        }
        return headers;
    }

    /**
     * 获取租户ID
     */
    public String getTenantId() {
        String tenantId = "";
        try {
            if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
                tenantId = this.jimuTokenService.getTenantId();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // An empty tenant id, including one left by a caught exception, is turned into null.
        if (OkConvertUtils.isEmpty(tenantId)) {
            return null;
        }
        return tenantId;
    }

    /**
     * 获取权限编码
     */
    public String[] getPermissions(HttpServletRequest request) {
        // Null, not an empty array, when no service is injected, as in getRoles.
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            return this.jimuTokenService.getPermissions(this.getToken(request));
        }
        return null;
    }


    /**
     * 获取字典项
     */
    public List<JmDictModel> getDictItems(String dictCode) {
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
           // Dictionary lookup is fully delegated; without a service only an info line is logged
           // and null returned.
           return this.jimuTokenService.getDictItems(dictCode);
        }
        log.info("默认对外扩展接口方法getDictItems");
        return null;
    }

    /**
     * 系统数据字典扩展
     */
    public JmPage<JmSysDictModel> getSysDictList(String token, String dictName, String dictCode, Integer pageNo, Integer pageSize) {
        if (OkConvertUtils.isNotEmpty(this.jimuTokenService)) {
            // Paging arguments pass through unchanged to the service's getDictList.
            return this.jimuTokenService.getDictList(token, dictName, dictCode, pageNo, pageSize);
        }
        log.info("默认对外扩展接口方法getDictList");
        return null;
    }

    /**
     * The real names of the given accounts, from the program's token service (empty without one).
     */
    public Map<String, String> getRealnameByUsernames(List<String> usernames) {
        // A null or empty list skips the service and yields an empty map.
        if (OkConvertUtils.isEmpty(this.jimuTokenService) || usernames == null || usernames.isEmpty()) {
            return new HashMap<>(0);
        }
        return this.jimuTokenService.getRealnameByUsernames(usernames);
    }

    /** Hands one AI call's usage to the token service. */
    public void recordAiUsage(org.jeecg.modules.jmreport.common.vo.JmAiUsageModel usage) {
        // Without a service the usage is silently dropped.
        if (jimuTokenService != null) {
            jimuTokenService.recordAiUsage(usage);
        }
    }
}
