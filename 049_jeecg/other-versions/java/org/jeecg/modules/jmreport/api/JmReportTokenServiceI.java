/*
 * Defines how the report engine resolves the caller behind a token. Implementers must supply
 * getUsername and verifyToken. The default methods read the token and the tenant id from the
 * current HTTP request. They also return empty roles, empty permissions and no custom headers, and
 * they build a user map from getUsername.
 */
package org.jeecg.modules.jmreport.api;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * 报表token 接口
 * @Description: 报表数据权限接口，如果没有使用 jeecg 框架，可以自己实现此接口
 */
public interface JmReportTokenServiceI {
    /**
     * Interface fields are implicitly public static final, so every implementation's default
     * methods share this one logger.
     */
    static final Logger log = LoggerFactory.getLogger(JmReportTokenServiceI.class);

    /**
     * These are key names of the map that getUserInfo builds; by default the organisation key gets
     * an empty string.
     */
    static final String SYS_USER_CODE = "sysUserCode";
    static final String SYS_ORG_CODE = "sysOrgCode";
    static final String SYS_DATE = "sysDate";
    static final String SYS_DATE_TIME = "sysDateTime";

    /**
     * 从请求参数 token 中获取 token，没有时再从请求头 X-Access-Token 中获取
     */
    public default String getToken(HttpServletRequest request) {
        // A null request gives null, which is what the no-argument overload passes on when it
        // finds no request.
        if(request!=null){
            String token = request.getParameter("token");
            // Only an absent parameter falls back to the header: ?token= with an empty value
            // returns "" without reading X-Access-Token.
            if(token == null){
                token = request.getHeader("X-Access-Token");
            }
            return token;
        }
        return null;
    }

    /**
     * getToken
     */
    public default String getToken() {
        HttpServletRequest request = null;
        // Any exception from the lookup leaves request null, so a call outside a request thread
        // returns null instead of failing.
        try {
            request = JimuSpringContextUtils.getHttpServletRequest();
        } catch (Exception e) {
            // 不在请求上下文中时忽略
        }
        return getToken(request);
    }

    /**
     * getUserName
     */
    public abstract String getUsername(String token);

    /**
     * 获取用户角色信息
     * @param token
     */
    public default String[] getRoles(String token) {
        // The warning is logged on every call, and no roles are granted until an implementation
        // overrides this method.
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");
        return new String[]{};
    }

    /**
     * verifyToken
     * @param token
     */
    public Boolean verifyToken(String token);

    /**
     * getUserInfo
     * @param token
     */
    public default Map<String, Object> getUserInfo(String token) {
        // The map gets exactly two entries: the name from getUsername(token) and an empty
        // organisation code.
        Map<String, Object> result = new HashMap<>(5);
        result.put(SYS_USER_CODE, getUsername(token));
        result.put(SYS_ORG_CODE, "");
        return result;
    }

    /**
     * 自定义请求头
     */
    public default HttpHeaders customApiHeader(){
        return null;
    }

    /**
     * 获取租户id
     *
     * 优先读取请求头 JmReport-Tenant-Id，其次读取请求参数 tenantId；都没有时返回 null
     */
    public default String getTenantId(){
        // Every failure in reading the request is swallowed, so outside a request context this
        // returns null; an empty header counts as missing.
        String tenantId = null;
        try {
            HttpServletRequest httpServletRequest = JimuSpringContextUtils.getHttpServletRequest();
            if(httpServletRequest!=null){
                tenantId = httpServletRequest.getHeader("JmReport-Tenant-Id");
                if(OkConvertUtils.isEmpty(tenantId)){
                    tenantId = httpServletRequest.getParameter("tenantId");
                }
            }
        } catch (Exception e) {
            // 不在请求上下文中时忽略
        }
        return tenantId;
    }

    /**
     * 获取权限信息
     * @param token
     */
    public default String[] getPermissions(String token) {
        // Same fallback as getRoles: a warning on each call and an empty array.
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
        return new String[]{};
    }
}
