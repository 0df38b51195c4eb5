/*
 * Helpers for Base64, MD5 and key-string-based AES. The AES methods turn the key string into a
 * 128-bit key by seeding a SHA1PRNG SecureRandom with the key's bytes and generating an AES key
 * from it. Encryption and decryption repeat the same steps, so a ciphertext decrypts only with the
 * same key string. The Base64 variants wrap the byte-level methods, and their empty-input checks
 * return null instead of throwing.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 加解密工具类（Base64、MD5、AES）
 */
public class CryptoUtil {

    /**
     * 转为radix进制的字符串
     */
    public static String toRadixString(byte[] digest,int radix){
        // Signum 1 treats the digest as unsigned, so the result is never negative. Leading zero
        // bytes are dropped, so {0x00, 0x0F} in radix 16 gives "f", not "000f".
        return new BigInteger(1, digest).toString(radix);
    }

    public static String base64Encode(byte[] cryTextBytes) {
        return  Base64.getEncoder().encodeToString(cryTextBytes);
    }

    public static byte[] base64Decode(String base64Str) throws Exception {
        // Null or empty input gives null, and malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        return OkConvertUtils.isEmpty(base64Str)? null: Base64.getDecoder().decode(base64Str);
    }

    public static byte[] md5Digest(byte[] data) throws Exception  {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data);
        return digest.digest();
    }

    public static byte[] md5Bytes(String data) throws Exception {
        // The string is converted with the platform default charset before hashing, and empty
        // input gives null.
        return OkConvertUtils.isEmpty(data) ? null : md5Digest(data.getBytes());
    }

    public static String md5Hex(String data) throws Exception {
        byte[] md5hash = md5Bytes(data);
        // The result is the Base64 form of the 16-byte digest, a 24-character string, not
        // hexadecimal text.
        return OkConvertUtils.isEmpty(data)? null :base64Encode(md5hash);
    }

    /**
     * 加密
     */
    public static byte[] aesEncrypt(String info,String key) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        //2.以key为种子初始化密钥生成器
        //sha1PRNG 用于生成随机数
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // The seed is the key in the platform default charset. It is set before the generator
        // produces any bytes, so the generated key is derived from it.
        random.setSeed(key.getBytes());
        //生成一个128位的随机源,根据传入的字节数组
        kgen.init(128, random);
        //3.产生原始对称密钥
        SecretKey original_key = kgen.generateKey();
        //4.获得原始对称密钥的字节数组
        byte[] raw = original_key.getEncoded();
        //5.根据字节数组生成AES密钥
        SecretKey output_key = new SecretKeySpec(raw, "AES");
        //6.根据指定算法AES自成密码器
        Cipher cipher = Cipher.getInstance("AES");
        //7.初始化密码器，第一个参数为加密(Encrypt_mode)或者解密(Decrypt_mode)操作，第二个参数为使用的KEY
        cipher.init(Cipher.ENCRYPT_MODE, output_key);
        //8.获取加密内容的字节数组(这里要设置为utf-8)不然内容中如果有中文和英文混合中文就会解密为乱码
        byte[] clear_text_bytes = info.getBytes("utf-8");
        //9.根据密码器的初始化方式加密
        return cipher.doFinal(clear_text_bytes);
    }

    /**
     * 加密并进行Base64编码
     */
    public static String aesEncryptBase64(String info,String key) throws Exception {
        return base64Encode(aesEncrypt(info,key));
    }

    /**
     * 解密
     */
    public static String aesDecrypt(byte[] byteInfo, String key)throws Exception  {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // These steps must match the key derivation in aesEncrypt exactly, or doFinal fails or
        // returns the wrong text.
        random.setSeed(key.getBytes());
        kgen.init(128, random);
        SecretKey original_key = kgen.generateKey();
        byte[] raw = original_key.getEncoded();
        SecretKey output_key = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, output_key);
        byte[] decrypted_bytes = cipher.doFinal(byteInfo); //最后解密
        return new String(decrypted_bytes, "utf-8");
    }

    /**
     * 解密Base64编码的密文
     */
    public static String aesDecryptBase64(String encryptInfo, String key)throws Exception {
        // Null or empty input returns null without any decryption.
        return OkConvertUtils.isEmpty(encryptInfo)? null: aesDecrypt(base64Decode(encryptInfo),key);
    }

    /**
     * 解密Base64编码的密文，失败时返回"CC ERROR"
     */
    public static String aesDecryptSafe(String encryptInfo, String key) {
        String decryptValue = "";
        try {
            // Any failure, such as a wrong key or bad Base64, becomes the marker "CC ERROR"
            // instead of an exception. Empty input still gives null.
            decryptValue = OkConvertUtils.isEmpty(encryptInfo)? null: aesDecrypt(base64Decode(encryptInfo), key);
        } catch (Exception e) {
            decryptValue = "CC ERROR";
        }
        return decryptValue;
    }

}
