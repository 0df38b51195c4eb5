/*
 * Static helpers for MD5 hashing, Base64 conversion and password-based AES encryption of text. The
 * MD5 and AES results can be turned into Base64 strings through base64Encode. The Base64 decrypt
 * variants go back through base64Decode before calling aesDecrypt. Encryption and decryption each
 * rebuild the same 128-bit key from the password by seeding a SHA1PRNG generator, so text
 * encrypted here can only be read back by passing the same password to a decrypt method. Several
 * entry points return null for empty input instead of processing it.
 */
package org.jeecg.modules.online.desform.export;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jeecg.common.util.oConvertUtils;

/**
 * 字符串加密/解密
 *
 */
public class CryptoUtils {

    /**
     * 字节数组按无符号整数转为指定进制的字符串。
     *
     * @param distNumber 要转换的字节数组。
     * @param base       要返回的字符串的基数。
     * @return 指定进制的字符串。
     */
    public static String toRadixString(byte[] distNumber, int base) {
        // Signum 1 reads the bytes as a non-negative magnitude, so {0x01, 0xFF} in base 16 gives
        // "1ff" rather than a negative number. Leading zero bytes produce no digits, so {0x00,
        // 0x0F} gives just "f".
        BigInteger b = new BigInteger(1, distNumber);
        return b.toString(base);
    }

    /**
     * 字节码转 base64
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * base64 解码
     */
    public static byte[] base64Decode(String base64) throws Exception {
        // An empty or null input yields null rather than an empty array, so callers must check for
        // null before using the result.
        return oConvertUtils.isEmpty(base64) ? null : Base64.getDecoder().decode(base64);
    }

    /**
     * MD5加密
     *
     * @param data 原文
     */
    public static byte[] md5Digest(byte[] data) throws Exception {
        //信息摘要器
        MessageDigest md = MessageDigest.getInstance("MD5");
        //把数据给摘要器
        md.update(data);
        // digest() returns the 16-byte hash of the data passed to update. A fresh MessageDigest is
        // fetched on every call, so no digester state is shared between callers.
        return md.digest();
    }

    /**
     * String md5 得到字节码
     */
    public static byte[] md5Bytes(String str) throws Exception {
        // Empty or null strings return null; otherwise the text is encoded with the platform
        // default charset before hashing.
        return oConvertUtils.isEmpty(str) ? null : CryptoUtils.md5Digest(str.getBytes());
    }

    /**
     * String md5 得到 base64
     */
    public static String md5Base64(String str) throws Exception {
        // A 16-byte MD5 digest always encodes to 24 Base64 characters, the last two of which are
        // '=' padding.
        return oConvertUtils.isEmpty(str) ? null : CryptoUtils.base64Encode(CryptoUtils.md5Bytes(str));
    }

    /**
     * AES 加密，128位秘钥
     */
    public static byte[] aesEncrypt(String content, String pwd) throws Exception {
        //获取AES秘钥生成器
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        //用密码作随机数种子，同一密码生成同一AES秘钥
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(pwd.getBytes());
        // The seed is set before init so the generated key depends on the password alone.
        // aesDecrypt repeats these exact steps, so any change here must be mirrored there or
        // existing ciphertext stops decrypting.
        kgen.init(128, random);
        //1.获取AES秘钥对象
        SecretKey secretKey = kgen.generateKey();
        //将AES秘钥对象变成密钥字节数组，变成秘钥的二进制数
        byte[] aesKeyBytes = secretKey.getEncoded();
        //2.将秘钥字节数组变成秘钥对象----用于加密
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
        //3.获取Cipher的AES加密工具
        Cipher cipher = Cipher.getInstance("AES");
        //4.初始化Cipher
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        //5.加密，返回加密后字节数组
        byte[] encryptBytes = cipher.doFinal(content.getBytes("utf-8"));
        return encryptBytes;
    }

    /**
     * AES 加密 得到 base64
     */
    public static String aesEncryptToBase64(String content, String pwd) throws Exception {
        // Neither argument is checked here; a null content or password makes aesEncrypt throw.
        return CryptoUtils.base64Encode(CryptoUtils.aesEncrypt(content, pwd));
    }

    /**
     * AES 解密，128位秘钥
     */
    public static String aesDecrypt(byte[] encryptBytes, String pwd) throws Exception {
        //获取AES秘钥生成器
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        //用密码作随机数种子，同一密码生成同一AES秘钥
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        // The key is derived exactly as in aesEncrypt. A different password gives a different key,
        // so doFinal then fails or yields unreadable bytes.
        secureRandom.setSeed(pwd.getBytes());
        //用128位进行初始化
        kgen.init(128, secureRandom);
        //1.获取AES秘钥对象
        SecretKey secretKey = kgen.generateKey();
        //将AES秘钥对象变成密钥字节数组，变成秘钥的二进制数
        byte[] aesKeyBytes = secretKey.getEncoded();
        //2.将秘钥字节数组变成秘钥对象---用于解密
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
        //3.获取Cipher的AES解密工具
        Cipher cipher = Cipher.getInstance("AES");
        //4.初始化Cipher----用于解密
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        //5.解密
        byte[] decryptBytes = cipher.doFinal(encryptBytes);
        //输出解密的字符串
        return new String(decryptBytes);
    }

    /**
     * AES 解密 得到 String
     */
    public static String aesDecryptBase64(String base64, String pwd) throws Exception {
        // The empty check is the only guard. Malformed Base64 or a wrong password reaches the
        // caller as an exception.
        return oConvertUtils.isEmpty(base64) ? null : CryptoUtils.aesDecrypt(CryptoUtils.base64Decode(base64), pwd);
    }

    /**
     * AES 解密 得到 String，并且捕获错误
     */
    public static String aesDecryptSafe(String base64, String pwd) {
        String reStr;
        try {
            // Empty input still returns null. Any exception from decoding or decrypting falls into
            // the catch, and the marker "CC ERROR" is returned instead, so callers cannot tell it
            // apart from decrypted text with that exact content.
            return oConvertUtils.isEmpty(base64) ? null : CryptoUtils.aesDecrypt(CryptoUtils.base64Decode(base64), pwd);
        } catch (Exception e) {
            reStr = "CC ERROR";
        }
        return reStr;
    }

}
