/*
 * Encrypts strings to Base64 and decrypts them back with AES, using the key from the Spring
 * property jeecg.lowapp.aes-key or else the built-in default. Each public method builds a fresh
 * Cipher through getCipher and feeds the bytes through it in CHUNK_SIZE pieces. It then finishes
 * with doFinal and converts between UTF-8 text and Base64. A null input, or any exception on the
 * way, gives null.
 */
package org.jeecg.modules.online.low.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.SpringContextUtils;
import org.springframework.context.ApplicationContext;

@Slf4j
public class AesUtil {

    /**
     * ECB mode with PKCS5 padding needs no IV, and the output is rounded up to whole 16-byte
     * blocks: 5 input bytes give 16, and exactly 16 give 32.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String SECRET_KEY = "AES_KEY_16_BYTES"; // 默认密钥，要求长度为16位；可由配置 jeecg.lowapp.aes-key 指定

    private static final int CHUNK_SIZE = 4096; // 块大小

    /**
     * Callers never share cipher state because each call gets a new Cipher. The key's UTF-8 bytes
     * must be 16, 24 or 32 long or init throws, and the public methods turn that failure into
     * null.
     */
    private static Cipher getCipher(int opmode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey().getBytes(StandardCharsets.UTF_8), "AES");
        cipher.init(opmode, secretKeySpec);
        return cipher;
    }

    /**
     * The property is read on every call, and the default is used whenever SpringContextUtils
     * returns no context.
     */
    private static String secretKey() {
        ApplicationContext ctx = SpringContextUtils.getApplicationContext();
        return ctx == null ? SECRET_KEY : ctx.getEnvironment().getProperty("jeecg.lowapp.aes-key", SECRET_KEY);
    }

    public static String encrypt(String data) throws Exception {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            byte[] input = data.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int offset = 0;
            while (offset < input.length) {
                // Each pass feeds at most 4096 bytes, so a 10000-byte input goes in as 4096, 4096
                // and 1808. update may return null while less than a block is buffered, which is
                // why the result is checked.
                int length = Math.min(CHUNK_SIZE, input.length - offset);
                byte[] output = cipher.update(input, offset, length);
                if (output != null) {
                    outputStream.write(output);
                }
                offset += length;
            }

            // doFinal flushes the buffered remainder with its padding; leaving it out would drop
            // the last block.
            byte[] finalOutput = cipher.doFinal();
            if (finalOutput != null) {
                outputStream.write(finalOutput);
            }

            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String encryptedData) {
       org.jeecg.modules.common.base.check.RuntimeChecker.check();
        if (encryptedData == null) {
            return null;
        }
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            // Invalid Base64 throws here, and a wrong key or truncated data fails the padding
            // check in doFinal. Both cases end in the catch and return null.
            byte[] input = Base64.getDecoder().decode(encryptedData);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int offset = 0;
            while (offset < input.length) {
                int length = Math.min(CHUNK_SIZE, input.length - offset);
                byte[] output = cipher.update(input, offset, length);
                if (output != null) {
                    outputStream.write(output);
                }
                offset += length;
            }

            byte[] finalOutput = cipher.doFinal();
            if (finalOutput != null) {
                outputStream.write(finalOutput);
            }

            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
