/*
 * Reads encrypted resources from a template folder on the classpath and decrypts them with an RSA
 * public key read from the same folder. loadTemplate reads the key, runs a signature check at most
 * every twelve hours, decrypts the template and then inlines each include directive by loading the
 * named template recursively. readResource reads a classpath resource either as a plain file or
 * from inside an archive. Helpers for AES decryption, MD5 digests and Base64 encoding sit beside
 * these.
 */
package org.jeecg.modules.jmreport.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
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

public class TemplateCrypto {

    private static final Log LOG = LogFactory.getLog(TemplateCrypto.class);

    /**
     * These four fields hold Base64 text until the static block below replaces each one with its
     * decoded string.
     */
    public static String templatePath = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";
    public static String templateKeyPath = "am1yZXBvcnQuZGVzcmVwb3J0LnBhc3NfcGVt";
    private static String signedResourcePath = "L2NlcnQvcHVibGljQ2VydHMua2V5c3RvcmU=";
    private static String signaturePath = "am1yZXBvcnQuZGVzcmVwb3J0LmNlcl9wZW1fc2ln";
    /**
     * Time of the last successful signature check; zero forces a check on the first call.
     */
    private static long lastVerifiedTime = 0L;

    static {
        // Decoding runs once at class initialization, before any static method can read these
        // fields.
        templatePath = new String(Base64.decodeBase64(templatePath));
        templateKeyPath = new String(Base64.decodeBase64(templateKeyPath));
        signedResourcePath = new String(Base64.decodeBase64(signedResourcePath));
        signaturePath = new String(Base64.decodeBase64(signaturePath));
    }

    /**
     * One RSA ciphertext block is as long as the key modulus, so 128 bytes matches a 1024-bit key;
     * a key of another size would split blocks at the wrong offsets.
     */
    private static final int RSA_BLOCK_SIZE = 128;

