/*
 * Turns strings into reversible XOR-scrambled text and into MD5 hex digests. xorEncode XORs the
 * UTF-8 bytes and maps them to ISO-8859-1 characters, and xorDecode reverses both steps, so
 * decoding an encoded string returns the input. Both use key bytes cached once at class load.
 */
package org.jeecg.modules.eoa.im.codec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文本加密
 *
 *
 */
class TextCodec{

    /**设一个key*/
    private static final String key = "XOR_KEY_PLACEHOLDER";
    /**使用utf-8编码*/
    private static final Charset utf8 = Charset.forName("UTF-8");
    /**密文按字节一一对应字符，解密时原样取回*/
    private static final Charset latin1 = Charset.forName("ISO-8859-1");
    /**字节表示的key，缓存内存*/
    private static byte[] keyBytes;
    static{
        keyBytes = key.getBytes(utf8);
    }

    /**异或加密算法加密*/
    public static String xorEncode(String str){
        byte[] bytes = str.getBytes(utf8);
        int len = bytes.length;
        for(int i=0; i<len; i++){
            // Every key byte is applied to every data byte, so each byte ends up XORed with the
            // XOR of all key bytes; for example, keys 0x0F and 0x03 act as a single 0x0C.
            for(byte k : keyBytes){
                bytes[i] ^= k;
            }
        }
        // ISO-8859-1 maps each byte 0-255 to exactly one char, which lets xorDecode get the same
        // bytes back.
        return new String(bytes, latin1);
    }

    /**异或加密算法解密*/
    public static String xorDecode(String str){
        byte[] bytes = str.getBytes(latin1);
        int len = bytes.length;
        for(int i=0; i<len; i++){
            for(byte k : keyBytes){
                bytes[i] ^= k;
            }
        }
        return new String(bytes, utf8);
    }

    /**md5加密*/
    public static String md5Hex(String str){

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {

        }

        byte[] byteArray = md5.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // Pads one-digit bytes, for example 0x0A gives "0a", so 16 digest bytes always yield
            // 32 hex chars.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }
}
