/*
 * Reads encrypted FreeMarker templates stored as classpath resources under a fixed prefix.
 * readTemplate loads an RSA public key from a key resource and finds the content resource by the
 * MD5 hex of the template path in dotted form. It decrypts that content in 128-byte blocks and
 * then inlines every <#include> target recursively, resolving relative paths against the
 * template's folder. Resources are read straight from the file system, or through a stream when
 * they sit inside a jar. AES and private-key decryption and MD5 hashing are also exposed as static
 * helpers.
 */
package org.jeecg.modules.template.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

public class EncryptedTemplateLoader {

    private static final Log log = LogFactory.getLog(EncryptedTemplateLoader.class);
    /**
     * The prefix is stored Base64-encoded and decoded once in the static block, before any lookup
     * uses it. Every resource name is appended directly after the decoded prefix.
     */
    public static String resourcePrefix = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";
    static {
        resourcePrefix = new String(Base64.decodeBase64(resourcePrefix));
    }

    /**
     * Each RSA ciphertext block is as long as the key modulus, so this value must match the key
     * size; 128 bytes fits a 1024-bit key.
     */
    private static final int blockSize = 128; //分段解密时每段的最大byte数(128 = 0x80)

    public static String readTemplate(String contentPath, String key) {

        // The key resource's bytes are used as an X.509-encoded RSA public key.
        byte[] decryptedKeyData = loadResourceBytes(key);
        // For example, "drag/view/index.ftl" becomes "drag.view.index", and its MD5 hex string is
        // the name of the resource that holds the encrypted template.
        String compiledKey = md5(toDottedPath(contentPath));

        // If the content is missing or decryption fails, the pass fallback comes back, and the
        // include scan below is skipped when the decoded text is empty.
        String text = new String(decryptWithKeyResource(compiledKey, decryptedKeyData), StandardCharsets.UTF_8);

        // 2. Check if there are nested templates using include tag
        // <#include "subPath/main/power-menu.ftl">
        if (!text.isEmpty()) {
            // The folder keeps its trailing slash; for example, "drag/view/index.ftl" gives
            // "drag/view/".
            String rootPath = contentPath.substring(0, contentPath.lastIndexOf("/") + 1);
            // The group captures the quoted path, and the pattern also accepts optional slashes
            // before the closing '>'.
            String includePathPattern = "<#include\\s+\"(.*)\"\\s*/*>";
            Pattern pattern = Pattern.compile(includePathPattern);
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                String includePath = m.group(1);
                if (null == includePath || includePath.isEmpty()) {
                    continue;
                }

                // 处理路径 相对的 路径点
                if (includePath.startsWith("./")) {
                    // With root "drag/view/", both "./a.ftl" and "a.ftl" resolve to
                    // "drag/view/a.ftl", while "/x/a.ftl" is kept as written.
                    includePath = rootPath + includePath.substring(2);
                } else if (!includePath.startsWith("/")) {
                    includePath = rootPath + includePath;
                }

                // nested template
                String externalContent = readTemplate(includePath, key);
                // The included text is already fully expanded, because the recursive call inlines
                // its own includes. replaceFirst therefore swaps out the tag just found, and
                // quoteReplacement keeps any '$' or '\' in that text literal. A new matcher is
                // needed because the text has changed.
                text = m.replaceFirst(Matcher.quoteReplacement(externalContent));
                m = pattern.matcher(text);
            }
        }

