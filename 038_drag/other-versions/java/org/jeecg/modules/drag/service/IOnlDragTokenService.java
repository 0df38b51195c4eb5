/*
 * Contract for resolving the caller's token and the user behind it. The default getToken reads the
 * current request, and getUserInfo builds a small user map from getUsername, so implementations
 * only have to supply getUsername and verifyToken.
 */
package org.jeecg.modules.drag.service;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.util.RequestUtil;
import org.springframework.http.HttpHeaders;

public interface IOnlDragTokenService {

    String SYS_USER_CODE = "sysUserCode";
    String SYS_ORG_CODE = "sysOrgCode";
    String SYS_DATE = "sysDate";
    String SYS_DATE_TIME = "sysDateTime";

    /**
     * 获取 Token
     *
     * @param request
     *
     * @return
     */
    default String getToken(HttpServletRequest request) {
        // The "token" request parameter wins; the "X-Access-Token" header is read only when that
        // parameter is absent.
        String token = request.getParameter("token");
        if (token == null) {
            token = request.getHeader("X-Access-Token");
        }
        return token;
    }

    /**
     * Resolves the current request through RequestUtil, so this overload works only where such a
     * request is reachable.
     */
    default String getToken() {
        return this.getToken(RequestUtil.getHttpServletRequest());
    }

    /**
     * 获取用户名
     *
     * @param token
     *
     * @return
     */
    String getUsername(String token);

    /**
     * 验证 Token
     *
     * @param token
     *
     * @return
     */
    Boolean verifyToken(String token);

    /**
     * 获取用户信息
     *
     * @param token
     *
     * @return
     */
    default Map<String, Object> getUserInfo(String token) {
        // Only the user code and an empty org code are filled; the date keys declared above are
        // not put here.
        Map<String, Object> userMap = new HashMap<>(5);
        userMap.put(SYS_USER_CODE, getUsername(token));
        userMap.put(SYS_ORG_CODE, "");
        return userMap;
    }
    /**
     * 自定义Api请求头（如需向Api请求头加入参数可用）
     */
    default HttpHeaders customApiHeader(){
        // Returns null unless an implementation overrides it.
        return null;
    }
}
