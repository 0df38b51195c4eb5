package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 分享JWT工具
 * </p>
 *
 */
@Slf4j
public class ShareJwtUtil {

    /**
     * JWT默认过期时长（小时）
     */
    private static final int DEFAULT_EXPIRE_HOURS = 2;

    /**
     * Cookie 前缀（每个 reportId 一个独立 Cookie，多分享隔离）：JM_ST_{reportId}
     */
    private static final String COOKIE_PREFIX = "JM_ST_";

    /**
     * 最多保留多少个分享 Cookie
     */
    private static final int MAX_SHARE_COOKIES = 10;

    /**
     * JWT header（JSON编码后的 Base64，简化实现，使用固定 header）
     */
    private static final String HEADER_JSON = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    /**
     * The URL-safe alphabet without padding never produces '.', so a well-formed token always
     * splits into exactly three parts.
     */
    private static final String ENCODED_HEADER = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(HEADER_JSON.getBytes(StandardCharsets.UTF_8));

    /**
     * 生成分享签名
     *
     * @param shareId 分享ID
     * @param shareToken 分享token
     * @param previewLock 预览锁定标记
     * @return 签名字符串
     */
    public static String buildShareSignature(String shareId, String shareToken, String previewLock) {
        // Fields are joined in a fixed order with "|". Changing the order or the separator changes
        // every signature produced.
        String data = OkConvertUtils.getString(shareId, "") + "|"
                + OkConvertUtils.getString(shareToken, "") + "|"
                + OkConvertUtils.getString(previewLock, "");
        return hmacSign(data, JmSecretKeyUtil.getJwtShareSecretKey());
    }

    /**
     * 生成分享JWT token
     *
     * @param shareToken 分享token
     * @param reportId 报表ID
     * @param expireHours 过期时长（小时）
     * @param secret JWT签名密钥
     * @return JWT token字符串
     */
    public static String createShareToken(String shareToken, String reportId, int expireHours, String secret) {
        try {
            long now = System.currentTimeMillis();
            // With 1000L last, the multiply widens to long only after expireHours*3600 has been
            // computed as an int. For 2 hours this gives 7,200,000 ms. A value of 0 or less yields
            // an already-expired token.
            long expireTime = now + (expireHours * 60 * 60 * 1000L);

            // 构建JWT payload
            JSONObject payload = new JSONObject();
            payload.put("shareToken", shareToken);
            payload.put("reportId", reportId);
            payload.put("iat", now);
            payload.put("exp", expireTime);

            // Base64编码payload（使用URL安全的Base64）
            String payloadJson = payload.toJSONString();
            String payloadBase64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));

            // HMAC-SHA256签名（数字签名）
            String dataToSign = ENCODED_HEADER + "." + payloadBase64;
            // The signature covers the exact header.payload text. Verification recomputes it over
            // the received text, not over re-serialized JSON, so field order in the payload does
            // not matter.
            String signature = hmacSign(dataToSign, secret);