        return text;
    }

    /**
     * "mb/drag-bin/design/drag-form-design.ftl" ---- "mb.drag-bin.design.drag-form-design"
     */
    public static String toDottedPath(String fileName) {
        // The extension is cut at the last dot, and normalize folds "." and ".." segments before
        // separators become dots. A name without a dot makes substring throw, because lastIndexOf
        // returns -1.
        String afterSuffix = fileName.substring(0, fileName.lastIndexOf("."));
        return Paths.get(afterSuffix).normalize().toString().replace(File.separator, ".");
    }

    public static byte[] decryptWithKeyResource(String name, byte[] key) {
        byte[] content = loadResourceBytes(name);
        // This fallback is returned both for missing content and for any decryption failure, so
        // callers get bytes instead of an exception.
        byte[] pass = "".getBytes();
        if (null == content || content.length == 0) {
            return pass;
        }

        try {
            return decryptWithPublicKey(content, key);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return pass;
        }
    }

    public static byte[] loadResourceBytes(String name) {
        byte[] bytes = null;
        //必须使用getResource, 通过resourcePrefix找到对应的文件路径
        String path = Objects.requireNonNull(EncryptedTemplateLoader.class.getResource(resourcePrefix + name)).getPath();
        // A resource inside a jar has a URL path containing "jar!" that cannot be opened as a
        // file, so it is read through a stream. A jar path that starts with neither "file:" nor
        // "nested:" leaves bytes null.
        if (path.contains("jar!")) {
            if (path.trim().startsWith("file:") || path.trim().startsWith("nested:")) {
                //单独加载
                InputStream resourceAsStream = EncryptedTemplateLoader.class.getResourceAsStream(resourcePrefix + name);
                if (null != resourceAsStream) {
                    try {
                        bytes = StreamUtil.read(resourceAsStream);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            // A resource in a plain directory is read straight from its file path.
            bytes = StreamUtil.read(new File(path));
        }

        return bytes;
    }

    /**
     * The key chars must be hex digits, and they are right-padded with '0' to a multiple of 16.
     * For example, a 20-char key gets 12 zeros, making 32 hex chars that decode to a 16-byte
     * AES-128 key. Any failure during decryption is swallowed, and the method then returns null.
     */
    public static byte[] decryptAes(byte[] content, char[] key) {
        byte[] decodeData = null;
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        int keyLen = key.length;
        int remainder = keyLen % 16;
        if (remainder > 0) {
            int padLength = 16 - remainder;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < padLength; i++) {
                s.append("0");
            }
            key = concatChars(key, s.toString().toCharArray());       //后面补0
        }
        try {
            byte[] keyData = StreamUtil.decodeHex(key);
            SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
            Cipher cp = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // 2 is the value of Cipher.DECRYPT_MODE.
            cp.init(2, secretKey);
            decodeData = cp.doFinal(content);
        } catch (Exception ignored) {

        }
        return decodeData;
    }

    /**
     * The arrays are joined in the order given into a single new array.
     */
    public static char[] concatChars(char[]... arrays) {
        int totalLength = 0;
        for (char[] array : arrays) {
            totalLength += array.length;
        }

        char[] result = new char[totalLength];
        int currentIndex = 0;

        for (char[] array : arrays) {
            System.arraycopy(array, 0, result, currentIndex, array.length);
            currentIndex += array.length;
        }

        return result;
    }
    /**
     * <p>
     * 私钥解密
     * </p>
     *
     * @param data       已加密数据
     * @param privateKey 私钥
     * @return 解密后的数据
     * @throws Exception
     */
    public static byte[] decryptWithPrivateKey(byte[] data, byte[] privateKey) throws Exception {
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey prvKey = keyFactory.generatePrivate(pkcs8KeySpec);
        return rsaDecrypt(data, keyFactory, prvKey);
    }

    /**
     * <p>
     * 公钥解密
     * </p>
     *
     * @param data      已加密数据
     * @param publicKey 公钥
     * @return 解密后的数据
     * @throws Exception
     */
    public static byte[] decryptWithPublicKey(byte[] data, byte[] publicKey) throws Exception {

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        return rsaDecrypt(data, keyFactory, pubKey);
    }

    /**
     * The Cipher is created from the factory's bare algorithm name, "RSA", so the provider's
     * default mode and padding apply. Each chunk is decrypted on its own with doFinal, and the
     * plaintexts are concatenated. For example, 256 bytes of input are decrypted as two 128-byte
     * blocks.
     */
    private static byte[] rsaDecrypt(byte[] data, KeyFactory keyFactory, Key prvKey) throws Exception {
        // 对数据解密
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, prvKey);
        int inputLen = data.length;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ) {
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段解密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > blockSize) {
                    cache = cipher.doFinal(data, offSet, blockSize);
                } else {
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }
                out.write(cache);
                i++;
                // The offset is recomputed from the block count, so every step advances exactly
                // one blockSize.
                offSet = i * blockSize;
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String md5(String input) {

        // The platform default charset is used, so a path containing non-ASCII characters can hash
        // differently on JVMs with different defaults.
        return md5Hex(input, Charset.defaultCharset()); // by default
    }

    private static String md5Hex(String input, Charset charset) {
        MessageDigest mdInst = null;
        try {
            mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(input.getBytes(charset));
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            final char[] digits = {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            // A 16-byte MD5 digest needs 32 hex chars.
            char[] buf = new char[2 * 16];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = md[i];
                // The byte is widened to int with sign extension, and masking with 0xf keeps only
                // the wanted nibble, high nibble first. For example, 0xAB gives 'a' and then 'b'.
                buf[k++] = digits[byte0 >>> 4 & 0xf];
                buf[k++] = digits[byte0 & 0xf];
            }
            return new String(buf);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }
}
