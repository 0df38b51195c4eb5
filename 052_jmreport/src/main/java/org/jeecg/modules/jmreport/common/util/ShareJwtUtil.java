/*
 * Issues and checks HMAC-SHA256 signed tokens that bind a share token to a report ID, and carries
 * them between requests in per-report cookies. The two create methods build a JSON payload,
 * Base64URL-encode it behind a fixed header and sign "header.payload" with hmacSha256. parseToken
 * reverses this and returns null, rather than throwing, when the part count, header, signature,
 * required payload fields or expiry fail. The getter helpers all go through parseToken, so every
 * read re-verifies the token. The cookie helpers derive each cookie name from the report ID
 * through buildCookieName, so set, find and clear must receive the same report ID to address the
 * same cookie.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一站式share接口JWT token工具类
 * <p>
 * 用于生成和验证share接口的JWT token，将shareToken和reportId封装在一起
 * Token格式: header.payload.signature（标准JWT格式）
 * payload包含: {shareToken, reportId, iat, exp}
 * <p>
 * 设计原则：
 * - 简单工具，无依赖启动上下文
 * - 提供验证功能，防止token篡改
 * - Token中包含reportId，用于验证目录路径匹配
 * <p>
 * 安全特性：
 * - 使用HMAC-SHA256算法对token进行签名
 * - 验证签名防止token被篡改
 * - 验证过期时间限制token有效期
 * - Cookie设置HttpOnly防止XSS攻击
 * - Token中包含reportId，用于验证目录路径匹配，防止任意路径访问
 *
 */
public class ShareJwtUtil {

    /**
     * Creation failures are logged at error level and rethrown, while verification failures are
     * logged only at debug level and turn into null.
     */
    private static final Logger log = LoggerFactory.getLogger(ShareJwtUtil.class);
    
    /** 默认token有效期(小时) */
    private static final int DEFAULT_EXPIRE_HOURS = 2;
    
