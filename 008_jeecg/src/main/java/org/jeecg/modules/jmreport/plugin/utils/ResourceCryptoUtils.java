/*
 * Loads encrypted templates from the classpath, decrypts them with an RSA public key in 128-byte
 * blocks, and inlines their include directives recursively. Before each load it may verify a
 * license file against a SHA256withRSA signature, at most once per 12 hours, and halts the JVM if
 * the check fails. The resource paths are kept Base64-encoded and decoded once in the static
 * initializer. AES decryption, character concatenation and MD5/Base64 helpers are also provided.
 */
package org.jeecg.modules.jmreport.plugin.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

public class ResourceCryptoUtils {

    private static final Log log = LogFactory.getLog(ResourceCryptoUtils.class);


    /**
     * Every name passed to readResource is prefixed with templateDir. These public fields hold
     * decoded values once the class has been initialized.
     */
    public static String templateDir = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";
    public static String publicKeyPath = "am1yZXBvcnQuZGVzcmVwb3J0LnBhc3NfcGVt";
    private static String licenseFilePath = "L2NlcnQvcHVibGljQ2VydHMua2V5c3RvcmU=";
    private static String signaturePath = "am1yZXBvcnQuZGVzcmVwb3J0LmNlcl9wZW1fc2ln";
    /**
     * Starting at 0 means the first check always runs past the 12-hour gate. After a successful
     * check, later calls within the window return early.
     */
    private static long lastVerifiedTime = 0L;

    static {
        templateDir = new String(Base64.decodeBase64(templateDir));
        publicKeyPath = new String(Base64.decodeBase64(publicKeyPath));
        licenseFilePath = new String(Base64.decodeBase64(licenseFilePath));
        signaturePath = new String(Base64.decodeBase64(signaturePath));
    }


