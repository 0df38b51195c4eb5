/*
 * Reads RSA-encrypted resources from under a fixed classpath prefix and turns them into template
 * text or class bytes. loadTemplate maps a template path to an MD5 resource name and reads the key
 * resource. readAndDecrypt then fetches the bytes through readResource and decrypts them in
 * 128-byte RSA blocks with the public key. Include directives in the result are resolved by
 * calling loadTemplate recursively. An AES decryptor and a private-key RSA variant are also
 * offered as separate entry points.
 */
package org.jeecg.modules.template;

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
import org.jeecg.modules.template.engine.runtime.init.TemplateInitializer;

/**
 * 模板读取函数
 */
public class EncryptedTemplateLoader {
    private static final Log log = LogFactory.getLog(EncryptedTemplateLoader.class);

    /**
     * Held in Base64 and decoded once by the static block below; every readResource lookup
     * prepends the decoded value.
     */
    public static String resourcePrefix = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";

    static {
        resourcePrefix = new String(Base64.decodeBase64(resourcePrefix));
    }

    /**
     * 从模版文件获取模板内容
     *
     * @param fileName
     * @param passFile
     * @return
     */
    public static String loadTemplate(String fileName, String passFile) {
        // The key resource's bytes are used as an X.509-encoded RSA public key for this template
        // and every template it includes.
        byte[] pass = readResource(passFile);
        String encFileName = toDottedPath(fileName);
        // The stored resource name is the MD5 hex of the dotted path. For example, "a/b/c.ftl"
        // becomes "a.b.c" where the separator is "/", and that string is hashed into 32 lowercase
        // hex characters.
        encFileName = md5(encFileName);
        String ftlContent = new String(readAndDecrypt(encFileName, pass), StandardCharsets.UTF_8);

        TemplateInitializer.initialize();

        // A missing or undecryptable template comes back as "", and no include resolution is
        // attempted for it.
        if (ftlContent.isEmpty()) {
            return ftlContent;
        }

        // 处理包含子模版
        String basePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);
        // Group 1 captures the quoted path in directives such as <#include "x.ftl"/>; the (.*) is
        // greedy within a line.
        Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
        Matcher matcher = pattern.matcher(ftlContent);
        while (matcher.find()) {
            String path = matcher.group(1);
            if (null == path || path.isEmpty()) {
                continue;
            }
            // "./x.ftl" and "x.ftl" both resolve to basePath + "x.ftl", while "/x.ftl" is passed
            // on unchanged.
            if (path.startsWith("./")) {
                path = basePath + path.substring(2);
            } else if (!path.startsWith("/")) {
                path = basePath + path;
            }
            String depFtlContent = loadTemplate(path, passFile);
            // replaceFirst swaps only the first directive in the text. quoteReplacement keeps "$"
            // and "\" in the included text from being read as group references. The matcher is
            // rebuilt on the new text, so nested includes brought in by the replacement are also
            // expanded.
            ftlContent = matcher.replaceFirst(Matcher.quoteReplacement(depFtlContent));
            matcher = pattern.matcher(ftlContent);
        }

