package org.jeecg.common.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.config.mqtoken.UserTokenContext;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Reads the token, tenant and low-code app of a request, and checks a token.
 */
public class TokenUtils {

    /** The cache key of a logged-in token: this prefix and the token. */
    public static final String PREFIX_USER_TOKEN = "prefix_user_token:";
    /** The other prefix some log-in code stores tokens under. */
    private static final String PREFIX_USER_TOKEN_UNDERSCORE = "prefix_user_token_";

    public static final String X_ACCESS_TOKEN = "X-Access-Token";
    public static final String TENANT_ID = "X-Tenant-Id";
    public static final String X_LOW_APP_ID = "X-Low-App-ID";

    /** The token of the request: header X-Access-Token, else parameter token. */
    public static String getTokenByRequest(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String token = request.getHeader(X_ACCESS_TOKEN);
        return token != null && !token.isEmpty() ? token : request.getParameter("token");
    }

    /** The token of the current request, else the one the thread runs under. */
    public static String getTokenByRequest() {
        String token = getTokenByRequest(currentRequest());
        return token != null ? token : UserTokenContext.getToken();
    }

    /** The tenant of the request: header X-Tenant-Id, else parameter tenantId. */
    public static String getTenantIdByRequest(HttpServletRequest request) {
        return headerOrParameter(request, TENANT_ID, "tenantId");
    }

    /** The low-code app of the request: header X-Low-App-ID, else parameter appId. */
    public static String getLowAppIdByRequest(HttpServletRequest request) {
        return headerOrParameter(request, X_LOW_APP_ID, "appId");
    }

    private static String headerOrParameter(HttpServletRequest request, String header, String parameter) {
        if (request == null) {
            return null;
        }
        String value = request.getHeader(header);
        return value != null && !value.isEmpty() ? value : request.getParameter(parameter);
    }

    private static HttpServletRequest currentRequest() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }

    /** True when the request's token is valid; a JeecgBootException (code 401) says why it is not. */
    public static boolean verifyToken(HttpServletRequest request, ISysBaseAPI sysBaseAPI, RedisUtil redisUtil) {
        checkToken(getTokenByRequest(request), sysBaseAPI, redisUtil);
        return true;
    }

    /**
     * The user of a token that is cached (put there at log-in), signed with the user's password,
     * not expired, and names a user who exists and is not frozen; a JeecgBootException (code 401)
     * for any other.
     */
    public static LoginUser checkToken(String token, ISysBaseAPI sysBaseAPI, RedisUtil redisUtil) {
        if (token == null || token.isEmpty()) {
            throw new JeecgBootException("token为空!", 401);
        }
        String username = JwtUtil.getUsername(token);
        if (username == null) {
            throw new JeecgBootException("token非法无效!", 401);
        }
        LoginUser user = sysBaseAPI.getUserByName(username);
        if (user == null) {
            throw new JeecgBootException("用户不存在!", 401);
        }
        if (!CommonConstant.USER_UNFREEZE.equals(user.getStatus())) {
            throw new JeecgBootException("账号已被锁定,请联系管理员!", 401);
        }
        boolean cached = redisUtil.hasKey(PREFIX_USER_TOKEN + token) || redisUtil.hasKey(PREFIX_USER_TOKEN_UNDERSCORE + token);
        if (!cached || !JwtUtil.verify(token, username, user.getPassword())) {
            throw new JeecgBootException("Token失效，请重新登录!", 401);
        }
        return user;
    }
}
