/*
 * Reads encrypted templates and class bytes from a classpath template directory and decrypts them
 * with an RSA public key in 128-byte blocks. The static block must run first, because the path
 * fields hold Base64 text until it decodes them. loadTemplate reads the key, runs verifyLicense,
 * decrypts the template, and recursively splices in each include directive. verifyLicense checks a
 * signature over a licence resource at most once per window tracked in the shared static
 * lastVerifyTime. readResourceBytes reads jar entries as streams and loose files directly.
 */
package org.jeecg.modules.jmreport.plugin.utils;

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
import java.security.PrivateKey;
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

public class CryptoUtils {
    private static final Log log = LogFactory.getLog(CryptoUtils.class);
    /**
     * templateDir and publicKeyPath are public and mutable, so reassigning them after class
     * initialisation changes where later reads look.
     */
    public static String templateDir = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";
    public static String publicKeyPath = "am1yZXBvcnQuZGVzcmVwb3J0LnBhc3NfcGVt";
    private static String licenseFilePath = "L2NlcnQvcHVibGljQ2VydHMua2V5c3RvcmU=";
    private static String signaturePath = "am1yZXBvcnQuZGVzcmVwb3J0LmNlcl9wZW1fc2ln";
    /**
     * Starts at zero, so the first verification always runs, because the current time minus zero
     * exceeds the window.
     */
    private static long lastVerifyTime = 0L;
    /**
     * A 128-byte chunk equals the ciphertext length of a 1024-bit RSA key.
     */
    private static final int BLOCK_SIZE = 128;

    static{
        templateDir = new String(Base64.decodeBase64(templateDir));
        publicKeyPath = new String(Base64.decodeBase64(publicKeyPath));
        licenseFilePath = new String(Base64.decodeBase64(licenseFilePath));
        signaturePath = new String(Base64.decodeBase64(signaturePath));
    }

