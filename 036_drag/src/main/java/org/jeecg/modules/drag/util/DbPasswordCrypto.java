/*
 * Encrypts and decrypts data-source passwords that are stored as prefixed strings. encrypt writes
 * the JmSecretKeyUtil.getPasswordPreNew() prefix followed by Base64 AES output. decrypt picks a
 * path by prefix: AES for the new prefix, DesCipherUtil.decryptLegacy for the old prefix, and no
 * change when there is no prefix. Both AES paths get their key string from resolveSecretKey, which
 * prefers a non-blank key from the JmReportBaseConfig bean over JmSecretKeyUtil.getDbSecretKey().
 * Failures inside the try blocks are logged and the input is returned as it was.
 */
package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.JmSecretKeyUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;

/**
 * 大屏（drag）数据源密码加解密工具
 * <p>
 * 兼容两种密文：<br/>
 * 1. 新格式：新前缀（{@link JmSecretKeyUtil#getPasswordPreNew()}）+ base64(AES)<br/>
 * 2. 旧格式：旧前缀（{@link JmSecretKeyUtil#getPasswordPre()}）+ 内容，内容交由 {@link DesCipherUtil} 处理
 * </p>
 */
@Slf4j
public final class DbPasswordCrypto {

    private DbPasswordCrypto() {
        // 工具类禁止实例化
    }

    /**
     * 加密数据库密码（新格式：新前缀 + base64(AES)）
     *
     * @param plainPassword 明文密码
     * @return 加密后的密文；空/null 原样返回；加密异常返回原文
     */
    public static String encrypt(String plainPassword) {
        if (plainPassword == null || plainPassword.isEmpty()) {
            return plainPassword;
        }
        // 已有任意一版加密前缀，视为已加密，原样返回
        if (plainPassword.startsWith(JmSecretKeyUtil.getPasswordPreNew())
                || plainPassword.startsWith(JmSecretKeyUtil.getPasswordPre())) {
            return plainPassword;
        }
        try {
            // Only the prefix sits outside the Base64 text, so decrypt can strip exactly
            // getPasswordPreNew().length() characters before decoding.
            return JmSecretKeyUtil.getPasswordPreNew() + aesEncrypt(plainPassword, resolveSecretKey());
        } catch (Exception e) {
            log.error("大屏数据源密码加密失败: {}", e.getMessage());
            return plainPassword;
        }
    }

    /**
     * 解密数据库密码
     *
     * @param dbPassword 库中存储的密码（新格式 / 旧格式 / 明文）
     * @return 解密后的明文：新格式 AES 还原；旧格式交由 DesCipherUtil 处理；无前缀或解密异常原样返回
     */
    public static String decrypt(String dbPassword) {
        if (dbPassword == null || dbPassword.isEmpty()) {
            return dbPassword;
        }
        try {
            if (dbPassword.startsWith(JmSecretKeyUtil.getPasswordPreNew())) {
                String cipher = dbPassword.substring(JmSecretKeyUtil.getPasswordPreNew().length());
                String effectiveKey = resolveSecretKey();
                try {
                    return aesDecrypt(cipher, effectiveKey);
                } catch (Exception ex) {
                    // 兜底：配置密钥与默认密钥不同时，改用默认密钥再解密一次
                    if (!effectiveKey.equals(JmSecretKeyUtil.getDbSecretKey())) {
                        // This covers values that were encrypted while resolveSecretKey was
                        // falling back to the default key. When the two keys are equal there is
                        // nothing else to try, so the exception is rethrown to the outer catch,
                        // which logs it and returns dbPassword.
                        return aesDecrypt(cipher, JmSecretKeyUtil.getDbSecretKey());
                    }
                    throw ex;
                }
            }
            if (dbPassword.startsWith(JmSecretKeyUtil.getPasswordPre())) {
                // 旧格式：去掉前缀后交由 DesCipherUtil 处理
                return DesCipherUtil.decryptLegacy(dbPassword.substring(JmSecretKeyUtil.getPasswordPre().length()));
            }
            // 无加密前缀，视为明文
            return dbPassword;
        } catch (Exception e) {
            log.error("大屏数据源密码解密失败(已按原文返回): {}", e.getMessage());
            return dbPassword;
        }
    }

    /**
     * 解析实际使用的加密密钥：
     * 若 Spring 容器中的 {@link JmReportBaseConfig} 提供非空的 {@code getDbSecretKey()}，则使用其值；
     * 否则回退到 {@link JmSecretKeyUtil#getDbSecretKey()}。
     */
    private static String resolveSecretKey() {
        try {
            Object cfg = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            if (cfg != null) {
                // The getter is called by reflection, so a JmReportBaseConfig without
                // getDbSecretKey ends in the NoSuchMethodException catch instead of failing. A
                // blank or whitespace-only value counts as unset, and a set value is trimmed.
                String custom = (String) cfg.getClass().getMethod("getDbSecretKey").invoke(cfg);
                if (custom != null && !custom.trim().isEmpty()) {
                    return custom.trim();
                }
            }
        } catch (NoSuchMethodException ignore) {
            // JmReportBaseConfig 无 getDbSecretKey → 走统一固定密钥
        } catch (Exception ignore) {
            // Bean 不存在 / 反射异常 → 走统一固定密钥
        }
        return JmSecretKeyUtil.getDbSecretKey();
    }

    /**
     * AES 加密：密钥由以 encryptKey 为种子的 SHA1PRNG 生成
     */
    private static String aesEncrypt(String text, String encryptKey) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // The freshly created SHA1PRNG is seeded before it produces any output, so the 128-bit key
        // depends only on the key string. aesEncrypt and aesDecrypt therefore get the same key
        // only while these steps stay identical. The seed uses getBytes() with the platform
        // default charset, while the text uses UTF-8.
        random.setSeed(encryptKey.getBytes());
        kgen.init(128, random);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * AES 解密：密钥由以 decryptKey 为种子的 SHA1PRNG 生成
     */
    private static String aesDecrypt(String encryptStr, String decryptKey) throws Exception {
        if (encryptStr == null || encryptStr.isEmpty()) {
            return encryptStr;
        }
        // Invalid Base64 throws IllegalArgumentException here, and decrypt handles it like a wrong
        // key: it retries with the default key, then logs and returns the stored value.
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
