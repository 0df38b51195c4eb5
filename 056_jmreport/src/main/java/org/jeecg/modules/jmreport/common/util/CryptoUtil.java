/*
 * Static helpers for MD5 digests, hex and Base64 encoding, and AES encryption keyed by a password
 * string, with a database-password layer built on top. aesEncrypt and aesDecrypt both derive a
 * 128-bit key from a SHA1PRNG seeded with the key string, so the same string rebuilds the same key
 * on both sides. encryptDbPassword puts JmSecretKeyUtil.getPasswordPreNew() in front of the Base64
 * ciphertext. decryptDbPassword decrypts only values that carry that prefix. Both get their key
 * from resolveDbSecretKey, which prefers the dbSecretKey of the Spring-held JmReportBaseConfig and
 * otherwise uses the built-in key.
 */
package org.jeecg.modules.jmreport.common.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密码学、摘要算法
 */
public class CryptoUtil {
    private static final Logger logger = LoggerFactory.getLogger(CryptoUtil.class);

    /** 十六进制下数字到字符的映射数组 **/
    private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * 多进制编码 radix进制
     * @param content 内容
     * @return 编码后的字符串
     *
     */
    public static String toRadixString(byte[] content,int radix) {
        // Signum 1 reads the bytes as an unsigned big-endian number, so no minus sign appears, but
        // leading zero bytes vanish: {0x00, 0x0f} in radix 16 gives "f", not "000f".
        return new BigInteger(1, content).toString(radix);
    }

    public static String base64Encode(byte[] content) {
        return Base64.getEncoder().encodeToString(content);
    }

    public static byte[] base64Decode(String base64Code) throws Exception {
        // Null or empty text returns null rather than an empty array; malformed text makes the
        // decoder throw IllegalArgumentException.
        return base64Code == null || "".equals(base64Code) ? null : Base64.getDecoder().decode(base64Code);
    }

    /**
     *  MD5摘要(不可逆)
     * @param content 内容
     * @return 返回摘要
     * @throws Exception 异常
     */
    public static byte[] md5(byte[] content) throws Exception{
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(content);
        return md.digest();
    }

    /**
     *  MD5摘要(不可逆)
     * @param msg 内容
     * @return 返回摘要
     * @throws Exception 异常
     */
    public static byte[] md5(String msg) throws Exception {
        // Null or empty text yields null rather than the digest of zero bytes; the bytes come from
        // the platform default charset.
        return msg == null || "".equals(msg) ? null : md5(msg.getBytes());
    }

    /**
     *  MD5摘要(不可逆) Base64编码后的摘要
     * @param msg 内容
     * @return 返回Base64处理后的摘要
     * @throws Exception 异常
     */
    public static String md5Base64(String msg) throws Exception {
        return msg == null || "".equals(msg) ? null :base64Encode(md5(msg));
    }

