/*
 * Defines the token hook the report module calls to read, check and describe the current user.
 * Implementers supply getUsername and verifyToken, and the default methods read the token from the
 * request and build a user-info map from getUsername.
 */
package org.jeecg.modules.jmreport.api;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.springframework.http.HttpHeaders;

/**
 * 定制Token模块的有关功能
 *
 */
public interface JmReportTokenServiceI {
    // 系统用户账号
    public static final String SYS_USER_CODE = "sysUserCode";
    // 系统用户所在部门编码
    public static final String SYS_ORG_CODE = "sysOrgCode";
    // 系统当前日期
    public static final String SYS_DATE = "sysDate";
    // 系统当前日期时间
    public static final String SYS_DATE_TIME = "sysDateTime";

    public default String getToken(HttpServletRequest request) {
        // 先从URL参数读取token，没有再从header读取
        String token = request.getParameter("token");
        // An empty "token" parameter is not null, so it is still returned and the header is not
        // consulted.
        if (null == token) {
            token = request.getHeader("X-Access-Token");
        }
        return token;
    }

    public default String getToken() {
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        return getToken(request);
    }

    public String getUsername(String token);

    public Boolean verifyToken(String token);

    /**
     * The default map carries the username and an empty department code; implementers override
     * this method to fill in more fields.
     */
    public default Map<String,Object> getUserInfo(String token) {
        Map<String,Object> map = new HashMap<>();
        map.put(SYS_USER_CODE,getUsername(token));
        map.put(SYS_ORG_CODE,"");
        return map;
    }

    // 自定义API访问header
    public default HttpHeaders customApiHeader() {return null;}

}
