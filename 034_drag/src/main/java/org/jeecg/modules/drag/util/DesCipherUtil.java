/*
 * Exposes static encrypt, decrypt, digest and signing helpers. Each one forwards to
 * DynamicInvoker.invokeMethod, passing the same two encoded strings, a one-letter method name, the
 * expected return type, a null, and then the call's own arguments. No cryptography runs in this
 * class itself; the result of each call depends on what DynamicInvoker resolves. DbPasswordCipher
 * relies on decryptLegacy for passwords that carry the older prefix.
 */
package org.jeecg.modules.drag.util;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.controller.DynamicInvoker;

/**
 * DES 加解密工具，具体实现通过 {@link DynamicInvoker} 动态调用。
 */
@Slf4j
public class DesCipherUtil {

    public static final String transformation = "DES/CBC/PKCS5Padding";
    /**
     * These key fields are public and not final, so they are shared process-wide and any caller
     * may reassign them; defaultKey starts as null.
     */
    public static String secretKey = "YOUR_SECRET_KEY";
    public static String encryptKey = "YOUR_ENCRYPT_KEY";
    public static String defaultKey;
    public static String version = "1559383106";
    
    /**
     * The method name alone does not tell overloads apart. Encrypt with a String or byte[]
     * payload, encryptTime and encryptWithCode all pass "a", so only the number and types of the
     * trailing arguments differ between them.
     */
    public static String encrypt(String key, String data) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "a", String.class, null, key, data);
    }

    /**
     * Unlike the two-argument String overload, this one declares throws Exception, although the
     * call path is the same.
     */
    public static String encrypt(String key, String data, String iv) throws Exception {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "a", String.class, null, key, data, iv);
    }

    public static String encrypt(String key, byte[] data) throws Exception {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "a", String.class, null, key, data);

    }

    public static String encrypt(String key, byte[] data, String sic) throws Exception {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "a", String.class, null, key, data, sic);
    }

    /**
     * Decrypt calls pass "b". This overload casts the result to byte[] and the others cast to
     * String, so the invoked method must return the matching type or the cast throws
     * ClassCastException.
     */
    public static byte[] decrypt(String key, byte[] data) {
        return (byte[]) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "b", byte[].class, null, key, data);
    }

    public static String decrypt(String key, String data) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "b", String.class, null, key, data);
    }

    /**
     * encryptTime passes a single trailing argument under "a", unlike the two- and three-argument
     * encrypt overloads.
     */
    public static String encryptTime(String time) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "a", String.class, null, time);
    }

    public static String decryptTime(String time) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "b", String.class, null, time);
    }

    public static String encryptWithCode(String password, int code) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "a", String.class, null, password, code);
    }

    /**
     * digest and generateSign share "c", with one and two String arguments respectively.
     */
    public static String digest(String str) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "c", String.class, null, str);
    }

    /**
     * decryptLegacy is the only call that passes "d"; DbPasswordCipher.decrypt feeds it the text
     * that follows the older password prefix.
     */
    public static String decryptLegacy(String str) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "d", String.class, null, str);
    }

    public static String generateSign(String strTel, String strTime) {
        return (String) DynamicInvoker.invokeMethod("ZGTzCrZgGMfgCJU1TYSzIEk3NrXsVDFbL6UpRrXaVJQ=", "b3EbHlbeGIOuHv9mYKTbGJCjAAIgOi55nWrmPlFBO2p=", "c", String.class, null, strTel, strTime);
    }
}