        return ftlContent;
    }

    /**
     * 根据文件路径，获取类全路径
     *
     * @param fileName
     * @return
     */
    public static String toDottedPath(String fileName) {
        // fileName must contain "."; without one, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        String encFileName = fileName.substring(0, fileName.lastIndexOf("."));
        String filePath = Paths.get(encFileName).normalize().toString();
        // The result depends on the platform separator, because the normalized path is rendered
        // with File.separator before that separator is replaced by dots.
        filePath = filePath.replace(File.separator, ".");
        return filePath;
    }

    /**
     * 读文件，并解密
     *
     * @param fileName
     * @param pass
     * @return
     */
    public static byte[] readAndDecrypt(String fileName, byte[] pass) {
        byte[] bytes = readResource(fileName);
        if (null == bytes || bytes.length == 0) {
            return "".getBytes();
        }
        try {
            return decryptRsaPublic(bytes, pass);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return "".getBytes();
    }

    /**
     * 读取文件
     *
     * @param fileName 文件名
     * @return byte[] 文件内容
     */
    public static byte[] readResource(String fileName) {
        byte[] fileData = null;
        // A missing resource makes getResource return null, and requireNonNull then throws
        // NullPointerException, so callers get an exception rather than a null result.
        String encFilePath = Objects.requireNonNull(EncryptedTemplateLoader.class.getResource(resourcePrefix + fileName)).getPath();
        // "jar!" in the URL path means the resource sits inside an archive, so it is streamed. Any
        // other archive URL prefix leaves fileData null.
        if (encFilePath.contains("jar!")) {
            if (encFilePath.trim().startsWith("file:") || encFilePath.trim().startsWith("nested:")) {
                InputStream encFileIs = EncryptedTemplateLoader.class.getResourceAsStream(resourcePrefix + fileName);
                if (null != encFileIs) {
                    try {
                        fileData = FileIoUtils.readStream(encFileIs);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }


        } else {
            // Outside an archive, the URL path is read as a plain file; readFile returns null on
            // any read error.
            fileData = FileIoUtils.readFile(new File(encFilePath));
        }
        return fileData;
    }

    /**
     * 解密文件
     *
     * @param msg 文件内容
     * @param key 密钥（由其它方法输入的）
     * @return byte[] 返回解密后的文件内容
     */
    public static byte[] decryptAes(byte[] msg, char[] key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // Pads the key with '0' characters up to a multiple of 16. A 10-char key gets 6 zeros and
        // becomes 16 chars; a 20-char key gets 12 and becomes 32. The padding counts chars, not
        // UTF-8 bytes.
        int mod = key.length % 16;
        if (mod > 0) {
            mod = 16 - mod;
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < mod; i++) {
                keyBuilder.append("0");
            }
            key = concatChars(key, keyBuilder.toString().toCharArray());
        }
        byte[] original = null;
        try {
            byte[] raw = FileIoUtils.toUtf8Bytes(key);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            //解密
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            original = cipher.doFinal(msg);

        } catch (Exception e) {
        }
        return original;
    }

    /**
     * 合并字符数组
     *
     * @param bts 字符数组
     * @return 合并后的字符数组
     */
    public static char[] concatChars(final char[]... bts) {
        // Total length is summed first, then each array is copied in argument order. No arguments
        // gives an empty array, and a null element throws NullPointerException.
        int lenght = 0;
        for (final char[] b : bts) {
            lenght += b.length;
        }
        final char[] bt = new char[lenght];
        int lastLength = 0;
        for (final char[] b : bts) {
            System.arraycopy(b, 0, bt, lastLength, b.length);
            lastLength += b.length;
        }
        return bt;
    }

    /**
     * 使用私钥进行RSA解密
     *
     * @param data 待解密的内容字节数组
     * @param key  私钥密钥字节数组
     * @return java.lang.byte[]
     */
    public static byte[] decryptRsaPrivate(final byte[] data, final byte[] key) throws Exception {
        // 得到私钥(利用PKCS8EncodedKeySpec对象来获取指定编码的密钥数据)
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        // 指定类型为RSA的密钥工厂
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // 生成一个私钥对象
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        return rsaDecrypt(data, keyFactory, privateKey);
    }


    /**
     * 使用公钥进行RSA解密
     *
     * @param data 待解密的内容字节数组
     * @param key  公钥密钥字节数组
     * @return java.lang.byte[]
     */
    public static byte[] decryptRsaPublic(final byte[] data, final byte[] key) throws Exception {
        // 实例化密钥工厂
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        // 创建公钥规范
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
        // 生产公钥
        PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
        return rsaDecrypt(data, keyFactory, pubKey);
    }

    /**
     * @param data
     * @param keyFactory
     * @param privateKey
     * @return byte[]
     * @Description: RSA解密
     */
    private static byte[] rsaDecrypt(final byte[] data, final KeyFactory keyFactory, final Key privateKey) throws Exception {
        // getAlgorithm yields plain "RSA", so the provider's default mode and padding apply.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        int inputLength = data.length;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            int offset = 0;
            int i = 0;
            byte[] cache;

            // 对数据分段解密
            while (inputLength - offset > 0) {
                // Input is taken as a run of 128-byte ciphertext blocks, the size produced by a
                // 1024-bit key. For 256 bytes, blocks at offsets 0 and 128 are decrypted and their
                // outputs are joined.
                if (inputLength - offset > BLOCK_SIZE) {
                    cache = cipher.doFinal(data, offset, BLOCK_SIZE);
                } else {
                    cache = cipher.doFinal(data, offset, inputLength - offset);
                }
                out.write(cache);
                i++;
                // The offset is recomputed from the block count, which keeps it a multiple of
                // BLOCK_SIZE.
                offset = i * BLOCK_SIZE;
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final int BLOCK_SIZE = 128;




    public static String md5(String input) {
        // Uses the platform default charset, so a path with non-ASCII characters can hash
        // differently from one JVM to another.
        return md5Hex(input, Charset.defaultCharset());
    }


    private static String md5Hex(String input, Charset charset) {
        MessageDigest localMessageDigest = null;
        try {

            localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(input.getBytes(charset));

            byte[] message = localMessageDigest.digest();

            char[] str = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            char[] chars = new char[32];
            int i = 0;
            for (int j = 0; j < 16; j++) {
                // A byte widens to int with sign extension, and the masks keep only one nibble
                // each. For byte 0xAB (-85), k is 0xFFFFFFAB; k >>> 4 & 0xf is 0xA and gives 'a',
                // and k & 0xf is 0xB and gives 'b'.
                int k = message[j];
                chars[i++] = str[k >>> 4 & 0xf];
                chars[i++] = str[k & 0xf];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }
}
