/*
 * Static helpers for byte-array rendering in any radix, Base64, MD5 digests and passphrase-keyed
 * AES. Both AES methods derive their 128-bit key the same way: they seed a SHA1PRNG generator with
 * the passphrase bytes and draw the key from it. As a result, decryptAes recovers only what
 * encryptAes produced with an equal passphrase. Several helpers return null for empty input, as
 * judged by EmptyUtils, instead of throwing.
 */
package org.jeecg.modules.online.low.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * 数字转任意进制字符串
     *
     * @param num
     * @param radix
     * @return
     */
    public static String toRadixString(final byte[] num, final int radix) {
        // Signum 1 reads the bytes as an unsigned magnitude, so the result never has a minus sign
        // and leading zero bytes vanish. For example, {0x01, 0xFF} in radix 16 gives "1ff".
        return (new BigInteger(1, num)).toString(radix);
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeBase64(String value) throws Exception {
        // Empty input yields null rather than an empty array, so callers have to handle null.
        return (EmptyUtils.isEmpty((Object) value)) ? null : Base64.getDecoder().decode(value);
    }

    /**
     * 生成md5摘要
     *
     * @param source
     * @return
     */
    public static byte[] md5Digest(byte[] source) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(source);
        return md.digest();
    }

    public static byte[] md5DigestOfString(String value) throws Exception {
        // getBytes uses the platform default charset, so the digest of non-ASCII text can differ
        // between JVMs with different defaults.
        return (EmptyUtils.isEmpty((Object) value)) ? null : md5Digest(value.getBytes());
    }

    /**
     * 生成字符串的md5摘要并进行BASE64编码
     *
     * @param value
     * @return
     */
    public static String md5Base64(String value) throws Exception {
        return (EmptyUtils.isEmpty((Object) value)) ? null : encodeBase64(md5Digest(value.getBytes()));
    }

    public static byte[] encryptAes(String content, String key) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // Because the generator is seeded before it produces any output, the key it draws depends
        // on these passphrase bytes.
        random.setSeed(key.getBytes());
        kgen.init(128, random);
        // Plain "AES" takes the provider's default mode and padding, and decryptAes matches them
        // by requesting the same name.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        // Content is encoded as UTF-8 here, while decryptAes builds its String with the default
        // charset. Non-ASCII text therefore round-trips only when that default is UTF-8.
        byte[] result = cipher.doFinal(content.getBytes("utf-8"));
        return result;
    }

    /**
     * AES加密并进行BASE64编码
     *
     * @param content
     * @param key
     * @return
     * @throws Exception
     */
    public static String encryptAesBase64(String content, String key) throws Exception {
        return encodeBase64(encryptAes(content, key));
    }

    public static String decryptAes(byte[] content, String key) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(key.getBytes());
        kgen.init(128, random);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        byte[] result = cipher.doFinal(content);
        return new String(result);
    }


    /**
     * BASE64解码并进行AES解密/严格模式
     *
     * @param content
     * @param key
     * @return
     * @throws Exception
     */
    public static String decryptAesBase64(String content, String key) throws Exception {
        return (EmptyUtils.isEmpty((Object) content)) ? null : decryptAes(decodeBase64(content), key);
    }

    /**
     * BASE64解码并进行AES解密/保险模式
     *
     * @param content
     * @param key
     * @return
     */
    public static String decryptAesSafe(String content, String key) {
        try {
            return (EmptyUtils.isEmpty((Object) content)) ? null : decryptAes(decodeBase64(content), key);
        } catch (Exception e) {
            // Any failure, such as invalid Base64, a wrong key or bad padding, becomes this fixed
            // marker string instead of an exception.
            return "CC ERROR";
        }
    }
}