    /**
     * The parameter shadows the static templatePath field and must contain a "."; for example
     * "a/b/report.ftl" reads resource "a.b.report", and an include of "./part.ftl" inside it
     * resolves to "a/b/part.ftl".
     */
    public static String loadTemplate(String templatePath) {
        // The key is read again on every call, including each recursive include.
        byte[] publicKey = readTemplateBytes(templateKeyPath);
        verifySignature(publicKey);
        String className = templatePath.substring(0, templatePath.lastIndexOf(".")).replace("/", ".");
        byte[] key = decryptResource(className, publicKey);
        // A failed or missing decryption yields an empty array, so the content is empty and is
        // returned without include processing.
        String content = new String(key, StandardCharsets.UTF_8);
        if (!content.isEmpty()) {
            String templateFolder = templatePath.substring(0, templatePath.lastIndexOf("/") + 1);
            Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String filePath = matcher.group(1);
                if (null == filePath || filePath.isEmpty()) {
                    continue;
                }
                // Both "./x" and "x" are taken relative to the current template's folder; a path
                // starting with "/" is kept as it is.
                if (filePath.startsWith("./")) {
                    filePath = templateFolder + filePath.substring(2);
                } else if (!filePath.startsWith("/")) {
                    filePath = templateFolder + filePath;
                }

                String fileContent = loadTemplate(filePath);
                // replaceFirst swaps the current match because earlier ones are already replaced;
                // quoteReplacement keeps "$" and "\" in the included text literal, and a new
                // matcher is needed because the content changed.
                content = matcher.replaceFirst(Matcher.quoteReplacement(fileContent));
                matcher = pattern.matcher(content);
            }
        }
        return content;
    }

    /**
     * Returns early for an empty key or a success less than twelve hours ago; a missing signed
     * resource or any exception also returns quietly and leaves lastVerifiedTime unchanged, so the
     * next call checks again.
     */
    private static void verifySignature(byte[] publicKey) {

        if (null == publicKey || publicKey.length == 0) {
            return;
        }

        // 12小时校验一次
        long twelveHours = 1000L * 60L * 60L * 12L;
        long block = System.currentTimeMillis() - lastVerifiedTime;
        if (block < twelveHours) {
            return;
        }

        try {
            byte[] bytes = readResource("",signedResourcePath);
            if (null == bytes) {
                return;
            }

            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKey));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(bytes);

            byte[] signature = readTemplateBytes(signaturePath);
            // On a failed check the decoded message goes to stderr and Runtime.halt stops the JVM
            // at once with status 0, without running shutdown hooks.
            if (!sig.verify(signature)) {
                System.err.println(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls"), StandardCharsets.UTF_8));
                Runtime.getRuntime().halt(0);
            } else {
                lastVerifiedTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // 校验异常时忽略
        }
    }

    /**
     * Returns an empty array rather than null for a missing or empty resource and for a decryption
     * error, so callers test the length.
     */
    public static byte[] decryptResource(String path, byte[] publicKey) {

        byte[] bytes = readTemplateBytes(path);
        if (null == bytes || bytes.length == 0) {
            return "".getBytes();
        }

        byte[] decrypt;
        try {
            decrypt = rsaDecryptPublic(bytes, publicKey);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return "".getBytes();
        }
        return decrypt;
    }

    public static byte[] readTemplateBytes(String fileName) {
        return readResource(templatePath, fileName);
    }

    /**
     * Resolves the name against this class; a null path counts as empty, and a resource that is
     * not found gives null.
     */
    public static byte[] readResource(String path, String fileName) {
        byte[] bytes = null;
        if (null == path) {
            path = "";
        }
        URL url = TemplateCrypto.class.getResource(path + fileName);

        if (null == url) {
            return null;
        }
        String urlString= Objects.requireNonNull(url).getPath();

        // A path containing "jar!" lies inside an archive and is read as a stream, but only when
        // it starts with "file:" or "nested:"; other archive paths leave bytes null.
        if (urlString.contains("jar!")) {
            if (url.getPath().trim().startsWith("file:") || urlString.trim().startsWith("nested:")) {
                InputStream templateStream = TemplateCrypto.class.getResourceAsStream(path + fileName);
                if (null != templateStream) {
                    try {
                        bytes = FileUtils.readStream(templateStream);
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            // URI.getPath decodes escapes such as %20, so folders whose names contain spaces
            // resolve to the real file.
            bytes = FileUtils.readFile(new File(URI.create(url.toString()).getPath()));
        }

        return bytes;
    }

    /**
     * Pads the key with '0' characters to a multiple of 16 and uses its UTF-8 bytes as the AES
     * key; any failure, such as a key length AES does not accept, returns null.
     */
    public static byte[] aesDecrypt(byte[] bytes, char[] key) {

        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // For example, a 10-char key gives 10 % 16 = 10, so 6 zeros are added to reach 16 chars.
        int i = key.length % 16;
        if (i > 0) {
            int count = 16 - i;
            StringBuilder strAddAfter = new StringBuilder();
            for (int j = 0; j < count; j++) {
                strAddAfter.append("0");
            }
            char[] suffix = strAddAfter.toString().toCharArray();
            key = concatChars(key, suffix);
        }

        byte[] decrypted = null;
        try {
            byte[] seed = FileUtils.encodeUtf8Bytes(key);
            SecretKeySpec keySpec = new SecretKeySpec(seed, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decrypted = cipher.doFinal(bytes);
        } catch (Exception e) {
            // ignore
        }
        return decrypted;
    }

    /**
     * Copies the arrays in argument order into one new array sized to their total length.
     */
    public static char[] concatChars(char[]... As) {
        int aLen = 0;
        for (char[] A : As) {
            aLen += A.length;
        }
        char[] C = new char[aLen];
        int offSet = 0;
        for (char[] A : As) {
            System.arraycopy(A, 0, C, offSet, A.length);
            offSet += A.length;
        }
        return C;
    }

    /**
     * 使用私钥分段解密
     *  @param encryptedData
     *            加密的byte数据
     * @param privateKey
     *            私钥
     */
    public static byte[] rsaDecryptPrivate(byte[] encryptedData, byte[] privateKey) throws Exception {
        // The private key is expected as PKCS#8-encoded bytes.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Key privateK = keyFactory.generatePrivate(keySpec);

        return rsaDecryptBlocks(encryptedData, keyFactory, privateK);
    }

    /**
     * 使用公钥分段解密
     * @param encryptedData
     *            加密的byte数据
     * @param publicKey
     *            公钥
     */
    public static byte[] rsaDecryptPublic(byte[] encryptedData, byte[] publicKey)
            throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The public key is expected as X.509 SubjectPublicKeyInfo bytes.
        Key publicK = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        return rsaDecryptBlocks(encryptedData, keyFactory, publicK);
    }

    /**
     * 使用指定密钥分段解密
     *
     * @param encryptedData
     *            加密的byte数据
     */
    private static byte[] rsaDecryptBlocks(byte[] encryptedData, KeyFactory keyFactory, Key key) throws  Exception {
        // getAlgorithm returns "RSA", so the cipher takes the provider's default mode and padding
        // for RSA.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        int maxLength = encryptedData.length;

        byte[] cache;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int offSet = 0;
            int i = 0;
            // 对数据分段解密
            while (maxLength - offSet > 0) {
                // Each block is decrypted on its own: 384 bytes of input give blocks at offsets 0,
                // 128 and 256, and a shorter final block is passed as it stands.
                if (maxLength - offSet > RSA_BLOCK_SIZE) {
                    cache = cipher.doFinal(encryptedData, offSet, RSA_BLOCK_SIZE);
                } else {
                    cache = cipher.doFinal(encryptedData, offSet,maxLength - offSet);
                }
                out.write(cache);
                i++;
                // The offset is recomputed from the block count rather than added to.
                offSet = i * RSA_BLOCK_SIZE;
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MD5摘要
     */
    public static byte[] md5(byte[] aByte) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(aByte);
        return md.digest();
    }

    /**
     * MD5摘要且结果为base64，空输入返回null
     */
    public static String md5Base64(byte[] aByte) throws Exception {
        // Null or empty input gives null instead of the digest of empty data.
        return (aByte == null || aByte.length == 0) ? null : base64Encode(md5(aByte));
    }

    /**
     * Base64编码
     */
    public static String base64Encode(byte[] aByte) {
        // Uses the standard Base64 alphabet with "=" padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(aByte);
    }
}
