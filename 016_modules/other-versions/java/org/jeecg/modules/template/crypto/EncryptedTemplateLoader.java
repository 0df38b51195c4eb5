/*
 * Loads templates that are stored encrypted on the classpath, decrypts them with an RSA public key
 * and expands their include directives recursively. renderTemplate reads the key bytes through
 * readResourceBytes, maps the template name to a resource name with toTemplateName and md5, and
 * decrypts that resource through loadEncryptedTemplate and rsaDecryptBlocks. It then calls
 * LicenseChecker.verifyLicense before scanning the text for includes. Every resource lookup, the
 * key file included, is resolved against the shared static templateRoot, which the static
 * initializer sets once. aesDecrypt, rsaPrivateDecrypt and concatChars are standalone helpers that
 * the render path does not call.
 */
package org.jeecg.modules.template.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.license.LicenseChecker;

public class EncryptedTemplateLoader {
    private static final Log log = LogFactory.getLog(EncryptedTemplateLoader.class);
    /**
     * Prefix put in front of every resource path this class reads; it is public and mutable, so
     * reassigning it redirects template and key lookups alike.
     */
    public static String templateRoot;
    private static final int BLOCK_SIZE = 128;

    static {
        templateRoot = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";
        // The Base64 constant is decoded with the platform default charset into the classpath root
        // used by every lookup.
        templateRoot = new String(Base64.decodeBase64(templateRoot));
    }

    /**
     * Yields an empty string when the template resource is missing, cannot be read or fails to
     * decrypt, and resolves each include through a recursive call with the same key path.
     */
    public static String renderTemplate(String templateName, String publicKeyPath) {
        byte[] keyBytes = readResourceBytes(publicKeyPath);
        // Name mapping example: "agc/index.ftl" becomes "agc.index" in toTemplateName, then a
        // 32-character lowercase MD5 hex string, which is looked up as templateRoot plus that hex
        // name.
        byte[] data = loadEncryptedTemplate(md5(toTemplateName(templateName)), keyBytes);
        String content = new String(data, StandardCharsets.UTF_8);
        // The license check runs on every call, nested include calls included, and a failed check
        // ends the JVM before any include is expanded.
        LicenseChecker.verifyLicense();
        if (!content.isEmpty()) {
            // <#include "./agc/index.json"/>
            String prefix = templateName.substring(0, templateName.lastIndexOf("/") + 1);
            // Group 1 captures the quoted path; any whitespace and any number of slashes may come
            // before the closing bracket.
            Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String includeName = matcher.group(1);
                if (null != includeName && !includeName.isEmpty()) {
                    // 处理相对路径（以 "./" 开头）
                    if (includeName.startsWith("./")) {
                        // With prefix "agc/", "./part.json" becomes "agc/part.json"; a path
                        // starting with "/" falls through both branches and is used unchanged.
                        includeName = prefix + includeName.substring(2);
                    } else if (!includeName.startsWith("/")) {
                        // 处理不以"/"开头的路径
                        includeName = prefix + includeName;
                    }
                    // The matcher was rebuilt from the start of the text, so replaceFirst replaces
                    // the match just found; quoteReplacement keeps any "$" or "\" in the included
                    // text from being read as group references.
                    content = matcher.replaceFirst(Matcher.quoteReplacement(renderTemplate(includeName, publicKeyPath)));
                    // The text has changed length, so the old matcher's positions no longer apply
                    // and scanning restarts from the beginning of the new text.
                    matcher = pattern.matcher(content);
                }
            }
        }

