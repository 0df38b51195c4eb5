/*
 * Issues and verifies HS256-signed tokens in JWT form for shared report access, and keeps them in
 * cookies named per report. The create methods build a JSON payload for either a plain share code
 * or a drill-down report that points back to its main report. They Base64url-encode the payload
 * after a fixed header and sign both with signHmacSha256, using the key from JmSecretKeyUtil.
 * parseToken reverses these steps, checking the header, the signature, the required fields through
 * parsePayload, and expiry. Every token accessor goes through parseToken, so each returns null for
 * a token that fails any of these checks. storeShareToken removes unreadable share cookies and
 * trims the others before writing the new one.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报表分享Token工具类
 * 使用JWT (JSON Web Token) 格式签发分享Token
 *
 */
public class ShareTokenUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShareTokenUtil.class);

    /**
     * Used by the create overloads that take no expiry argument.
     */
    private static final int DEFAULT_EXPIRE_HOURS = 2;

    /**
     * The report ID is appended to this prefix to form the cookie name, and pruning strips it off
     * again to recover the report ID.
     */
    private static final String COOKIE_PREFIX = "JM_ST_";
    /**
     * The new cookie counts toward this limit, so pruning keeps at most one less of the other
     * valid share cookies.
     */
    private static final int COOKIE_LIMIT = 10;

    /**
     * parseToken compares the header segment as exact text, so only tokens carrying this exact
     * encoded header are accepted.
     */
    private static final String JWT_HEADER_JSON = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    /**
     * Encoded once when the class loads and reused both for signing and for comparison.
     */
    private static final String JWT_HEADER = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JWT_HEADER_JSON.getBytes(StandardCharsets.UTF_8));

    /**
     * JWT Payload 内部类
     */
    public static class SharePayload {
        /**
         * Set only for plain tokens; drill-down tokens carry mainShareToken instead.
         */
        private String shareToken;
        private String reportId;
        /**
         * parsePayload always sets this to true or false, so null appears only on instances built
         * elsewhere.
         */
        private Boolean isDrillDown;
        private String mainShareToken;
        private String mainReportId;
        /**
         * Issue time in epoch milliseconds; cookie pruning uses it to rank tokens from newest to
         * oldest.
         */
        private long iat;
        /**
         * Expiry in epoch milliseconds, compared against System.currentTimeMillis in parseToken.
         */
        private long exp;

        public String getShareToken() {
            return shareToken;
        }

        public void setShareToken(String shareToken) {
            this.shareToken = shareToken;
        }

        public String getReportId() {
            return reportId;
        }

        public void setReportId(String reportId) {
            this.reportId = reportId;
        }

        public Boolean getIsDrillDown() {
            return isDrillDown;
        }

        public void setIsDrillDown(Boolean isDrillDown) {
            this.isDrillDown = isDrillDown;
        }

        public String getMainShareToken() {
            return mainShareToken;
        }

        public void setMainShareToken(String mainShareToken) {
            this.mainShareToken = mainShareToken;
        }

        public String getMainReportId() {
            return mainReportId;
        }

        public void setMainReportId(String mainReportId) {
            this.mainReportId = mainReportId;
        }

        public long getIat() {
            return iat;
        }

        public void setIat(long iat) {
            this.iat = iat;
        }

        public long getExp() {
            return exp;
        }

        public void setExp(long exp) {
            this.exp = exp;
        }
    }

    // ========== 分享Token相关 ==========

    /**
     * 创建JWT token，包含shareToken、reportId、发行时间、过期时间
     *
     * @param shareToken 原始分享码
     * @param reportId 报表ID
     * @param expireHours 有效时长（小时）
     * @return JWT格式的token字符串
     */
    public static String createShareToken(String shareToken, String reportId, int expireHours) {
        try {
            long now = System.currentTimeMillis();
            // The hours are converted to milliseconds: 2 hours adds 7,200,000 ms. Zero hours sets
            // exp to the issue time, so the token fails the expiry check on any later parse.
            long expireTime = now + (expireHours * 60 * 60 * 1000L);

            JSONObject payload = new JSONObject();
            payload.put("shareToken", shareToken);
            payload.put("reportId", reportId);
            payload.put("iat", now);
            payload.put("exp", expireTime);

            // The signature covers this exact serialised text, so verification never depends on
            // how the JSON fields are ordered.
            String payloadJson = payload.toJSONString();

            String payloadBase64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));

            String dataToSign = JWT_HEADER + "." + payloadBase64;
            // parseToken uses the same key, so changing the key invalidates every token already
            // issued.
            String signature = signHmacSha256(dataToSign, JmSecretKeyUtil.getJwtShareSecretKey());

            // The result has three dot-separated parts: header, payload and signature.
            return dataToSign + "." + signature;
        } catch (Exception e) {
            LOGGER.error("生成JWT token失败", e);
            throw new RuntimeException("生成JWT token失败", e);
        }
    }

    /**
     * 创建JWT token（使用默认过期时间2小时）
     */
    public static String createShareToken(String shareToken, String reportId) {
        return createShareToken(shareToken, reportId, DEFAULT_EXPIRE_HOURS);
    }

    /**
     * 创建钻取报表JWT token
     * 包含钻取报表ID、主报表分享码、主报表ID等信息
     *
     * @param reportId              钻取报表ID
     * @param mainShareToken        主报表原始shareToken
     * @param mainReportId          主报表ID
     * @param expireHours           有效时长（小时）
     * @return JWT token
     */
    public static String createDrillDownToken(String reportId, String mainShareToken, String mainReportId, int expireHours) {
        // A drill-down payload has no shareToken field; parsePayload accepts it only if reportId,
        // mainShareToken and mainReportId are all non-empty and iat and exp are positive.
        try {
            long now = System.currentTimeMillis();
            long expireTime = now + (expireHours * 60 * 60 * 1000L);

            JSONObject payload = new JSONObject();
            payload.put("reportId", reportId);
            payload.put("isDrillDown", true);
            payload.put("mainShareToken", mainShareToken);
            payload.put("mainReportId", mainReportId);
            payload.put("iat", now);
            payload.put("exp", expireTime);

            String payloadJson = payload.toJSONString();

            String payloadBase64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));

            String dataToSign = JWT_HEADER + "." + payloadBase64;
            String signature = signHmacSha256(dataToSign, JmSecretKeyUtil.getJwtShareSecretKey());

            return dataToSign + "." + signature;
        } catch (Exception e) {
            LOGGER.error("生成钻取报表JWT token失败", e);
            throw new RuntimeException("生成钻取报表JWT token失败", e);
        }
    }

    /**
     * 创建钻取报表JWT token（使用默认过期时间2小时）
     */
    public static String createDrillDownToken(String reportId, String mainShareToken, String mainReportId) {
        return createDrillDownToken(reportId, mainShareToken, mainReportId, DEFAULT_EXPIRE_HOURS);
    }

    /**
     * 解析并验证JWT token
     *
     * @param jwtToken JWT格式的token字符串
     * @return SharePayload 对象，验证失败返回 null
     */
    public static SharePayload parseToken(String jwtToken) {
        // A null or empty token is rejected before any parsing.
        if (OkConvertUtils.isEmpty(jwtToken)) {
            return null;
        }

        try {
            // The Base64url alphabet has no dot, so a well-formed token has exactly three parts; a
            // trailing dot such as "a.b." splits into two parts and is rejected.
            String[] parts = jwtToken.split("\\.");
            if (parts.length != 3) {
                LOGGER.debug("JWT token格式错误，应为3部分");
                return null;
            }

            String headerBase64 = parts[0];
            String payloadBase64 = parts[1];
            String signature = parts[2];

            if (!JWT_HEADER.equals(headerBase64)) {
                LOGGER.debug("JWT header不匹配");
                return null;
            }

            // The signature is recomputed over the header and payload exactly as received.
            String dataToSign = headerBase64 + "." + payloadBase64;
            String expectedSignature = signHmacSha256(dataToSign, JmSecretKeyUtil.getJwtShareSecretKey());

            // The payload is decoded only after its signature matches, so content that was not
            // signed is never parsed.
            if (!signature.equals(expectedSignature)) {
                LOGGER.debug("JWT签名验证失败");
                return null;
            }

            // Invalid Base64url throws an IllegalArgumentException, which the catch below turns
            // into null.
            byte[] payloadBytes = Base64.getUrlDecoder().decode(payloadBase64);
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);

            SharePayload payload = parsePayload(payloadJson);
            if (payload == null) {
                LOGGER.debug("JWT payload解析失败");
                return null;
            }

            long now = System.currentTimeMillis();
            // A token whose exp equals the current millisecond still passes; only a strictly
            // earlier exp counts as expired.
            if (payload.getExp() < now) {
                LOGGER.debug("JWT token已过期");
                return null;
            }

            return payload;
        } catch (Exception e) {
            // Any failure during verification gives null and is logged only at debug level.
            LOGGER.debug("JWT token验证失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从token中获取reportId
     */
    public static String getReportIdFromToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        return payload != null ? payload.getReportId() : null;
    }

    /**
     * 从 token 中解析出最终的 shareToken
     * 普通 token 返回 shareToken 字段，钻取 token 返回 mainShareToken
     *
     * @param jwtToken JWT token
     * @return 解析出的 shareToken，失败返回 null
     */
    public static String resolveShareToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        if (payload != null) {
            // A drill-down token resolves to its main report's share code, so access is checked
            // against the report that was actually shared.
            if (Boolean.TRUE.equals(payload.getIsDrillDown())) {
                return payload.getMainShareToken();
            }
            return payload.getShareToken();
        }
        return null;
    }

    /**
     * 判断token是否为钻取报表token
     */
    public static boolean isDrillDownToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        return payload != null && Boolean.TRUE.equals(payload.getIsDrillDown());
    }

    /**
     * 从钻取 token 中获取主报表ID
     */
    public static String getMainReportIdFromToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        // These accessors return null both for invalid tokens and for valid plain tokens.
        return payload != null && Boolean.TRUE.equals(payload.getIsDrillDown()) ? payload.getMainReportId() : null;
    }

    /**
     * 从钻取 token 中获取主报表 shareToken
     */
    public static String getMainShareTokenFromToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        return payload != null && Boolean.TRUE.equals(payload.getIsDrillDown()) ? payload.getMainShareToken() : null;
    }

    // ========== Cookie相关 ==========

    /**
     * 根据报表ID构造Cookie名称
     */
    public static String cookieNameFor(String reportId) {
        // For example, report ID "123" becomes the cookie name "JM_ST_123".
        return COOKIE_PREFIX + reportId;
    }

    /**
     * 将JWT token写入Cookie
     */
    public static void addShareCookie(HttpServletResponse response, String jwtToken, String reportId) {
        String cookieName = cookieNameFor(reportId);
        Cookie cookie = new Cookie(cookieName, jwtToken);
        // HttpOnly keeps page scripts from reading the token. No max age is set, so the cookie
        // follows the servlet default lifetime, and the path "/" sends it with every request.
        cookie.setHttpOnly(true);
        cookie.setSecure(false);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * 存入分享 token：先清理历史 Cookie（最多保留10个），再写入新 Cookie
     * @param request   HttpServletRequest（用于读取历史 Cookie）
     * @param response  HttpServletResponse
     * @param jwtToken  新的 JWT token
     * @param reportId  报表ID
     */
    public static void storeShareToken(HttpServletRequest request, HttpServletResponse response, String jwtToken, String reportId) {
        // Without a request the old cookies cannot be read, so pruning is skipped but the new
        // cookie is still written.
        if (request != null) {
            pruneOldCookies(request, response, reportId);
        }
        addShareCookie(response, jwtToken, reportId);
    }

    /**
     * 清理历史 Cookie：
     * 1. 删除所有 JWT 已过期的 Cookie
     * 2. 若仍超过 COOKIE_LIMIT 个，删除最旧的多余 Cookie
     */
    private static void pruneOldCookies(HttpServletRequest request, HttpServletResponse response, String currentReportId) {
        Cookie[] cookies = request.getCookies();
        // getCookies can return null when the request carries no cookies.
        if (cookies == null || cookies.length == 0) {
            return;
        }

        List<String> expiredNames = new ArrayList<>();
        List<Map.Entry<String, Long>> validList = new ArrayList<>();

        for (Cookie cookie : cookies) {
            String name = cookie.getName();
            // Cookies without the prefix are left alone, and the current report's cookie is
            // skipped because the new token overwrites it.
            if (!name.startsWith(COOKIE_PREFIX) || name.equals(cookieNameFor(currentReportId))) {
                continue;
            }
            SharePayload payload = parseToken(cookie.getValue());
            // A null result covers expired, tampered and malformed tokens alike, and all of them
            // are deleted.
            if (payload == null) {
                expiredNames.add(name);
            } else {
                validList.add(new AbstractMap.SimpleEntry<>(name, payload.getIat()));
            }
        }

        for (String name : expiredNames) {
            // The prefix is stripped because clearShareCookie adds it back.
            clearShareCookie(response, name.substring(COOKIE_PREFIX.length()));
        }

        // Sorts the list newest first by issue time.
        validList.sort((Comparator<Map.Entry<String, Long>>) (a, b) -> Long.compare(b.getValue(), a.getValue()));
        // The newest 9 are kept and the rest are deleted: with 12 valid others, indices 9 to 11
        // are cleared, 3 cookies in all.
        int keep = COOKIE_LIMIT - 1;
        for (int i = keep; i < validList.size(); i++) {
            clearShareCookie(response, validList.get(i).getKey().substring(COOKIE_PREFIX.length()));
        }
        if (!expiredNames.isEmpty() || validList.size() > keep) {
            LOGGER.debug("清理历史分享Cookie: 废Cookie {} 个, 超量清除 {} 个",
                    expiredNames.size(), Math.max(0, validList.size() - keep));
        }
    }

    /**
     * 根据 reportId 从 Cookie 中获取 JWT token
     */
    public static String getShareTokenFromCookie(HttpServletRequest request, String reportId) {
        // An empty report ID would produce the bare prefix as a cookie name, so it is rejected
        // before the lookup.
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        return readShareCookie(request, reportId);
    }

    /**
     * 读取指定报表ID对应的Cookie
     */
    public static String readShareCookie(HttpServletRequest request, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        String cookieName = cookieNameFor(reportId);
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // If several cookies share the name, the first one in the request wins.
                if (cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 清除指定报表ID对应的Cookie
     */
    public static void clearShareCookie(HttpServletResponse response, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return;
        }
        String cookieName = cookieNameFor(reportId);
        // An empty value with max age 0 tells the browser to delete the cookie; the path must
        // match the "/" used when it was set, or the browser keeps the original.
        Cookie cookie = new Cookie(cookieName, "");
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    // ========== private 工具方法 ==========

    /**
     * 使用HMAC-SHA256算法生成签名
     */
    private static String signHmacSha256(String data, String secret) {
        try {
            // A null secret fails when its bytes are read, and that failure is rethrown as a
            // RuntimeException.
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"
            );
            mac.init(secretKeySpec);

            byte[] signatureBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // Unpadded Base64url matches the other two segments, so the token has no "="
            // characters and parseToken compares signatures in the same form.
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(signatureBytes);
        } catch (Exception e) {
            LOGGER.error("生成HMAC-SHA256签名失败", e);
            throw new RuntimeException("生成签名失败", e);
        }
    }

    /**
     * 手动解析JSON payload为SharePayload对象
     *
     * @param payloadJson JSON 字符串
     * @return SharePayload 对象，解析失败返回 null
     */
    private static SharePayload parsePayload(String payloadJson) {
        try {
            // fastjson returns null for empty text, and that case is rejected below.
            JSONObject jsonObject = JSONObject.parseObject(payloadJson);
            if (jsonObject == null) {
                return null;
            }

            SharePayload payload = new SharePayload();
            payload.setReportId(jsonObject.getString("reportId"));
            // getLongValue yields 0 for a missing field, so a payload without iat or exp fails the
            // checks that require them to be positive.
            payload.setIat(jsonObject.getLongValue("iat"));
            payload.setExp(jsonObject.getLongValue("exp"));

            Boolean isDrillDown = jsonObject.getBoolean("isDrillDown");
            // A missing or false isDrillDown is treated as a plain share token.
            if (Boolean.TRUE.equals(isDrillDown)) {
                payload.setIsDrillDown(true);
                payload.setMainShareToken(jsonObject.getString("mainShareToken"));
                payload.setMainReportId(jsonObject.getString("mainReportId"));

                if (!OkConvertUtils.isEmpty(payload.getReportId())
                        && !OkConvertUtils.isEmpty(payload.getMainShareToken())
                        && !OkConvertUtils.isEmpty(payload.getMainReportId())
                        && payload.getIat() > 0
                        && payload.getExp() > 0) {
                    return payload;
                }
                return null;
            } else {
                payload.setIsDrillDown(false);
                // A plain token needs both shareToken and reportId; a payload that has neither set
                // fails this check.
                payload.setShareToken(jsonObject.getString("shareToken"));

                if (!OkConvertUtils.isEmpty(payload.getShareToken())
                        && !OkConvertUtils.isEmpty(payload.getReportId())
                        && payload.getIat() > 0
                        && payload.getExp() > 0) {
                    return payload;
                }
                return null;
            }
        } catch (Exception e) {
            LOGGER.debug("解析JWT payload失败: {}", e.getMessage());
            return null;
        }
    }
}
