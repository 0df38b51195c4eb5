/*
 * Offers static helpers that scramble a string by XOR with fixed key bytes and produce an MD5 hex
 * digest; the methods share only the key and charset fields and need no call order.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加解密工具
 */
class CipherUtils {
    private final static String secretKey = "FECO#$N*CX";
    private final static Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Encoded once; each XOR pass walks all of these bytes.
     */
    private static byte[] keyBytes = secretKey.getBytes(utf8Charset);


    //异或加密
    public static String xorEncrypt(String content) {
        byte[] contentArr = content.getBytes(utf8Charset);
        for (int i = 0, length = contentArr.length; i < length; i++) {
            // Each byte is XORed with every key byte in turn, netting one XOR with their combined
            // value.
            for (byte key : keyBytes) {
                contentArr[i] ^= key;
            }
        }
        return new String(contentArr);
    }

    //异或解密
    public static String xorDecrypt(String content) {
        byte[] contentArr = content.getBytes(utf8Charset);
        // Same array as contentArr, so each step reads the already updated byte, as in encrypt.
        byte[] keyArr = contentArr;
        for (int i = 0, length = contentArr.length; i < length; i++) {
            for (byte key : keyBytes) {
                contentArr[i] = (byte) (keyArr[i] ^ key);
            }
        }
        return new String(contentArr);

    }


    /**
     * md5计算
     *
     * @param string
     * @return
     */
    public static String md5Hex(String string) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xFF gives 0–255; one hex digit is zero-padded, e.g. 10 becomes "0a",
            // giving 32 lowercase characters.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }
}
