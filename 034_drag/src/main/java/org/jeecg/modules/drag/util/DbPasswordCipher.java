/*
 * Encrypts and decrypts stored data-source passwords, tagging the ciphertext with a prefix from
 * JmSecretKeyUtil so that values already encrypted are recognised. encrypt always writes the newer
 * prefix followed by AES ciphertext under the key chosen by resolveSecretKey. decrypt handles
 * three cases: the newer AES prefix, the older prefix (handed to DesCipherUtil.decryptLegacy), and
 * unprefixed text (returned unchanged). On failure, both public methods log the error and return
 * their input instead of throwing.
 */
package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JmSecretKeyUtil;

/**
 * 大屏数据源密码的加解密工具。
 */
@Slf4j
public final class DbPasswordCipher {

    private DbPasswordCipher() {
    }

    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) {
            return plain;
        }
        // Input that already carries either prefix is returned untouched, so calling encrypt twice
        // never encrypts twice.
        if (plain.startsWith(JmSecretKeyUtil.getPasswordPreNew())
                || plain.startsWith(JmSecretKeyUtil.getPasswordPre())) {
            return plain;
        }
        try {
            String key = resolveSecretKey();
            return JmSecretKeyUtil.getPasswordPreNew() + aesEncrypt(plain, key);
        } catch (Exception e) {
            log.error("大屏数据源密码加密失败: {}", e.getMessage());
            return plain;
        }
    }

    public static String decrypt(String dbPassword) {
        if (dbPassword == null || dbPassword.isEmpty()) {
            return dbPassword;
        }
        try {
            if (dbPassword.startsWith(JmSecretKeyUtil.getPasswordPreNew())) {
                // Strips the prefix; what remains is the Base64 AES ciphertext.
                String cipher = dbPassword.substring(JmSecretKeyUtil.getPasswordPreNew().length());
                String effectiveKey = resolveSecretKey();
                // If the configured key fails, this retries with the built-in JmSecretKeyUtil key,
                // so values written before a custom key was set still decrypt. When the two keys
                // are equal, the first error is rethrown to the outer handler.
                try {
                    return aesDecrypt(cipher, effectiveKey);
                } catch (Exception e) {
                    if (!effectiveKey.equals(JmSecretKeyUtil.getDbSecretKey())) {
                        return aesDecrypt(cipher, JmSecretKeyUtil.getDbSecretKey());
                    }
                    throw e;
                }
            }
            if (dbPassword.startsWith(JmSecretKeyUtil.getPasswordPre())) {
                return DesCipherUtil.decryptLegacy(dbPassword.substring(JmSecretKeyUtil.getPasswordPre().length()));
            }
            // Values with no known prefix are treated as plain text.
            return dbPassword;
        } catch (Exception e) {
            log.error("大屏数据源密码解密失败(已按原文返回): {}", e.getMessage());
            return dbPassword;
        }
    }

    /**
     * Prefers a non-blank getDbSecretKey value from the JmReportBaseConfig bean, read by
     * reflection and trimmed. A null bean, a blank value, or any lookup or reflection error falls
     * back to JmSecretKeyUtil.getDbSecretKey().
     */
    private static String resolveSecretKey() {
        try {
            Object cfg = org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils.getBean(
                    org.jeecg.modules.jmreport.config.JmReportBaseConfig.class);
            if (cfg != null) {
                String custom = (String) cfg.getClass().getMethod("getDbSecretKey").invoke(cfg);
                if (custom != null && !custom.trim().isEmpty()) {
                    return custom.trim();
                }
            }
        } catch (NoSuchMethodException ignored) {
        } catch (Exception ignored) {
        }
        return JmSecretKeyUtil.getDbSecretKey();
    }

    /**
     * Builds a 128-bit AES key from a SHA1PRNG generator seeded with the key string. aesDecrypt
     * must set up the generator the same way so that a given key string maps to the same AES key.
     * The result is the Base64 form of the AES ciphertext of the UTF-8 bytes.
     */
    private static String aesEncrypt(String plain, String encryptKey) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(encryptKey.getBytes());
        kgen.init(128, random);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String aesDecrypt(String encryptStr, String decryptKey) throws Exception {
        // Null or empty ciphertext passes straight through without Base64 decoding.
        if (encryptStr == null || encryptStr.isEmpty()) {
            return encryptStr;
        }
        byte[] encryptBytes = Base64.getDecoder().decode(encryptStr);
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(decryptKey.getBytes());
        kgen.init(128, random);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        return new String(cipher.doFinal(encryptBytes), StandardCharsets.UTF_8);
    }
}