    /**
     * The resource name is the template name without its extension, with slashes turned into dots.
     * For example, "a/b/page.ftl" becomes "a.b.page". A name with no "." makes substring(0, -1)
     * throw StringIndexOutOfBoundsException.
     */
    public static String loadTemplate(String name) {
        byte[] publicKey = readResource(publicKeyPath);
        verifyLicenseSignature(publicKey);

        String resourceName = name.substring(0, name.lastIndexOf("."));
        resourceName = resourceName.replace("/", ".");
        // A missing or undecryptable resource yields an empty string, which skips include
        // processing and is returned as is.
        String text = new String(decryptResourceWithPublicKey(resourceName, publicKey), StandardCharsets.UTF_8);
        if (!text.isEmpty()) {
            // root is the directory part with its trailing slash, so "a/b/page.ftl" gives "a/b/",
            // and a name without a slash gives "".
            String root = name.substring(0, name.lastIndexOf("/") + 1);
            Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String template = matcher.group(1);
                if (null != template && !template.isEmpty()) {
                    // Relative includes resolve against root: "./c.ftl" and "c.ftl" both become
                    // "a/b/c.ftl". A leading "/" is kept, so "/x/y.ftl" maps to resource ".x.y".
                    if (template.startsWith("./")) {
                        template = root + template.substring(2);
                    } else if (!template.startsWith("/")) {
                        template = root + template;
                    }
                    // The recursive load runs the license check again, but within the 12-hour
                    // window that call returns early.
                    template = loadTemplate(template);
                    // replaceFirst replaces the current match, because each rescan starts from the
                    // beginning and earlier includes are already gone. quoteReplacement keeps "$"
                    // and "\" in the included text literal.
                    text = matcher.replaceFirst(Matcher.quoteReplacement(template));
                    // The text changed length, so a new matcher is needed. The inlined text holds
                    // no unexpanded includes, because the recursive call already expanded them.
                    matcher = pattern.matcher(text);
                }
            }
        }
        return text;
    }


    /**
     * 128 bytes is the ciphertext size of one block under a 1024-bit RSA key.
     */
    private static final int RSA_BLOCK_SIZE = 128;

    private static void verifyLicenseSignature(byte[] publicKey) {
        // No arguments are passed, so findMethod matches only a zero-parameter method. A true
        // result skips the whole check.
        Boolean aBoolean = (Boolean) PluginInvoker.getInstance().invokeMethod("am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMucHJpbnRfbWFjaGluZQ==", "cGx1Z2luLnV0aWxzLk1hY2hpbmVSc2FVdGls", "isInJeecgBiz");
        if (null != aBoolean && aBoolean) {
            return;
        }
        if (null == publicKey || publicKey.length == 0) {
            return;
        }

        //12个小时检测一次
        if (System.currentTimeMillis() - lastVerifiedTime < 1000 * 60 * 60 * 12) {
            return;
        }

        try {
            // The empty base path means the license path is used without the templateDir prefix,
            // unlike the signature, which goes through readResource.
            byte[] license = readResourceBytes("", licenseFilePath);
            if (null == license) {
                return;
            }

            // 使用公钥 验证签名
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKeyObject = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKeyObject);
            signature.update(license);

            boolean isValid = signature.verify(readResource(signaturePath));
            if (!isValid) {
                System.err.println(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls"), StandardCharsets.UTF_8));
                // Runtime.halt stops the JVM at once without running shutdown hooks or finalizers.
                Runtime.getRuntime().halt(0);
            }
            // The timestamp is updated only after a valid signature, so an early return above
            // leaves the next call still checking.
            lastVerifiedTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Both a missing resource and a decryption error yield an empty array, so callers cannot tell
     * them apart.
     */
    public static byte[] decryptResourceWithPublicKey(String resourceName, byte[] publicKey) {

        byte[] encryptedBytes = readResource(resourceName);
        if (null == encryptedBytes || encryptedBytes.length == 0) {
            return "".getBytes();
        }

        try {
            return decryptWithPublicKey(encryptedBytes, publicKey);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return "".getBytes();
    }


    public static byte[] readResource(String resourceName) {
        return readResourceBytes(templateDir, resourceName);
    }

    public static byte[] readResourceBytes(String basePath, String fileName) {
        byte[] bytes = null;

        // A null base path is treated as "", so fileName alone is resolved.
        if (null == basePath) {
            basePath = "";
        }
        URL fileURL = ResourceCryptoUtils.class.getResource(basePath + fileName);
        if (null == fileURL) {
            return null;
        }
        String path = Objects.requireNonNull(fileURL).getPath();
        // Inside a jar, bytes are read through getResourceAsStream only for URL paths starting
        // with "file:" or "nested:". Any other jar path leaves bytes null.
        if (path.contains("jar!")) {
            if (path.trim().startsWith("file:") || path.trim().startsWith("nested:")) {
                InputStream inputStream = ResourceCryptoUtils.class.getResourceAsStream(basePath + fileName);
                if (null != inputStream) {
                    try {
                        bytes = FileIoUtils.readStream(inputStream);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }

            }
        } else {
            File file;
            try {
                // Going through the URI unescapes sequences such as %20. The raw path is used only
                // when that conversion throws.
                file = new File(fileURL.toURI());
            } catch (Exception e) {
                file = new File(path);
            }
            bytes = FileIoUtils.readFile(file);
        }
        return bytes;
    }


    /**
     * 密码构建aes密钥
     *
     * @param content 要解密的内容
     * @param key     密码 将密码字节转换成字符
     */
    public static byte[] decryptAes(byte[] content, char[] key) {
        // The key is padded with '0' characters to a multiple of 16: 10 characters gain 6 and 20
        // gain 12. After UTF-8 encoding, the byte length must still be a valid AES key size. Any
        // failure returns null.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        //保证字符长度是16的整数倍
        final int chunk = 16;
        int len = key.length % chunk;
        if (len > 0) {
            int flag = chunk - len;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < flag; i++) {
                sb.append("0");
            }
            key = concatChars(key, sb.toString().toCharArray());
        }

        byte[] result = null;
        try {
            // encodeChars encodes a copy and zeroes its buffers, leaving the caller's array
            // unchanged.
            byte[] keyBytes = FileIoUtils.encodeChars(key);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes,
                    "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            result = cipher.doFinal(content);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Arrays are copied in argument order into one array of their total length. A null element
     * throws NullPointerException.
     */
    public static char[] concatChars(char[]... chs) {
        int l = 0;
        for (char[] ch : chs) {
            l += ch.length;
        }

        char[] result = new char[l];
        int pos = 0;
        for (char[] ch : chs) {
            System.arraycopy(ch, 0, result, pos, ch.length);
            pos += ch.length;
        }
        return result;
    }


    /**
     * 使用私钥解密
     *
     * @param encryptedBytes 密文
     * @param privateKayBytes 私钥字节
     * @return 解密后的数据
     */
    public static byte[] decryptWithPrivateKey(byte[] encryptedBytes, byte[] privateKayBytes)
            throws Exception {
        // The private key must be PKCS#8 encoded, and the public key in decryptWithPublicKey must
        // be X.509 encoded.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKayBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return rsaDecrypt(encryptedBytes, keyFactory, keyFactory.generatePrivate(keySpec));
    }

    /**
     * 使用公钥解密
     *
     * @param encryptedBytes 密文
     * @param publicKeyBytes 公钥字节
     * @return 解密后的数据
     */
    public static byte[] decryptWithPublicKey(byte[] encryptedBytes, byte[] publicKeyBytes)
            throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return rsaDecrypt(encryptedBytes, keyFactory,
                keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes)));
    }

    /**
     * rsa解密.
     *
     * @param encryptedBytes 密文
     * @return 解密后的数据
     */
    private static byte[] rsaDecrypt(byte[] encryptedBytes, KeyFactory keyFactory, Key key)
            throws Exception {
        //通过Cipher的getInstance(java.lang.String transformation)静态方法得到一个Cipher对象
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        //Cipher.init(int opmode, Key key)。此方法初始化 Cipher，获得上下文参数。DECRYPT_MODE指示 Cipher 为解密模式。
        cipher.init(Cipher.DECRYPT_MODE, key);
        //获取密文长度
        int inputLen = encryptedBytes.length;
        // Each block is decrypted with a separate doFinal call and the results are concatenated.
        // For example, 384 bytes give blocks at offsets 0, 128 and 256, and the loop ends when
        // offSet reaches 384.
        int offSet = 0;
        byte[] cache;
        int i = 0;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            //对密文分段解密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > RSA_BLOCK_SIZE) {
                    cache = cipher.doFinal(encryptedBytes, offSet, RSA_BLOCK_SIZE);
                } else {
                    cache = cipher.doFinal(encryptedBytes, offSet, inputLen - offSet);
                }
                //写入缓冲中
                bos.write(cache);
                i++;
                //设置下一段的开始位置
                offSet = i * RSA_BLOCK_SIZE;
            }
            // 从缓冲中获取二进制码
            return bos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream is declared to throw IOException on close, so this only turns
            // that checked exception into an unchecked one.
            throw  new RuntimeException(e);
        }
    }

    public static byte[] md5(byte[] data) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);
        return md5.digest();
    }

    public static String md5Base64(byte[] data) throws Exception {
        // Null or empty input returns null rather than the digest of zero bytes.
        if (data == null || data.length == 0) {
            return null;
        }
        data = md5(data);
        return base64Encode(data);
    }

    /**
     * Uses the JDK basic encoder: padded output with no line breaks.
     */
    public static String base64Encode(byte[] data) {
        java.util.Base64.Encoder base64Encoder = java.util.Base64.getEncoder();
        return base64Encoder.encodeToString(data);
    }
}