    /**
     * AES加密 加密至byte[]
     * @param content 待加密内容
     * @param encryptKey 加密密钥
     * @return 加密后的byte[]
     * @throws Exception 异常
     */
    public static byte[] aesEncrypt(String content, String encryptKey) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // When the seed is set before any output is drawn, the generator gives the same bytes for
        // the same key string, which is how aesDecrypt rebuilds the exact key. The key bytes use
        // the platform default charset, so both sides must share it.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(encryptKey.getBytes());
        kgen.init(128,random);
        // The bare "AES" name takes the provider's default mode and padding, with no IV passed;
        // aesDecrypt must use the same transformation string.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        return cipher.doFinal(content.getBytes("utf-8"));
    }

    /**
     * AES加密 Base64编码
     * @param content 待加密内容
     * @param encryptKey 加密密钥
     * @return 加密后的内容AES加密并Base64编码
     * @throws Exception 异常
     */
    public static String aesEncryptBase64(String content, String encryptKey) throws Exception {
        return base64Encode(aesEncrypt(content,encryptKey));
    }

    /**
     * AES解密(从byte[])
     * @param encryptBytes 待解密的byte[]
     * @param decryptKey  解密密钥
     * @return 解密后的String
     * @throws Exception 抛出异常由外部捕获
     */
    public static String aesDecrypt(byte[] encryptBytes, String decryptKey) throws Exception{
        // Mirrors aesEncrypt's key derivation step for step; a change to the seed, key size or
        // transformation must be made in both methods, or existing ciphertext stops decrypting.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(decryptKey.getBytes());
        kgen.init(128,random);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        // A wrong key normally surfaces as an exception from doFinal, and decryptWithFallback
        // relies on that to start its retry.
        byte[] decryptBytes = cipher.doFinal(encryptBytes);
        return new String(decryptBytes, "utf-8");
    }

    /**
     * AES解密(从base64密文)
     * @param encryptStr 待解密的base64的String
     * @param decryptKey  解密密钥
     * @return 解密后的String
     * @throws Exception 抛出异常由外部捕获
     */
    public static String aesDecryptBase64(String encryptStr, String decryptKey) throws Exception{
        return encryptStr == null||"".equals(encryptStr)? null:aesDecrypt(base64Decode(encryptStr), decryptKey);
    }

    /**
     * AES解密(从base64密文)，解密失败时返回 "CC ERROR"
     */
    public static String safeAesDecrypt(String encryptStr, String decryptKey){
        // Three outcomes: null or empty input returns null, a successful decrypt returns the
        // plaintext, and any exception (bad Base64, wrong key, bad padding) leaves "CC ERROR" as
        // the result.
        String res = "CC ERROR";
        try {
            res = encryptStr == null||"".equals(encryptStr)? null:aesDecrypt(base64DecodeOrNull(encryptStr), decryptKey);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * base64解码
     * @param base64Code 待解码的base64的String
     * @return 解码后的byte[]
     * @throws Exception 抛出异常由外部捕获
     */
    public static byte[] base64DecodeOrNull(String base64Code) throws Exception {
        return base64Code == null || "".equals(base64Code) ? null : Base64.getDecoder().decode(base64Code);
    }

    /**
     * 集中处理明文数据库密码->密文。
     * 使用 JmReportBaseConfig#getDbSecretKey() 作为AES密钥；未配置时退回 JmSecretKeyUtil 内置默认值。
     */
    public static String encryptDbPassword(String dbPassword){
        try {
            // Blank input passes through unchanged; if encryption throws, the error is logged and
            // the plaintext comes back, so the result alone does not show whether encryption
            // happened.
            if(StringUtils.isNotBlank(dbPassword)){
                dbPassword = encryptWithPrefix(dbPassword, resolveDbSecretKey());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return dbPassword;
    }

    /**
     * 集中处理数据库密文密码->明文。
     * 解密优先使用自定义 dbSecretKey；若因历史数据用内置密钥加密、导致解密失败，
     * 会自动退回 JmSecretKeyUtil 内置密钥重试（兼容旧数据）。
     */
    public static String decryptDbPassword(String dbPassword){
        if(StringUtils.isNotBlank(dbPassword)){
            // A value without the prefix is taken as plaintext and returned as is.
            if(dbPassword.startsWith(JmSecretKeyUtil.getPasswordPreNew())){
                return decryptWithFallback(dbPassword, resolveDbSecretKey());
            }
        }
        return dbPassword;
    }

    /**
     * 去除密文前缀后解密：先用 effectiveKey，失败再退回内置默认密钥兼容历史数据；均失败时原样返回。
     */
    static String decryptWithFallback(String stored, String effectiveKey) {
        // replace removes every occurrence of the prefix; if nothing is left, aesDecryptBase64
        // returns null.
        String cipher = stored.replace(JmSecretKeyUtil.getPasswordPreNew(), "");
        try {
            return aesDecryptBase64(cipher, effectiveKey);
        } catch (Exception e) {
            // The retry runs only when the effective key differs from the built-in one, since an
            // equal key would fail the same way; in either failure path the stored string comes
            // back unchanged.
            if (!effectiveKey.equals(JmSecretKeyUtil.getDbSecretKey())) {
                try {
                    return aesDecryptBase64(cipher, JmSecretKeyUtil.getDbSecretKey());
                } catch (Exception e2) {
                    logger.error("数据库密码解密失败(自定义与内置秘钥均未成功): {}", e2.getMessage());
                    return stored;
                }
            }
            logger.error("数据库密码解密失败: {}", e.getMessage());
            return stored;
        }
    }

    /**
     * 解析用于数据库密码加解密的AES密钥：优先自定义 dbSecretKey，
     * 未配置时退回 JmSecretKeyUtil 内置默认值。通过JimuSpringContextUtils获取配置Bean。
     */
    static String resolveDbSecretKey(){
        try {
            // Any exception from the bean lookup is swallowed and falls through to the built-in
            // key.
            JmReportBaseConfig jmConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            if (jmConfig != null) {
                String custom = jmConfig.getDbSecretKey();
                if (StringUtils.isNotBlank(custom)) {
                    // Trimming means " k1 " and "k1" derive the same AES key.
                    return custom.trim();
                }
            }
        } catch (Exception ignored) {
            // bean not available – fall back to the built-in key
        }
        return JmSecretKeyUtil.getDbSecretKey();
    }

    /**
     * 使用给定 AES 密钥对明文密码加密并附加密文前缀。
     */
    static String encryptWithPrefix(String dbPassword, String secretKey) throws Exception {
        // decryptDbPassword recognises encrypted values only by this leading prefix, so it must
        // stay in front.
        return JmSecretKeyUtil.getPasswordPreNew() + aesEncryptBase64(dbPassword, secretKey);
    }

    /**
     * MD5摘要(不可逆) Hex编码后的摘要
     * @param content 待摘要处理的内容
     * @return Hex编码后或摘要
     * @throws Exception 抛出异常由外部捕获
     */
    public static String md5Hex(String content) throws Exception {
        return toHex(md5(content));
    }

    public static String toHex(byte[] contentBytes) {
        // Each byte adds exactly two characters, so a 16-byte MD5 digest becomes 32 lowercase hex
        // characters.
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < contentBytes.length; i++) {
            resultSb.append(byteToHex(contentBytes[i]));
        }
        return resultSb.toString();
    }

    /** 字节转为16进制数字字符串 **/
    private static String byteToHex(byte b){
        // Java bytes are signed, so negative values are moved into 0..255 before splitting: -1
        // becomes 255, giving digits 15 and 15, "ff"; 10 gives 0 and 10, "0a".
        int n = b;
        if (n < 0){
            n=256+n;
        }
        int highDigit= n/16;
        int lowDigit=n%16;
        return hexDigits[highDigit] + hexDigits[lowDigit];
    }

    /**
     * 判断字符串是否为Base64编码
     */
    public static boolean isBase64(String str) {
        if (str == null) {
            return false;
        }

        // Base64编码的长度应为4的倍数
        if (str.length() % 4 != 0) {
            return false;
        }

        // Base64编码只包含A-Z、a-z、0-9、+、/和=
        String base64Regex = "^[A-Za-z0-9+/]+={0,2}$";
        // The + before the padding needs at least one data character, so an empty string, which
        // passes the length check, is rejected here.
        if (!str.matches(base64Regex)) {
            return false;
        }

        try {
            // 尝试解码字符串
            byte[] decodedBytes = Base64.getDecoder().decode(str);

            // 检查解码后的内容是否只包含ASCII字符
            String decodedStr = new String(decodedBytes, StandardCharsets.US_ASCII);
            // Decoding as US-ASCII turns each byte above 127 into U+FFFD, which fails this test.
            // So only Base64 whose payload is ASCII text counts: "aGk=" ("hi") is true, while
            // Base64 of binary data such as a digest is usually false.
            return decodedStr.chars().allMatch(ch -> ch >= 0 && ch <= 127);
        } catch (IllegalArgumentException e) {
            // 解码失败，不是Base64编码
            return false;
        }
    }
}
