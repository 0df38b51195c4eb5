/*
 * Offers static crypto, encoding and token helpers whose bodies all delegate to
 * DynamicMethodInvoker.invokeMethod. Each call passes the same two fixed strings, a one-letter
 * method name, an expected return type, null, and then the caller's arguments in order, and casts
 * the result to String or byte[]. Encrypt-style methods use name a, decrypt-style b, encodeValue
 * and generateToken c, and decodeValue d, so calls sharing a name differ only in their argument
 * lists.
 */
package org.jeecg.modules.drag.util;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.drag.controller.DynamicMethodInvoker;

/** DES 加解密工具，具体实现通过动态调用完成 */
@Slf4j
public class DesCryptoUtil {

    /**
     * Standard JCE transformation string: DES in CBC mode with PKCS5 padding.
     */
    public static final String algorithm = "DES/CBC/PKCS5Padding";
    public static String secretKey = "YOUR_SECRET_KEY";
    public static String signKey = "YOUR_SIGN_KEY";
    public static String currentIv;
    public static String timeSeed = "1559383106";


    public static String encrypt(String secretKey, String value) {
        // Key first, then plaintext; the cast throws ClassCastException if the invoked method
        // returns a non-String.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "a",
                String.class,
                null,
                secretKey, value
        );
        return d;
    }

    public static String encryptWithIv(String secretKey, String value, String iv) throws Exception {
        // Same target as encrypt with the IV string appended as a third argument.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "a",
                String.class,
                null,
                secretKey, value, iv
        );
        return d;
    }

    public static String encryptBytes(String secretKey, byte[] value) throws Exception {
        // Same call shape as encrypt, but the value travels as a byte[] instead of a String.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "a",
                String.class,
                null,
                secretKey, value
        );
        return d;
    }

    public static String encryptBytesWithIv(String secretKey, byte[] value, String iv) throws Exception {
        // Byte-array input plus the IV, still expecting a String back.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "a",
                String.class,
                null,
                secretKey, value, iv
        );
        return d;
    }

    public static byte[] decryptBytes(String secretKey, byte[] value) {
        // Decryption side uses name b and returns raw bytes, cast to byte[].
        byte[] d = (byte[]) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "b",
                byte[].class,
                null,
                secretKey, value
        );
        return d;
    }


    public static String decrypt(String secretKey, String value) {
        // Same b call as decryptBytes but with a String value and String result.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "b",
                String.class,
                null,
                secretKey, value
        );
        return d;
    }

    public static String encryptTime(String time) {
        // Passes only the time string, so its argument list differs from encrypt's key-and-value
        // pair.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "a",
                String.class,
                null,
                time
        );
        return d;
    }

    public static String decryptTime(String t){
        // Counterpart to encryptTime, calling b with the single string.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "b",
                String.class,
                null,
                t
        );
        return d;
    }

    public static String encryptWithCode(String password, int code) {
        // The int code is passed as an Integer object after the password.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "a",
                String.class,
                null,
                password, new Integer(code)
        );
        return d;
    }


    public static String encodeValue(String value) {
        // Single-argument call to c.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "c",
                String.class,
                null,
                value
        );
        return d;
    }

    public static String decodeValue(String value) {
        // Single-argument call to d, paired with encodeValue's c.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "d",
                String.class,
                null,
                value
        );
        return d;
    }

    public static String generateToken(String phone, String t) {
        // Shares name c with encodeValue but sends two arguments, phone then t.
        String d = (String) DynamicMethodInvoker.invokeMethod(
                "ZGNmZjBkOTkzNGI0OTMxODc3MjIzNTJjN2YzNmYzZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmRKY2w=",
                "c",
                String.class,
                null,
                phone, t
        );
        return d;
    }

}