    /** JWT Header (固定) */
    private static final String JWT_HEADER_JSON = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    /**
     * Encoded once when the class loads. parseToken compares the incoming first part against this
     * exact string, so a header with different field order, spacing or algorithm is rejected
     * without being decoded.
     */
    private static final String ENCODED_JWT_HEADER = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JWT_HEADER_JSON.getBytes(StandardCharsets.UTF_8));

    /**
     * 生成带过期时间的JWT token
     * <p>
     * Token payload包含: {shareToken, reportId, iat, exp}
     * 使用HMAC-SHA256算法对token进行签名，防止篡改
     *
     * @param shareToken 原始shareToken
     * @param reportId 报表ID
     * @param expireHours 过期时间(小时)
     * @return 签名后的JWT token
     */
    public static String createShareToken(String shareToken, String reportId, int expireHours) {
        try {
            long now = System.currentTimeMillis();
            // The expiry is in epoch milliseconds. With the default 2 hours it is now + 2 * 60 *
            // 60 * 1000 = now + 7,200,000 ms. Zero hours gives exp = now, which parseToken rejects
            // as soon as the clock moves past it.
            long expireTime = now + (expireHours * 60 * 60 * 1000L);
            
            // 构建payload JSON
            JSONObject payload = new JSONObject();
            // parsePayload later requires both shareToken and reportId to be non-empty, so a token
            // created with a null or empty value here is signed but never verifies.
            payload.put("shareToken", shareToken);
            payload.put("reportId", reportId);
            // iat and exp are stored in milliseconds rather than the seconds that JWT claims
            // normally use, because parseToken compares exp directly with
            // System.currentTimeMillis().
            payload.put("iat", now);
            payload.put("exp", expireTime);
            
            String payloadJson = payload.toJSONString();
            // URL-safe Base64 without padding keeps '.', '+', '/' and '=' out of the part, so the
            // token can be split on dots and stored unchanged as a cookie value.
            String payloadBase64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
            
            // 组装token（不含signature）: header + "." + payload
            String dataToSign = ENCODED_JWT_HEADER + "." + payloadBase64;
            
            // 生成HMAC-SHA256签名
            String signature = hmacSha256(dataToSign, "YOUR_SHARE_JWT_SECRET");
            
            // 返回完整的JWT token
            return dataToSign + "." + signature;
        } catch (Exception e) {
            // Any failure, including a RuntimeException from hmacSha256, surfaces as an unchecked
            // exception, so callers never receive a partial token.
            log.error("生成JWT token失败", e);
            throw new RuntimeException("生成JWT token失败", e);
        }
    }
    
    /**
     * 生成带过期时间的JWT token（使用默认过期时间）
     *
     * @param shareToken 原始shareToken
     * @param reportId 报表ID
     * @return 签名后的JWT token
     */
    public static String createShareToken(String shareToken, String reportId) {
        // Uses DEFAULT_EXPIRE_HOURS, which gives a token valid for 2 hours from now.
        return createShareToken(shareToken, reportId, DEFAULT_EXPIRE_HOURS);
    }

    /**
     * 生成钻取报表的JWT token
     * <p>
     * Token payload包含: {reportId, isDrillDown: true, mainShareToken, mainReportId, iat, exp}
     * 使用HMAC-SHA256算法对token进行签名，防止篡改
     *
     * @param reportId 钻取报表ID
     * @param mainShareToken 主报表的shareToken
     * @param mainReportId 主报表ID
     * @param expireHours 过期时间(小时)
     * @return 签名后的JWT token
     */
    public static String createDrillDownToken(String reportId, String mainShareToken, String mainReportId, int expireHours) {
        try {
            long now = System.currentTimeMillis();
            long expireTime = now + (expireHours * 60 * 60 * 1000L);
            
            // 构建payload JSON
            JSONObject payload = new JSONObject();
            payload.put("reportId", reportId);
            // parsePayload branches on this flag. With it set to true, the payload has no
            // shareToken key and instead requires the main report's token and ID.
            payload.put("isDrillDown", true);
            // getShareTokenFromToken returns this value for drill-down tokens, so a drill-down
            // report is resolved with the main report's share token.
            payload.put("mainShareToken", mainShareToken);
            payload.put("mainReportId", mainReportId);
            payload.put("iat", now);
            payload.put("exp", expireTime);
            
            String payloadJson = payload.toJSONString();
            String payloadBase64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
            
            // 组装token（不含signature）: header + "." + payload
            String dataToSign = ENCODED_JWT_HEADER + "." + payloadBase64;
            
            // 生成HMAC-SHA256签名
            String signature = hmacSha256(dataToSign, "YOUR_SHARE_JWT_SECRET");
            
            // 返回完整的JWT token
            return dataToSign + "." + signature;
        } catch (Exception e) {
            log.error("生成钻取报表JWT token失败", e);
            throw new RuntimeException("生成钻取报表JWT token失败", e);
        }
    }
    
    /**
     * 生成钻取报表的JWT token（使用默认过期时间）
     *
     * @param reportId 钻取报表ID
     * @param mainShareToken 主报表的shareToken
     * @param mainReportId 主报表ID
     * @return 签名后的JWT token
     */
    public static String createDrillDownToken(String reportId, String mainShareToken, String mainReportId) {
        // Uses DEFAULT_EXPIRE_HOURS, which gives a drill-down token valid for 2 hours.
        return createDrillDownToken(reportId, mainShareToken, mainReportId, DEFAULT_EXPIRE_HOURS);
    }

    /**
     * 解析JWT token（带签名验证和过期时间验证）
     * <p>
     * 验证步骤：
     * 1. 解析token格式（必须是3部分：header.payload.signature）
     * 2. 验证签名（防止篡改）
     * 3. 验证过期时间（防止过期使用）
     * 4. 返回payload信息
     *
     * @param jwtToken JWT token
     * @return SharePayload对象（包含shareToken、reportId、drillDown、mainShareToken、mainReportId等），验证失败返回null
     */
    public static SharePayload parseToken(String jwtToken) {
        // Null or empty input is rejected before splitting, so a missing cookie value can be
        // passed straight in.
        if (OkConvertUtils.isEmpty(jwtToken)) {
            return null;
        }
        
        try {
            // 1. 分割token为3部分: header.payload.signature
            String[] parts = jwtToken.split("\\.");
            // String.split drops trailing empty strings. For example, "a.b." yields 2 parts and is
            // rejected here, just like input with 4 or more parts.
            if (parts.length != 3) {
                log.debug("JWT token格式错误，应为3部分");
                return null;
            }
            
            String headerBase64 = parts[0];
            String payloadBase64 = parts[1];
            String signature = parts[2];
            
            // 2. 验证header（确保是我们使用的算法）
            if (!ENCODED_JWT_HEADER.equals(headerBase64)) {
                log.debug("JWT header不匹配");
                return null;
            }
            
            // 3. 验证签名（防止篡改）
            String dataToSign = headerBase64 + "." + payloadBase64;
            // The signature is recomputed over the exact received header and payload text. Any
            // change to either part, even a different encoding of the same JSON, changes the
            // expected value.
            String expectedSignature = hmacSha256(dataToSign, "YOUR_SHARE_JWT_SECRET");
            // The signature is compared before the payload is decoded, so content that is not
            // correctly signed never reaches the JSON parser.
            if (!signature.equals(expectedSignature)) {
                log.debug("JWT签名验证失败");
                return null;
            }
            
            // 4. 解析payload
            byte[] payloadBytes = Base64.getUrlDecoder().decode(payloadBase64);
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
            // parsePayload also returns null when required fields are missing, so a correctly
            // signed token of either kind can still be rejected at this step.
            SharePayload payload = parsePayload(payloadJson);
            
            if (payload == null) {
                log.debug("JWT payload解析失败");
                return null;
            }
            
            // 5. 验证过期时间（防止过期使用）
            long now = System.currentTimeMillis();
            // A token is still accepted in the millisecond equal to exp. For example, with exp =
            // 1000, now = 1000 passes and now = 1001 fails.
            if (payload.getExp() < now) {
                log.debug("JWT token已过期");
                return null;
            }
            
            return payload;
        } catch (Exception e) {
            // This catch also covers invalid Base64 in the payload part and a failure inside
            // hmacSha256. All of them end as null, the same as the explicit checks.
            log.debug("JWT token验证失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从JWT token中提取reportId
     *
     * @param jwtToken JWT token
     * @return reportId，验证失败返回null
     */
    public static String getReportIdFromToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        // For a drill-down token this is the drill-down report's own ID, not mainReportId.
        return payload != null ? payload.getReportId() : null;
    }

    /**
     * 从JWT token中提取shareToken
     * <p>
     * 对于钻取报表token，返回主报表的shareToken
     *
     * @param jwtToken JWT token
     * @return shareToken，验证失败返回null
     */
    public static String getShareTokenFromToken(String jwtToken) {
        // Each accessor parses and verifies the token again, so reading several fields costs one
        // HMAC computation per call.
        SharePayload payload = parseToken(jwtToken);
        if (payload != null) {
            // 如果是钻取报表token，返回主报表的shareToken
            if (Boolean.TRUE.equals(payload.getIsDrillDown())) {
                return payload.getMainShareToken();
            }
            // For an ordinary token parsePayload sets drillDown to false, so this returns the
            // shareToken that it already required to be non-empty.
            return payload.getShareToken();
        }
        return null;
    }
    
    /**
     * 从JWT token中检查是否是钻取报表token
     *
     * @param jwtToken JWT token
     * @return true如果是钻取报表token，false否则
     */
    public static boolean isDrillDownToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        // Boolean.TRUE.equals treats a null flag as false instead of throwing on unboxing.
        return payload != null && Boolean.TRUE.equals(payload.getIsDrillDown());
    }
    
    /**
     * 从JWT token中提取主报表ID（仅钻取报表token有效）
     *
     * @param jwtToken JWT token
     * @return 主报表ID，如果不是钻取报表token则返回null
     */
    public static String getMainReportIdFromToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        // Returns null both for a valid ordinary token and for an invalid token, so null alone
        // does not tell the caller which case occurred.
        return payload != null && Boolean.TRUE.equals(payload.getIsDrillDown()) 
                ? payload.getMainReportId() : null;
    }
    
    /**
     * 从JWT token中提取主报表的shareToken（仅钻取报表token有效）
     *
     * @param jwtToken JWT token
     * @return 主报表的shareToken，如果不是钻取报表token则返回null
     */
    public static String getMainShareTokenFromToken(String jwtToken) {
        SharePayload payload = parseToken(jwtToken);
        return payload != null && Boolean.TRUE.equals(payload.getIsDrillDown()) 
                ? payload.getMainShareToken() : null;
    }

    /**
     * 构建Cookie名称
     * 
     * @param reportId 报表ID
     * @return Cookie名称，格式：JM_ST_{reportId}
     */
    public static String buildCookieName(String reportId) {
        // For example, reportId "42" gives "JM_ST_42". The report ID becomes part of the cookie
        // name, so it must contain only characters that the Cookie constructor accepts in a name,
        // or construction throws IllegalArgumentException.
        return "JM_ST_" + reportId;
    }

    /**
     * 设置JWT token到cookie
     * <p>
     * Cookie设置为HttpOnly，防止XSS攻击
     * Cookie名称包含reportId，实现token绑定
     *
     * @param response HttpServletResponse
     * @param jwtToken JWT token
     * @param reportId 报表ID
     */
    public static void setShareCookie(HttpServletResponse response, String jwtToken, String reportId) {
        String cookieName = buildCookieName(reportId);
        // No max age is set, so the cookie lasts for the browser session, while the token inside
        // carries its own exp.
        Cookie cookie = new Cookie(cookieName, jwtToken);
        
        // HttpOnly=true: 防止JavaScript访问，防止XSS攻击
        cookie.setHttpOnly(true);

        // Secure=false: 允许HTTP传输
        cookie.setSecure(false);
        
        // path="/": 站点范围
        cookie.setPath("/");
        
        response.addCookie(cookie);
    }
    
    /**
     * 从cookie中获取JWT token（根据reportId）
     * <p>
     * Cookie名称包含reportId，实现token绑定
     * 如果reportId为空，直接返回null
     *
     * @param request HttpServletRequest
     * @param reportId 报表ID（用于构建cookie名称）
     * @return JWT token
     */
    public static String getShareTokenFromCookie(HttpServletRequest request, String reportId) {
        // This is the same guard as in findCookieValue, which is public and can also be called
        // directly.
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        
        return findCookieValue(request, reportId);
    }
    
    /**
     * 从cookie中查找指定名称的cookie值
     * 
     * @param request HttpServletRequest
     * @param reportId 报表ID
     * @return Cookie值，未找到返回null
     */
    public static String findCookieValue(HttpServletRequest request, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        
        String cookieName = buildCookieName(reportId);
        // getCookies returns null when the request carries no cookies, which is why the null check
        // below is needed.
        Cookie[] cookies = request.getCookies();
        
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first match wins. If the browser sends two cookies with this name, for
                // example from different paths, only the first one in the request is used.
                if (cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        
        return null;
    }
    
    /**
     * 清除shareToken cookie
     * 
     * @param response HttpServletResponse
     * @param reportId 报表ID
     */
    public static void clearShareCookie(HttpServletResponse response, String reportId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            return;
        }
        
        String cookieName = buildCookieName(reportId);
        Cookie cookie = new Cookie(cookieName, "");
        
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        
        // A max age of 0 tells the browser to delete the cookie. The name and the "/" path match
        // setShareCookie so that the browser identifies it as the same cookie.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * 使用HMAC-SHA256算法生成签名
     *
     * @param data 待签名数据
     * @param secret 密钥
     * @return 签名后的Base64字符串
     */
    private static String hmacSha256(String data, String secret) {
        try {
            // A new Mac is obtained on every call because Mac instances are not thread-safe and
            // these static methods can run concurrently.
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), 
                    "HmacSHA256"
            );
            mac.init(secretKeySpec);
            
            byte[] signatureBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The 32-byte HMAC becomes a 43-character Base64URL string without padding, and
            // parseToken compares against this exact string form.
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
    private static SharePayload parsePayload(String payloadJson) {
        try {
            // A null result from parseObject and any parse exception both end as null for the
            // caller.
            JSONObject jsonObject = JSONObject.parseObject(payloadJson);
            if (jsonObject == null) {
                return null;
            }
            
            SharePayload payload = new SharePayload();
            payload.setReportId(jsonObject.getString("reportId"));
            // getLongValue yields 0 when the key is absent, and the iat and exp > 0 checks below
            // reject that value.
            payload.setIat(jsonObject.getLongValue("iat"));
            payload.setExp(jsonObject.getLongValue("exp"));
            
            // 检查是否是钻取报表token
            Boolean isDrillDown = jsonObject.getBoolean("isDrillDown");
            // Only an explicit true selects the drill-down rules. An absent, false or null flag
            // falls through to the ordinary-token rules.
            if (Boolean.TRUE.equals(isDrillDown)) {
                // 钻取报表token
                payload.setIsDrillDown(true);
                payload.setMainShareToken(jsonObject.getString("mainShareToken"));
                payload.setMainReportId(jsonObject.getString("mainReportId"));
                
                // 钻取报表token的reportId是钻取报表的ID，mainShareToken和mainReportId是必需的
                if (OkConvertUtils.isEmpty(payload.getReportId()) 
                        || OkConvertUtils.isEmpty(payload.getMainShareToken())
                        || OkConvertUtils.isEmpty(payload.getMainReportId())
                        || payload.getIat() <= 0 || payload.getExp() <= 0) {
                    // A drill-down payload needs no shareToken, and its shareToken field stays
                    // null.
                    return null;
                }
            } else {
                // 普通share接口token
                payload.setIsDrillDown(false);
                // In this branch mainShareToken and mainReportId stay null even if the JSON
                // contains them.
                payload.setShareToken(jsonObject.getString("shareToken"));
                
                if (OkConvertUtils.isEmpty(payload.getShareToken()) 
                        || OkConvertUtils.isEmpty(payload.getReportId())
                        || payload.getIat() <= 0 || payload.getExp() <= 0) {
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
     * SharePayload 内部类，用于存储解析后的payload信息
     */
    public static class SharePayload {
        /**
         * parsePayload fills these fields according to drillDown: shareToken for ordinary tokens,
         * or mainShareToken and mainReportId for drill-down tokens.
         */
        private String shareToken;
        private String reportId;
        /**
         * This is a boxed Boolean, so it is null on a fresh instance. Readers compare it with
         * Boolean.TRUE.equals.
         */
        private Boolean drillDown;
        private String mainShareToken;
        private String mainReportId;
        /**
         * These hold epoch milliseconds and are exposed as getIat and getExp, matching the payload
         * keys.
         */
        private long issuedAt;
        private long expireAt;
        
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
            return drillDown;
        }
        
        public void setIsDrillDown(Boolean isDrillDown) {
            this.drillDown = isDrillDown;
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
            return issuedAt;
        }
        
        public void setIat(long iat) {
            this.issuedAt = iat;
        }
        
        public long getExp() {
            return expireAt;
        }
        
        public void setExp(long exp) {
            this.expireAt = exp;
        }
    }
}