    /**
     * The key is reread and verification attempted on every call, including each recursive
     * include. The resource name drops the extension and turns slashes into dots, e.g.
     * "a/b/main.ftl" becomes "a.b.main". fileName must contain a dot, or substring throws.
     */
    public static String loadTemplate(String fileName) {
        byte[] pass = readTemplateBytes(publicKeyPath);
        verifyLicense(pass);
        //解密文件
        String encFileName = fileName.substring(0, fileName.lastIndexOf(".")).replace("/", ".");
        String ftlContent = new String(CryptoUtils.readAndDecrypt(encFileName, pass), StandardCharsets.UTF_8);
        // An empty result from a missing resource or failed decryption is returned unchanged, with
        // no include scan.
        if (!ftlContent.isEmpty()) {
            // Keeps the trailing slash, e.g. "a/b/" for "a/b/main.ftl"; the value is empty when
            // there is no slash.
            String basePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);
            Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
            Matcher matcher = pattern.matcher(ftlContent);
            while (matcher.find()) {
                String path = matcher.group(1);
                if (null == path || path.isEmpty()) {
                    continue;
                }
                // "./x.ftl" and "x.ftl" both become "a/b/x.ftl", while a path starting with "/" is
                // used as is.
                if (path.startsWith("./")) {
                    path = basePath + path.substring(2);
                } else if (!path.startsWith("/")) {
                    path = basePath + path;
                }
                String depFtlContent = loadTemplate(path);
                // The first remaining match is always the one just found, because earlier ones
                // were already replaced. quoteReplacement keeps "$" and backslashes in the
                // included text literal, and the matcher is rebuilt because the content changed.
                ftlContent = matcher.replaceFirst(Matcher.quoteReplacement(depFtlContent));
                matcher = pattern.matcher(ftlContent);
            }
        }
        return ftlContent;
    }

    /**
     * 授权验证
     */
    private static void verifyLicense(byte[] pass) {
        // A true result from this reflective call skips all checks; null or false continues.
        Boolean inBiz = (Boolean) PluginInvoker.getInstance().invokeMethod("am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMucHJpbnRfbWFjaGluZQ==", "cGx1Z2luLnV0aWxzLk1hY2hpbmVSc2FVdGls", "isInJeecgBiz");
        if (null != inBiz && inBiz) {
            return;
        }
        // Without a key there is nothing to verify against, so the check is skipped.
        if (null == pass || pass.length == 0) {
            return;
        }
        //防止密钥频繁校验, 12小时内只校验一次
        if (System.currentTimeMillis() - lastVerifyTime < 43200000L) {
            return;
        }
        try {
            // Read from a path outside templateDir. If it is absent, the method returns without
            // setting lastVerifyTime, so the next call tries again.
            byte[] licFileByte = readResourceBytes("", licenseFilePath);
            if (null == licFileByte) {
                return;
            }
            //读取KEY
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pass);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            //验证文件的数字签名
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(licFileByte);
            // The expected signature is itself a template resource. On a mismatch the method
            // prints a message and halts the JVM at once, skipping shutdown hooks.
            if (!signature.verify(CryptoUtils.readTemplateBytes(signaturePath))) {
                System.err.println(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls"), StandardCharsets.UTF_8));
                Runtime.getRuntime().halt(0);
            }
            // Only a successful check opens the 12-hour window. Any exception, such as an invalid
            // key encoding, is swallowed and leaves the time unchanged.
            lastVerifyTime = System.currentTimeMillis();
        } catch (Exception e){
        }
    }

    /**
     * Never returns null. A missing or empty resource or a decryption error gives an empty array,
     * which the class loader treats as not found.
     */
    public static byte[] readAndDecrypt(String fileName, byte[] pass){
        byte[] bytes = readTemplateBytes(fileName);
        if (null == bytes || bytes.length == 0) {
            return "".getBytes();
        }
        try {
            return CryptoUtils.rsaPublicDecrypt(bytes, pass);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return "".getBytes();
    }


    /**
     * Resolution follows Class.getResource: a leading slash in templateDir means the classpath
     * root, otherwise the package of this class.
     */
    public static byte[] readTemplateBytes(String fileName) {
        return readResourceBytes(templateDir, fileName);
    }

    /**
     * 从classpath读取资源byte[]
     */
    public static byte[] readResourceBytes(String customDir, String fileName) {
        byte[] fileData = null;
        if (null == customDir) {
            customDir = "";
        }
        URL fileUrl = CryptoUtils.class.getResource(customDir + fileName);
        if (null == fileUrl) {
            return null;
        }
        String encFilePath = Objects.requireNonNull(fileUrl).getPath();
        // Jar paths are read as a stream only when they start with "file:" or "nested:"; any other
        // jar path leaves the result null.
        if (encFilePath.contains("jar!")) {
            if (encFilePath.trim().startsWith("file:") || encFilePath.trim().startsWith("nested:")) {
                InputStream encFileIs = CryptoUtils.class.getResourceAsStream(customDir + fileName);
                if (null != encFileIs) {
                    try {
                        fileData = FileIoUtils.readStream(encFileIs);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            // URI.getPath decodes escapes such as "%20", which URL.getPath would leave in the file
            // name.
            fileData = FileIoUtils.readFile(new File(URI.create(fileUrl.toString()).getPath()));
        }
        return fileData;
    }

    /**
     * The key is right-padded with '0' to a multiple of 16, e.g. 10 chars gain 6. The encoded
     * bytes must then be 16, 24 or 32 long for AES. Any failure returns null rather than throwing.
     */
    public static byte[] aesDecrypt(byte[] msg, char[] key) {
        if(key == null){
            throw new IllegalArgumentException("key is null");
        }
        int mod = key.length % 16;
        if(mod > 0){
            mod = 16 - mod;
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < mod; i++) {
                keyBuilder.append("0");
            }
            key = CryptoUtils.concatChars(key,keyBuilder.toString().toCharArray());
        }
        byte[] original = null;
        try {
            byte[] raw = FileIoUtils.encodeChars(key);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            original = cipher.doFinal(msg);
        }catch(Exception ignored){

        }
        return original;
    }

    /**
     * Copies the arrays in argument order, e.g. lengths 10 and 6 give 16 with the second starting
     * at index 10. A null element throws NullPointerException.
     */
    public static char[] concatChars(char[] ...bts){
        int lenght = 0;
        for(char[] b : bts){
            lenght += b.length;
        }
        char[] bt = new char[lenght];
        int lastLength = 0;
        for(char[] b : bts){
            System.arraycopy(b, 0, bt, lastLength, b.length);
            lastLength += b.length;
        }
        return bt;
    }

    /**
     * <p>
     * 私钥解密
     * </p>
     *
     * @param data 已加密数据
     * @param key  私钥(PKCS8编码)
     */
    public static byte[] rsaPrivateDecrypt(byte[] data, byte[] key) throws Exception {
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

        return rsaDecryptBlocks(data, keyFactory, privateKey);
    }

    /**
     * <p>
     * 公钥解密
     * </p>
     *
     * @param data 已加密数据
     * @param key  公钥(X.509编码)
     */
    public static byte[] rsaPublicDecrypt(byte[] data, byte[] key) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
        PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
        return rsaDecryptBlocks(data, keyFactory, pubKey);
    }

    /**
     * Each chunk is decrypted with its own doFinal and the plaintexts are concatenated, e.g. 300
     * bytes gives chunks at 0, 128 and 256, the last 44 long. The key may be public or private,
     * and Cipher uses the provider's default mode and padding for the algorithm name.
     */
    private static byte[] rsaDecryptBlocks(byte[] data, KeyFactory keyFactory, Key privateKey) throws Exception {

        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        int inputLength = data.length;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int i = 0;
            int offset = 0;
            byte[] cache;

            while (inputLength - offset > 0) {
                if (inputLength - offset > BLOCK_SIZE) {
                    cache = cipher.doFinal(data, offset, BLOCK_SIZE);
                } else {
                    cache = cipher.doFinal(data, offset, inputLength - offset);
                }

                out.write(cache);
                i++;
                // The offset comes from the block count, not the output length, because plaintext
                // chunks are shorter than ciphertext chunks.
                offset = i * BLOCK_SIZE;
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Wraps the checked exception declared by the stream's close.
            throw new RuntimeException(e);
        }
    }


    public static byte[] md5(byte[] bytes) throws Exception {

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);

        return md.digest();
    }


    public static String md5Base64(byte[] bytes) throws Exception {

        // Null or empty input yields null, not the digest of no bytes.
        if (bytes == null || bytes.length == 0)
            return null;

        return base64Encode(md5(bytes));
    }


    public static String base64Encode(byte[] bytes) {

        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

}
