/*
 * Issues page tickets of the form "issueMillis.signature", where the signature is an HMAC-SHA256
 * of the timestamp string encoded as unpadded URL-safe Base64, and supplies the two ticket cookie
 * names. The in-process secret is drawn at random when the class loads, so each restart yields a
 * different secret.
 */
package org.jeecg.modules.chat2bi.common;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 页面票据：页面打开时签发的 HMAC 签名时间戳，写入 Cookie。
 * 本页票据用进程内随机密钥；宿主票据用宿主配置的签名密钥（系统属性 jeecg.signatureSecret），未配置则不签发。
 */
public final class Chat2biTicketUtils {

    private static final String SECRET;

    static {
        // 32 random bytes encode to 43 unpadded Base64 characters.
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        SECRET = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Chat2biTicketUtils() {
    }

    public static String getSignatureSecret() {
        return SECRET;
    }

    /**
     * Returns null when the system property is unset or blank, otherwise the trimmed value.
     */
    public static String hostSignatureSecret() {
        String s = System.getProperty("jeecg.signatureSecret");
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    public static String ticketCookieName() {
        return "chat2bi_ticket";
    }

    public static String sysTicketCookieName() {
        return "chat2bi_sys_ticket";
    }

    /** 票据：签发时间.签名 */
    public static String issuePageTicket(String secret) {
        String ts = String.valueOf(System.currentTimeMillis());
        return ts + "." + sign(ts, secret);
    }

    private static String sign(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Failures of Mac lookup or key init are rethrown unchecked, so callers need no
            // checked exception handling.
            throw new IllegalStateException("票据签名失败", e);
        }
    }
}
