package org.jeecg.modules.jmreport.common.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTValidator;
import lombok.Data;

/**
 * The cookie that lets a visitor of a shared report in after its checks (share link, access code):
 * an HMAC-SHA256 JWT, one cookie a report, signed with a secret made from the share's settings, so
 * that changing the share (new link, new code) voids the cookies given out before.
 */
public class ReportCookieUtil {

    private static final String COOKIE_PREFIX = "JM_SHARE_";
    /** How long a share cookie lasts, in seconds. */
    private static final int MAX_AGE = 24 * 60 * 60;
    /** A key of this running program that the share secrets include. */
    private static final byte[] SERVER_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(SERVER_KEY);
    }

    /** What a share cookie holds. */
    @Data
    public static class ShareJwtPayload {
        private String reportId;
        private String shareToken;
        private Boolean isDrillDown;
        private String mainShareToken;
        private String mainReportId;
    }

    public static String getCookieName(String reportId) {
        return COOKIE_PREFIX + reportId;
    }

    public static String buildShareSecret(String shareId, String shareToken, String lock) {
        return DigestUtil.sha256Hex(DigestUtil.sha256Hex(SERVER_KEY) + "|" + shareId + "|" + OkConvertUtils.getString(shareToken, "")
                + "|" + OkConvertUtils.getString(lock, ""));
    }

    public static String createShareJwtToken(String shareToken, String reportId, String secret) {
        return sign(JWT.create().setPayload("reportId", reportId).setPayload("shareToken", OkConvertUtils.getString(shareToken, ""))
                .setPayload("isDrillDown", false), secret);
    }

    /** A drilled-down report's cookie: it names the main share it was reached from. */
    public static String createDrillDownJwtToken(String reportId, String mainShareToken, String mainReportId, String secret) {
        return sign(JWT.create().setPayload("reportId", reportId).setPayload("isDrillDown", true)
                .setPayload("mainShareToken", OkConvertUtils.getString(mainShareToken, "")).setPayload("mainReportId", mainReportId), secret);
    }

    private static String sign(JWT jwt, String secret) {
        return jwt.setExpiresAt(new Date(System.currentTimeMillis() + MAX_AGE * 1000L))
                .setKey(secret.getBytes(StandardCharsets.UTF_8)).sign();
    }

    /** The payload as it stands, without checking the signature (to find the share that signed it), or null. */
    public static ShareJwtPayload parseUnverifiedPayload(String jwtToken) {
        if (OkConvertUtils.isEmpty(jwtToken)) {
            return null;
        }
        try {
            return JWT.of(jwtToken).getPayloads().toBean(ShareJwtPayload.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** The payload when the token is signed with the secret and has not expired, else null. */
    public static ShareJwtPayload verifyJwtToken(String jwtToken, String secret) {
        try {
            JWT jwt = JWT.of(jwtToken).setKey(secret.getBytes(StandardCharsets.UTF_8));
            if (!jwt.verify()) {
                return null;
            }
            JWTValidator.of(jwt).validateDate();
            return jwt.getPayloads().toBean(ShareJwtPayload.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeShareCookie(HttpServletRequest request, HttpServletResponse response, String jwtToken, String reportId) {
        write(response, jwtToken, reportId, MAX_AGE, request.isSecure());
    }

    public static void writeDrillDownCookie(HttpServletResponse response, String jwtToken, String reportId) {
        write(response, jwtToken, reportId, MAX_AGE, false);
    }

    public static void clearShareCookie(HttpServletResponse response, String reportId) {
        write(response, "", reportId, 0, false);
    }

    private static void write(HttpServletResponse response, String value, String reportId, int maxAge, boolean secure) {
        Cookie cookie = new Cookie(getCookieName(reportId), value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setSecure(secure);
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }

    /** The report's share cookie of the request, or null. */
    public static String getReportJwtCookie(HttpServletRequest request, String reportId) {
        if (request.getCookies() == null || reportId == null) {
            return null;
        }
        for (Cookie cookie : request.getCookies()) {
            if (getCookieName(reportId).equals(cookie.getName()) && OkConvertUtils.isNotEmpty(cookie.getValue())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public static String getShareJwtToken(HttpServletRequest request, String reportId) {
        return getReportJwtCookie(request, reportId);
    }
}
