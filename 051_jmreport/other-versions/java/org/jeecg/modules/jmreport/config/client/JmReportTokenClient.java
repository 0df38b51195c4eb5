/*
 * Resolves tokens, usernames, roles, user info, tenant id and custom API headers by delegating to
 * an optional JmReportTokenServiceI bean, and falls back to defaults ("", null or true) when no
 * such bean is wired. The request-based methods first take the token from getToken(request) and
 * then pass it to the service. getUsername(HttpServletRequest) also requires both token and
 * username in "created" SaaS mode, unless the request carries a share token in a header or
 * parameter. Exceptions from username and user-info lookups are logged and swallowed, and
 * getUserInfo adds sysDate and sysDateTime entries to the service's map.
 */
package org.jeecg.modules.jmreport.config.client;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * 报表:令牌操作
 */
@Component("jmReportTokenClient")
public class JmReportTokenClient {

    private static final Logger log = LoggerFactory.getLogger(JmReportTokenClient.class);

    /**
     * With required=false this field stays null when no bean implements the interface, so each
     * method checks it before delegating.
     */
    @Autowired(required = false)
    private JmReportTokenServiceI jimuTokenService;
    /**
     * Also optional, and only getUsername(HttpServletRequest) reads it, to get the SaaS mode.
     */
    @Autowired(required = false)
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 获取用户角色
     */
    public String[] getRoles(HttpServletRequest request) {
        if (ObjectUtil.isNotEmpty(jimuTokenService)) {
            String token = getToken(request);
            return jimuTokenService.getRoles(token);
        }
        // Returns null, not an empty array, when there is no token service.
        return null;
    }

    /**
     * 从request中获取token
     */
    public String getToken(HttpServletRequest request) {
        // Starting from "" means callers get an empty string rather than null when no service is
        // present.
        String token = "";
        if (ObjectUtil.isNotEmpty(jimuTokenService)) {
            token = jimuTokenService.getToken(request);
        }
        return token;
    }

    public String getToken() {
        String token = "";
        if (ObjectUtil.isNotEmpty(jimuTokenService)) {
            token = jimuTokenService.getToken();
        }
        return token;
    }

    /**
     * 根据token获取用户名
     */
    public String getUsername(String token) {
        String username = "";
        // An empty token returns "" without calling the service; if the service throws, the
        // exception is logged and "" is returned as well.
        if (ObjectUtil.isNotEmpty(jimuTokenService) && ObjectUtil.isNotEmpty((Object) token)) {
            try {
                username = jimuTokenService.getUsername(token);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return username;
    }

    /**
     * 根据请求获取用户名，created租户模式下非分享访问时token和用户名都不能为空
     */
    public String getUsername(HttpServletRequest request) {
        String username = "";
        String token = getToken(request);
        if (ObjectUtil.isNotEmpty(jimuTokenService) && ObjectUtil.isNotEmpty((Object) token)) {
            try {
                username = jimuTokenService.getUsername(token);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        // The header is checked before the shareToken query parameter, and either one marks the
        // access as shared, which skips the checks below.
        String shareToken = request.getHeader("JmReport-Share-Token");
        if (ObjectUtil.isEmpty((Object) shareToken)) {
            shareToken = request.getParameter("shareToken");
        }
        // created租户模式且不是分享访问时校验
        if ("created".equals(jmBaseConfig.getSaasMode()) && ObjectUtil.isEmpty((Object) shareToken)) {
            if (ObjectUtil.isEmpty((Object) token)) {
                throw new JimuReportException("token获取为空，请实现JmReportTokenServiceI中的getToken方法！");
            }
            if (ObjectUtil.isEmpty((Object) username)) {
                throw new JimuReportException("用户账号获取为空，请实现JmReportTokenServiceI中的getUsername方法！");
            }
        }
        return username;
    }

    public String getUsername() {
        String username = "";
        String token = getToken();
        if (ObjectUtil.isNotEmpty(jimuTokenService) && ObjectUtil.isNotEmpty((Object) token)) {
            try {
                username = jimuTokenService.getUsername(token);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return username;
    }

    /**
     * 令牌验证
     */
    public Boolean verifyToken(HttpServletRequest request) {
        // Defaults to true, so without a token service every request passes verification.
        Boolean verify = true;
        if (ObjectUtil.isNotEmpty(jimuTokenService)) {
            String token = getToken(request);
            verify = jimuTokenService.verifyToken(token);
        }
        return verify;
    }

    /**
     * 根据token获取用户信息，并补充系统日期和时间
     */
    public Map<String, Object> getUserInfo(String token) {
        Map<String, Object> maps = null;
        if (ObjectUtil.isNotEmpty(jimuTokenService) && ObjectUtil.isNotEmpty((Object) token)) {
            try {
                maps = jimuTokenService.getUserInfo(token);

                // A null result from the service is replaced by a new map so that the date keys
                // can still be added.
                if(maps==null){
                    maps = new HashMap<>(5);
                }
                Date date = new Date();
                // Values the service already put under sysDate or sysDateTime are kept; only keys
                // mapped to null are filled, and both values come from the same Date instant.
                if(maps.get("sysDate")==null){
                    maps.put("sysDate", CommonUtils.formatDate(date));
                }
                if(maps.get("sysDateTime")==null){
                    maps.put("sysDateTime", CommonUtils.formatDateTime(date));
                }
            } catch (Exception ex) {
                // Only the message is logged, not the stack trace; maps keeps whatever was
                // assigned before the exception, or null if the service call itself threw.
                log.error("获取用户信息异常: " + ex.getMessage());
            }
        }
        return maps;
    }

    /**
     * 提供API接口请求时的自定义header
     */
    public HttpHeaders customApiHeader() {
        HttpHeaders header = null;
        if (ObjectUtil.isNotEmpty(jimuTokenService)) {
            header = jimuTokenService.customApiHeader();
        }
        return header;
    }

    /**
     * 获取租户id，为空时返回null
     */
    public String getTenantId() {
        String tenantId = "";
        if (ObjectUtil.isNotEmpty(jimuTokenService)) {
            tenantId = jimuTokenService.getTenantId();
        }
        // Turns an empty tenant id into null, so a service returning "" gives null and callers
        // only need a null check.
        if (ObjectUtil.isEmpty((Object) tenantId)) {
            return null;
        }
        return tenantId;
    }

}