            // 组装JWT token: header.payload.signature
            return dataToSign + "." + signature;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers get an exception rather than null.
            log.error("生成JWT token失败", e);
            throw new RuntimeException("生成JWT token失败", e);
        }
    }

    /**
     * 使用默认过期时长生成分享JWT token
     *
     * @param shareToken 分享token
     * @param reportId 报表ID
     * @param secret JWT签名密钥
     * @return JWT token字符串
     */
    public static String createShareTokenDefault(String shareToken, String reportId, String secret) {
        return createShareToken(shareToken, reportId, DEFAULT_EXPIRE_HOURS, secret);
    }

    /**
     * 生成钻取报表JWT token（独立的JWT token，包含mainShareToken引用）
     *
     * @param reportId 被钻取的报表ID
     * @param mainShareToken 主分享token
     * @param mainReportId 主报表ID
     * @param expireHours 过期时长（小时）
     * @param secret JWT签名密钥
     * @return JWT token字符串
     */
    public static String createDrillDownToken(String reportId, String mainShareToken, String mainReportId,
                                               int expireHours, String secret) {
        try {
            long now = System.currentTimeMillis();
            long expireTime = now + (expireHours * 60 * 60 * 1000L);

            // 构建JWT payload（区别于普通JWT，包含isDrillDown标记、mainShareToken和mainReportId）
            JSONObject payload = new JSONObject();
            payload.put("reportId", reportId);
            payload.put("isDrillDown", true);
            payload.put("mainShareToken", mainShareToken);
            payload.put("mainReportId", mainReportId);
            payload.put("iat", now);
            payload.put("exp", expireTime);

            // Base64编码payload
            String payloadJson = payload.toJSONString();
            String payloadBase64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));

            // HMAC-SHA256签名（数字签名）
            String dataToSign = ENCODED_HEADER + "." + payloadBase64;
            String signature = hmacSign(dataToSign, secret);

            // 组装JWT token: header.payload.signature
            return dataToSign + "." + signature;
        } catch (Exception e) {
            log.error("生成钻取报表JWT token失败", e);
            throw new RuntimeException("生成钻取报表JWT token失败", e);
        }
    }

    /**
     * 使用默认过期时长生成钻取报表JWT token
     *
     * @param reportId 被钻取的报表ID
     * @param mainShareToken 主分享token
     * @param mainReportId 主报表ID
     * @param secret JWT签名密钥
     * @return JWT token字符串
     */
    public static String createDrillDownTokenDefault(String reportId, String mainShareToken, String mainReportId, String secret) {
        return createDrillDownToken(reportId, mainShareToken, mainReportId, DEFAULT_EXPIRE_HOURS, secret);
    }

    /**
     * 验证 JWT token 并解析 payload + shareToken（一次验证完成后两者都得到）
     *
     * @param jwtToken JWT token字符串
     * @param secret   JWT签名密钥
     * @return SharePayload（含 shareToken / reportId），验证失败返回null
     */
    public static SharePayload parseVerifiedPayload(String jwtToken, String secret) {
        if (OkConvertUtils.isEmpty(jwtToken) || OkConvertUtils.isEmpty(secret)) {
            return null;
        }
        try {
            // 分离 header、payload、signature
            String[] parts = jwtToken.split("\\.");
            // String.split drops trailing empty strings, so "a.b." yields two parts and is
            // rejected here.
            if (parts.length != 3) {
                log.debug("JWT token格式错误，应为3部分");
                return null;
            }

            String headerBase64 = parts[0];
            String payloadBase64 = parts[1];
            String signature = parts[2];

            // 验证 header（简化实现，必须与预定义一致）
            if (!ENCODED_HEADER.equals(headerBase64)) {
                log.debug("JWT header不匹配");
                return null;
            }

            // 重新计算签名并验证
            String dataToSign = headerBase64 + "." + payloadBase64;
            String expectedSignature = hmacSign(dataToSign, secret);

            // Compares the two signatures in time that does not depend on where they first differ.
            // Both sides are the same URL-safe Base64 text, so comparing the strings' bytes is the
            // same as comparing the MAC bytes.
            if (!MessageDigest.isEqual(
                    signature.getBytes(StandardCharsets.UTF_8),
                    expectedSignature.getBytes(StandardCharsets.UTF_8))) {
                log.debug("JWT签名验证失败");
                return null;
            }

            // 解析 payload
            byte[] payloadBytes = Base64.getUrlDecoder().decode(payloadBase64);
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
            SharePayload payload = parsePayloadJson(payloadJson);
            if (payload == null) {
                log.debug("JWT payload解析失败");
                return null;
            }

            // 检查是否过期
            long now = System.currentTimeMillis();
            // exp is in epoch milliseconds and the test is strict, so a token is still accepted at
            // exactly exp.
            if (payload.getExp() < now) {
                log.debug("JWT token已过期");
                return null;
            }

            return payload;
        } catch (Exception e) {
            // Every failure collapses to null, so callers cannot tell a bad signature from an
            // expired or malformed token.
            log.debug("JWT token验证失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 仅解析 JWT payload（不验证签名/过期）
     */
    public static SharePayload parsePayload(String jwtToken) {
        // Neither the signature nor expiry is checked here, so the fields must not be trusted.
        // Within this class it only reads iat/exp to decide which cookies to drop.
        if (OkConvertUtils.isEmpty(jwtToken)) {
            return null;
        }
        try {
            String[] parts = jwtToken.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            if (!ENCODED_HEADER.equals(parts[0])) {
                return null;
            }
            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            return parsePayloadJson(new String(payloadBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.debug("JWT payload解析失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 生成 Cookie 名：JM_ST_{reportId}（每个 reportId 独立 Cookie，多分享隔离）
     */
    public static String cookieNameFor(String reportId) {
        return COOKIE_PREFIX + reportId;
    }

    /**
     * 设置分享 JWT 到 Cookie（Cookie 名 = JM_ST_{reportId}）
     * <p>HttpOnly=true，防 XSS 窃取；不加 SameSite
     *
     * @param response  HTTP 响应
     * @param jwtToken  JWT token 字符串
     * @param reportId  报表 ID，用作 Cookie 名后缀
     */
    public static void setShareCookie(HttpServletResponse response, String jwtToken, String reportId) {
        String cookieName = cookieNameFor(reportId);
        Cookie cookie = new Cookie(cookieName, jwtToken);
        cookie.setHttpOnly(true); // 防止JavaScript XSS获取
        cookie.setSecure(false);
        // Path "/" sends the cookie on every path. clearShareCookie must use the same path to
        // remove it.
        cookie.setPath("/");
        // 会话级（不设 MaxAge）：浏览器关闭时自动消失
        response.addCookie(cookie);
    }

    /**
     * 智能写入：写入前清理 JWT 已过期的失效 Cookie + 控制 Cookie 总量
     *
     * @param request   HTTP 请求（用于读取现有 Cookie）
     * @param response  HTTP 响应（用于写新 Cookie 与删除旧 Cookie）
     * @param jwtToken  新 JWT token
     * @param reportId  报表 ID
     */
    public static void saveShareCookie(HttpServletRequest request,
                                        HttpServletResponse response,
                                        String jwtToken,
                                        String reportId) {
        // A null request skips cleanup and only writes the new cookie.
        if (request != null) {
            cleanupStaleCookies(request, response, reportId);
        }
        setShareCookie(response, jwtToken, reportId);
    }

    /**
     * 清理请求中的 {@code JM_ST_*} Cookie：JWT 无法解析或已过期的清除，其余按 {@code iat} 倒序超量裁剪
     * <p>同名 reportId 的重复写入由浏览器同名覆盖处理
     *
     * @param request         HTTP 请求
     * @param response        HTTP 响应（用于清除 Cookie）
     * @param currentReportId 当前报表 ID（该 Cookie 不参与清理）
     */
    private static void cleanupStaleCookies(HttpServletRequest request,
                                             HttpServletResponse response,
                                             String currentReportId) {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies.
        if (cookies == null || cookies.length == 0) {
            return;
        }
        List<String> expiredNames = new ArrayList<>();
        List<Map.Entry<String, Long>> validList = new ArrayList<>();
        for (Cookie cookie : cookies) {
            String name = cookie.getName();
            if (!name.startsWith(COOKIE_PREFIX)) {
                continue;
            }
            // This report's cookie is skipped because setShareCookie overwrites it right after
            // cleanup.
            if (name.equals(cookieNameFor(currentReportId))) {
                // 当前正在被覆盖的槽，不参与清理
                continue;
            }
            SharePayload payload = parsePayload(cookie.getValue());
            if (payload == null || payload.getExp() < System.currentTimeMillis()) {
                expiredNames.add(name);
            } else {
                validList.add(new AbstractMap.SimpleEntry<>(name, payload.getIat()));
            }
        }
        // 1) 清理 JWT 已过期的 Cookie
        for (String name : expiredNames) {
            // clearShareCookie expects a reportId, so the prefix is stripped: "JM_ST_42" becomes
            // "42".
            clearShareCookie(response, name.substring(COOKIE_PREFIX.length()));
        }
        // 2) 限制 Cookie 总量：按 iat 倒序保留最新 (MAX_SHARE_COOKIES - 1) 个，其余清掉
        validList.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        // Keeping 9 others plus the new cookie gives at most 10. For example, with 12 valid
        // others, indices 9 to 11 (the three oldest by iat) are cleared.
        int keep = MAX_SHARE_COOKIES - 1; // 为当前即将写入的新 Cookie 预留一个槽
        for (int i = keep; i < validList.size(); i++) {
            clearShareCookie(response, validList.get(i).getKey().substring(COOKIE_PREFIX.length()));
        }
        if (!expiredNames.isEmpty() || validList.size() > keep) {
            log.debug("清理历史分享Cookie: 废Cookie {} 个, 超量清除 {} 个",
                    expiredNames.size(), Math.max(0, validList.size() - keep));
        }
    }

    /**
     * 从请求中读取 Cookie（按 reportId 定位），不做服务端验证
     *
     * @param request  HTTP 请求
     * @param reportId 报表 ID
     * @return Cookie 值，null 表示无 Cookie
     */
    public static String findShareToken(HttpServletRequest request, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        return readCookieValue(request, reportId);
    }

    /**
     * 从请求中读取 Cookie（原始值读取）
     *
     * @param request  HTTP 请求
     * @param reportId 报表 ID
     * @return Cookie 值，null 表示无 Cookie
     */
    public static String readCookieValue(HttpServletRequest request, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        String cookieName = cookieNameFor(reportId);
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies, which falls through to null.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 清除指定 reportId 的标准分享 Cookie
     *
     * @param response HTTP 响应
     * @param reportId 报表 ID，用于定位 Cookie 名
     */
    public static void clearShareCookie(HttpServletResponse response, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return;
        }
        String cookieName = cookieNameFor(reportId);
        // Deletion only works if the name and path match the ones setShareCookie used ("/").
        // Otherwise the browser keeps the original cookie.
        Cookie cookie = new Cookie(cookieName, "");
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        cookie.setMaxAge(0); // 立即过期
        response.addCookie(cookie);
    }


    /**
     * HMAC-SHA256签名（数字签名）
     *
     * @param data 待签名数据
     * @param secret 签名密钥
     * @return Base64编码的签名
     */
    private static String hmacSign(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] signatureBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The signature uses the same URL-safe, unpadded encoding as the header and payload,
            // so the token contains only '.' as a separator.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);
        } catch (Exception e) {
            log.error("生成HMAC-SHA256签名失败", e);
            throw new RuntimeException("生成签名失败", e);
        }
    }

    /**
     * 解析payload JSON
     *
     * @param payloadJson payload JSON字符串
     * @return SharePayload对象，解析失败返回null
     */
    private static SharePayload parsePayloadJson(String payloadJson) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(payloadJson);
            // Guards against a null parse result before any field is read.
            if (jsonObject == null) {
                return null;
            }
            SharePayload payload = new SharePayload();
            payload.setReportId(jsonObject.getString("reportId"));
            // getLongValue yields 0 for a missing field, and 0 then fails the iat/exp <= 0 checks
            // below.
            payload.setIat(jsonObject.getLongValue("iat"));
            payload.setExp(jsonObject.getLongValue("exp"));

            // 判断是否为钻取报表 token（必须显式为 true，避免 null/false 字段值误判）
            Boolean isDrillDown = jsonObject.getBoolean("isDrillDown");
            // Only an explicit true selects the drill-down shape. A missing or false field is read
            // as a normal share token.
            if (Boolean.TRUE.equals(isDrillDown)) {
                // 钻取报表token
                payload.setIsDrillDown(true);
                payload.setMainShareToken(jsonObject.getString("mainShareToken"));
                payload.setMainReportId(jsonObject.getString("mainReportId"));
                // 验证钻取报表必要字段
                if (OkConvertUtils.isEmpty(payload.getReportId())
                        || OkConvertUtils.isEmpty(payload.getMainShareToken())
                        || OkConvertUtils.isEmpty(payload.getMainReportId())
                        || payload.getIat() <= 0
                        || payload.getExp() <= 0) {
                    return null;
                }
            } else {
                // 普通分享token
                payload.setIsDrillDown(false);
                // shareToken is not required for a normal token, so a payload without it still
                // parses, with a null shareToken.
                payload.setShareToken(jsonObject.getString("shareToken"));
                // 验证分享token必要字段
                if (OkConvertUtils.isEmpty(payload.getReportId())
                        || payload.getIat() <= 0
                        || payload.getExp() <= 0) {
                    return null;
                }
            }
            return payload;
        } catch (Exception e) {
            log.debug("解析JWT payload失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 分享 JWT 载荷（含普通分享与钻取报表共用字段 + isDrillDown 判别位）
     */
    @Getter
    @Setter
    public static class SharePayload {
        private String shareToken;     // 普通分享：分享 token
        private String reportId;       // 报表 ID
        /**
         * Boolean rather than boolean, so Lombok generates getIsDrillDown/setIsDrillDown.
         * parsePayloadJson always sets it to true or false.
         */
        private Boolean isDrillDown;   // 是否钻取报表 token（决定后续字段含义）
        private String mainShareToken; // 钻取：主分享 token
        private String mainReportId;   // 钻取：主报表 ID
        private long iat;              // 签发时间
        private long exp;              // 过期时间
    }
}
