package org.jeecg.common.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Hashes a user's password for storage: password-based encryption (MD5 and DES) of the plain text
 * with the password as key and the user's 8-character salt, as hex.
 */
public class PasswordUtil {

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final int ITERATIONS = 1000;

    public static String encrypt(String plaintext, String password, String salt) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password.toCharArray())),
                    new PBEParameterSpec(salt.getBytes(StandardCharsets.UTF_8), ITERATIONS));
            byte[] bytes = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