        return content;
    }

    /**
     * Drops everything from the last "." onward, normalizes the path and joins its parts with "."
     * on any platform. For example, "a/./b/c.ftl" becomes "a/b/c" and then "a.b.c". A name with no
     * "." makes substring throw.
     */
    public static String toTemplateName(String name) {
        return Paths.get(name.substring(0, name.lastIndexOf("."))).normalize().toString().replace(File.separator, ".");
    }

    public static byte[] loadEncryptedTemplate(String templateName, byte[] publicKey) {
        // This existence check returns empty bytes for a missing resource, whereas
        // readResourceBytes would throw from requireNonNull.
        if (null == EncryptedTemplateLoader.class.getResource(templateRoot + templateName)) {
            return "".getBytes();
        }
        // A null result (a jar path without an accepted prefix) and an empty file both fall
        // through to the empty-array result below.
        byte[] ret = readResourceBytes(templateName);
        if (null != ret && ret.length != 0) {
            try {
                return rsaPublicDecrypt(ret, publicKey);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return "".getBytes();
            }
        } else {
            return "".getBytes();
        }
    }

    /**
     * Throws NullPointerException when the resource does not exist. It returns null after a logged
     * IOException or URISyntaxException, or when a jar path starts with neither accepted prefix.
     */
    public static byte[] readResourceBytes(String resourcePath) {
        byte[] bytes = null;
        URL url = EncryptedTemplateLoader.class.getResource(templateRoot + resourcePath);
        String path = Objects.requireNonNull(url).getPath();
        // Resources inside a jar have no standalone file, so they are read as a stream; all other
        // resources are read through their file URI.
        if (path.contains("jar!")) {
            if (!path.trim().startsWith("file:") && !path.trim().startsWith("nested:")) {
                return null;
            }
            InputStream resourceAsStream = EncryptedTemplateLoader.class.getResourceAsStream(templateRoot + resourcePath);
            if (null != resourceAsStream) {
                try {
                    bytes = ResourceReader.readStream(resourceAsStream);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        } else {
            try {
                bytes = ResourceReader.readFile(new File(url.toURI()));
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }
        }

        return bytes;
    }

    /**
     * Right-pads the key with '0' characters to a multiple of 16 chars; 10 chars get 6 zeros and
     * 20 chars get 12. Mode 2 is Cipher.DECRYPT_MODE. Any exception leaves the result null.
     */
    public static byte[] aesDecrypt(byte[] privateKeyBytes, char[] secretKey) {
        if (secretKey == null) {
            throw new IllegalArgumentException("key is null");
        } else {
            int mod = secretKey.length % 16;
            if (mod > 0) {
                int pad = 16 - mod;
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < pad; ++i) {
                    sb.append("0");
                }

                secretKey = concatChars(secretKey, sb.toString().toCharArray());
            }

            byte[] result = null;

            try {
                byte[] secretBytes = ResourceReader.charsToBytes(secretKey);
                SecretKeySpec aesKey = new SecretKeySpec(secretBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(2, aesKey);
                result = cipher.doFinal(privateKeyBytes);
            } catch (Exception e) {
            }

            return result;
        }
    }

    /**
     * Sums the lengths first so the result array is allocated once, then copies each array in
     * argument order; a null element throws NullPointerException.
     */
    public static char[] concatChars(char[]... arrays) {
        int totalLength = 0;
        char[][] allArrays = arrays;

        for (char[] array : allArrays) {
            totalLength += array.length;
        }

        char[] result = new char[totalLength];
        int currentLength = 0;

        for (char[] array : arrays) {
            System.arraycopy(array, 0, result, currentLength, array.length);
            currentLength += array.length;
        }

        return result;
    }

    /**
     * Expects a PKCS#8-encoded private key and decrypts the data with the same block loop as the
     * public-key path.
     */
    public static byte[] rsaPrivateDecrypt(byte[] data, byte[] key) throws Exception {
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        return rsaDecryptBlocks(data, keyFactory, privateKey);
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo-encoded key, so it can reverse data that was encrypted
     * with the matching private key.
     */
    public static byte[] rsaPublicDecrypt(byte[] data, byte[] key) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(key));
        return rsaDecryptBlocks(data, keyFactory, publicKey);
    }

    // decrypts the data in 128-byte blocks
    private static byte[] rsaDecryptBlocks(byte[] encryptedData, KeyFactory keyFactory, Key key) throws Exception {
        // The transformation is just "RSA", so the provider's default mode and padding apply.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(2, key);
        int len = encryptedData.length;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Throwable primaryError = null;

            try {
                // The input is cut into 128-byte slices, each decrypted by its own doFinal, which
                // resets the cipher; for 300 bytes the slices are 128, 128 and 44 bytes.
                for (int i = 0; len - i * 128 > 0; ++i) {
                    byte[] cache;
                    if (len - i * 128 > 128) {
                        cache = cipher.doFinal(encryptedData, i * 128, 128);
                    } else {
                        cache = cipher.doFinal(encryptedData, i * 128, len - i * 128);
                    }

                    baos.write(cache);
                }

                return baos.toByteArray();
            } catch (Throwable t) {
                // This try, catch and finally structure mirrors try-with-resources: a close
                // failure is added as suppressed to a primary error rather than replacing it.
                primaryError = t;
                throw t;
            } finally {
                if (baos != null) {
                    if (primaryError != null) {
                        try {
                            baos.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        baos.close();
                    }
                }

            }
        } catch (IOException e) {
            // Only IOException is wrapped; cipher exceptions pass through the declared throws
            // Exception.
            throw new RuntimeException(e);
        }
    }

    public static String md5(String str) {
        // Uses the platform default charset, so the same non-ASCII name can hash to different
        // resource names on differently configured machines.
        return digestHex(str, Charset.defaultCharset());
    }

    private static String digestHex(String source, Charset charset) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source.getBytes(charset));
            byte[] byteBuffer = messageDigest.digest();
            char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            char[] str = new char[32];
            int k = 0;

            // Writes each of the 16 digest bytes as two lowercase hex digits, high nibble first;
            // byte 0x3f gives "3f". The & 15 masks away the sign bits that >>> leaves on a
            // promoted negative byte.
            for (int i = 0; i < 16; ++i) {
                byte byte0 = byteBuffer[i];
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 15];
                str[k++] = HEX_DIGITS[byte0 & 15];
            }

            return new String(str);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }
}
