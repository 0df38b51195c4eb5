package org.jeecg.common.system.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTValidator;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.TokenUtils;

/**
 * The log-in token: an HMAC-SHA256 JWT that holds the user name, signed with the user's
 * (hashed) password, valid for {@link #EXPIRE_TIME}. The realm also keeps it in the cache.
 */
public class JwtUtil {

    /** How long a token is valid (and how long the cache keeps it: twice as long). */
    public static final long EXPIRE_TIME = 7 * 24 * 60 * 60 * 1000L;

    private static final String USERNAME = "username";

    /** Signs a token for the user with the given secret (the stored password). */
    public static String sign(String username, String secret) {
        return JWT.create()
                .setPayload(USERNAME, username)
                .setExpiresAt(new Date(System.currentTimeMillis() + EXPIRE_TIME))
                .setKey(secret.getBytes(StandardCharsets.UTF_8))
                .sign();
    }

    /** True when the token is signed with the secret, names the user and has not expired. */
    public static boolean verify(String token, String username, String secret) {
        try {
            JWT jwt = JWT.of(token).setKey(secret.getBytes(StandardCharsets.UTF_8));
            if (!jwt.verify() || !username.equals(jwt.getPayload(USERNAME))) {
                return false;
            }
            JWTValidator.of(jwt).validateDate();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The user name a token holds (without checking it), or null. */
    public static String getUsername(String token) {
        try {
            Object name = JWT.of(token).getPayload(USERNAME);
            return name == null ? null : name.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The user name of the request's token (header X-Access-Token or parameter token), or null. */
    public static String getUserNameByToken(HttpServletRequest request) {
        String token = TokenUtils.getTokenByRequest(request);
        return token == null ? null : getUsername(token);
    }

    /**
     * The value of a system variable ("sysUserCode" or "#{sysUserCode}", sysUserName, sysOrgCode,
     * sysOrgId, sysMultiOrgCode, sysDate, sysTime, tenantId) for the given or the logged-in user;
     * null for an unknown variable.
     */
    public static String getUserSystemData(String key, SysUserCacheInfo user) {
        if (key == null) {
            return null;
        }
        String name = key.trim();
        if (name.startsWith("#{") && name.endsWith("}")) {
            name = name.substring(2, name.length() - 1).trim();
        }
        switch (name) {
            case "sysDate":
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            case "sysTime":
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            case "tenantId":
                return TenantContext.getTenant();
            default:
        }
        if (user == null) {
            user = currentUser();
            if (user == null) {
                return null;
            }
        }
        switch (name) {
            case "sysUserCode":
                return user.getSysUserCode();
            case "sysUserName":
                return user.getSysUserName();
            case "sysOrgCode":
                return user.getSysOrgCode();
            case "sysOrgId":
                return user.getSysOrgId();
            case "sysMultiOrgCode":
                return user.getSysMultiOrgCode() == null ? null : String.join(",", user.getSysMultiOrgCode());
            default:
                return null;
        }
    }

    private static SysUserCacheInfo currentUser() {
        try {
            Object principal = SecurityUtils.getSubject().getPrincipal();
            if (!(principal instanceof LoginUser)) {
                return null;
            }
            LoginUser loginUser = (LoginUser) principal;
            SysUserCacheInfo info = new SysUserCacheInfo();
            info.setSysUserCode(loginUser.getUsername());
            info.setSysUserName(loginUser.getRealname());
            info.setSysOrgCode(loginUser.getOrgCode());
            info.setSysOrgId(loginUser.getOrgId());
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
