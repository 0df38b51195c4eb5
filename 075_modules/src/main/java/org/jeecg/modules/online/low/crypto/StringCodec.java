/*
 * Reversibly scrambles strings with a fixed key and computes MD5 hex digests. xorEncrypt and
 * xorDecrypt apply the same byte-wise transform to UTF-8 bytes, so running the output of one
 * through the other restores the input. Both read only the shared static key bytes.
 */
package org.jeecg.modules.online.low.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class StringCodec {
    private static final String key = "FECO#$N*CX";
    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Encoded once when the class loads and shared read-only by both XOR methods.
     */
    private static byte[] keyBytes = key.getBytes(utf8);

    // 每个字节依次与密钥的全部字节异或
    public static String xorEncrypt(String redirectUrl) {
        byte[] in = redirectUrl.getBytes(utf8);
        int length = in.length;
        // XORing a byte with every key byte in turn equals XORing it once with the XOR of all key
        // bytes, so every input byte is flipped by one fixed value and the length is kept.
        for (int i = 0; i < length; i++) {
            byte aKeyBytes[] = keyBytes;
            int m = aKeyBytes.length;
            int n = 0;
            while (n < m) {
                byte b = aKeyBytes[n];
                in[i] ^= b;
                n++;
            }
        }
        return new String(in);
    }

    public static String xorDecrypt(String redirectUrl) {
        byte[] in = redirectUrl.getBytes(utf8);
        // out is the same array as in, so the result is the same transform as xorEncrypt.
        byte[] out = in;
        int length = in.length;
        for (int i = 0; i < length; i++) {
            byte aKeyBytes[] = keyBytes;
            int m = aKeyBytes.length;
            int n = 0;
            while (n < m) {
                byte b = aKeyBytes[n];
                out[i] = (byte) (in[i] ^ b);
                n++;
            }
        }

        return new String(out);
    }

    public static String md5Hex(String src){
        //定义一个字节数组
        byte[] by=null;
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            //重置摘要
            md.reset();

            //MD5 的计算结果是一个 128 位的长整数，
            //用字节表示就是 16 个字节 ，对src进行md5加密
            md.update(src.getBytes("UTF-8"));
            by=md.digest();
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }
        //把数组每一字节换成16进制连成md5字符串
        StringBuffer md5Str = new StringBuffer();
        // by holds 16 bytes, giving 32 lowercase hex characters.
        for (int i = 0; i< by.length ;i++){
            // The 0xFF mask maps a negative byte into 0-255, e.g. -1 becomes 255, "ff"; 10 gives
            // the single digit "a", padded to "0a".
            if (Integer.toHexString(0xFF & by[i]).length() == 1){
                md5Str.append("0").append(Integer.toHexString(0xFF & by[i]));
            }else {
                md5Str.append(Integer.toHexString(0xFF & by[i]));
            }
        }
        //返回经过加密后的字符串
        return md5Str.toString();
    }
}
