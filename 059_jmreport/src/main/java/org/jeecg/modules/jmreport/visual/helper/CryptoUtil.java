/*
 * Cryptographic helpers built on the JDK: radix and Base64 conversions, MD5 digests, and AES
 * encryption keyed from a password string. The AES pair seeds a SHA1PRNG generator with the key
 * string's bytes and lets KeyGenerator draw a 128-bit key from it. aesDecrypt repeats the exact
 * steps of aesEncrypt, so the two must change together. The Base64 wrappers chain these steps, and
 * several string entry points return null on null or empty input instead of throwing.
 */
package org.jeecg.modules.jmreport.visual.helper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.jeecg.common.util.oConvertUtils;

/**
 * 加密工具类
 *
 * **/
public class CryptoUtil {


    /**
     * 根据radix转化字符
     * @param bytes
     * @param radix
     * @return
     */
    public static String toRadixString(byte[] bytes, int radix) {
        // Signum 1 treats the bytes as an unsigned magnitude, so leading zero bytes vanish from
        // the result, e.g. {0x00, 0x0f} in radix 16 gives "f".
        return new BigInteger(1, bytes).toString(radix);
    }

    /**
     * base64编码
     * @param bytes
     * @return
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * base64解码
     * @param base64Str
     * @return
     * @throws Exception
     */
    public static byte[] base64Decode(String base64Str) throws Exception {
        if(oConvertUtils.isEmpty(base64Str)) {
            return null;
        }
        return Base64.getDecoder().decode(base64Str);
    }

    /**
     * md5散列
     * @param bytes
     * @return
     * @throws Exception
     */
    public static byte[] md5(byte[] bytes) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(bytes);
        return md5.digest();
    }

    /**
     * 字符串md5散列成byte[]
     * @param str
     * @return
     * @throws Exception
     */
    public static byte[] md5(String str) throws Exception {
        if(oConvertUtils.isEmpty(str)) {
            return null;
        }
        // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
        // that setting.
        return md5(str.getBytes());
    }

    /**
     * 对字符串md5散列,返回base64编码
     * @param str
     * @return
     * @throws Exception
     */
    public static String md5Base64(String str) throws Exception {
        if(oConvertUtils.isEmpty(str)) {
            return null;
        }
        return base64Encode(md5(str));
    }

    /**
     * 对字符串进行aes加密
     * @param str
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] aesEncrypt(String str, String key) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // setSeed is called before the generator produces any output, so KeyGenerator draws its
        // key from a sequence seeded by the key string; decryption relies on obtaining the same
        // key this way.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(key.getBytes());
        //AES 密钥长度为 128
        kgen.init(128, random);
        Cipher cipher = Cipher.getInstance("AES");
        // 根据密钥生成 AES 密钥
        byte[] enCodeFormat = kgen.generateKey().getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(enCodeFormat, "AES");
        // 初始化为加密模式的密码器
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] byteContent = str.getBytes("utf-8");
        // 加密
        return cipher.doFinal(byteContent);
    }

    /**
     * 对字符串加密后base64编码
     * @param str
     * @param key
     * @return
     * @throws Exception
     */
    public static String aesEncryptBase64(String str, String key) throws Exception {
        return base64Encode(aesEncrypt(str, key));
    }

    /**
     * aes解密
     * @param encryptedBytes
     * @param key
     * @return
     * @throws Exception
     */
    public static String aesDecrypt(byte[] encryptedBytes, String key) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(key.getBytes());
        //AES 密钥长度为128
        kgen.init(128, random);
        Cipher cipher = Cipher.getInstance("AES");
        //根据密钥，对Cipher对象进行初始化，DECRYPT_MODE表示解密模式
        byte[] enCodeFormat = kgen.generateKey().getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(enCodeFormat, "AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // A wrong key string or damaged input usually makes doFinal throw; the Safe variant below
        // catches that.
        byte[] result = cipher.doFinal(encryptedBytes);
        // The decrypted bytes are decoded with the platform default charset.
        return new String(result);
    }

    /**
     * base64解码后aes解密
     * @param encryptedBase64Str
     * @param key
     * @return
     * @throws Exception
     */
    public static String aesDecryptBase64(String encryptedBase64Str, String key) throws Exception {
        if(oConvertUtils.isEmpty(encryptedBase64Str)) {
            return null;
        }
        // base64Decode returns null only for empty input, which the check above already handles,
        // so aesDecrypt always receives bytes here.
        return aesDecrypt(base64Decode(encryptedBase64Str), key);
    }

    /**
     * base64解码后aes解密,出错时返回"CC ERROR"
     * @param encryptedBase64Str
     * @param key
     * @return
     */
    public static String aesDecryptBase64Safe(String encryptedBase64Str, String key) {
        // Any exception during decoding or decryption leaves this marker as the result, so callers
        // get "CC ERROR" instead of an exception; empty input still returns null.
        String result = "CC ERROR";
        try {
            if(oConvertUtils.isEmpty(encryptedBase64Str)) {
                return null;
            }
            result = aesDecrypt(base64Decode(encryptedBase64Str), key);
        } catch (Exception e) {}
        return result;
    }

}
