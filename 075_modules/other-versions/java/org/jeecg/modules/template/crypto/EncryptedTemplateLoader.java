/*
 * Loads templates stored as encrypted resources under templateRoot and returns their plain text
 * with include directives expanded. loadTemplate reads a key file, maps the template path to a
 * dotted name and then to an MD5 hex resource name, reads that resource through readResource and
 * decrypts it with decryptRsaPublic, which works in 128-byte chunks through rsaDecryptBlocks. Each
 * <#include "..."> in the decrypted text is resolved against the parent template's directory and
 * replaced by a recursive loadTemplate call with the same key file. The static templateRoot is
 * decoded once when the class loads and prefixes every resource lookup. decryptAes, concatChars
 * and decryptRsaPrivate are not on this path.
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

/**
 * 模板解密加载器
 *
 */
public class EncryptedTemplateLoader {

    private final static Log log = LogFactory.getLog(EncryptedTemplateLoader.class);
    /**
     * 模板根目录，以base64编码保存，类加载时解码
     */
    public static String templateRoot = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";
    static {
        // 将 Base64 编码的字符串解码为字节数组
        byte[] bytes = Base64.decodeBase64(templateRoot);
        // 将字节数组转换为 String
        EncryptedTemplateLoader.templateRoot = new String(bytes);
    }

    /**
     * 加载模板
     *
     * @param fileName 原模板路径
     * @param passFile 密码文件名
     * @return 模板内容
     */
    public static String loadTemplate(String fileName, String passFile) {
        // The key file comes from the same resource root as the templates, is passed unchanged to
        // decryptRsaPublic as X.509-encoded public key bytes, and is read again on every call,
        // including each recursive include.
        byte[] pass = readResource(passFile);
        // 从模板路径转为点分割形式
        String encFileName = toDottedPath(fileName);
        // 对模板路径md5加密
        encFileName = md5(encFileName);
        // 读取加密模板内容
        String ftlContent = new String(readEncryptedFile(encFileName, pass), StandardCharsets.UTF_8);
        org.jeecg.modules.template.crypto.check.TemplateCheck.check();
        // An empty result, which readEncryptedFile gives when the resource is empty or decryption
        // fails, skips include handling and is returned as is.
        if (!ftlContent.isEmpty()) {
            // 获取父路径，用于处理相对路径引用的子模板，拼接为绝对路径
            String basePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);
            // 匹配<#include "子模板路径"/>
            Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
            Matcher matcher = pattern.matcher(ftlContent);
            while (matcher.find()) {
                String path = matcher.group(1);
                if (null == path || path.isEmpty()) {
                    // An empty capture is skipped without rebuilding the matcher, so find carries
                    // on past it.
                    continue;
                }
                // 以"./"开头的路径视为相对路径
                if (path.startsWith("./")) {
                    // Example: for "tpl/a/main.ftl" basePath is "tpl/a/", so "./part.ftl" and
                    // "part.ftl" both become "tpl/a/part.ftl" while "/common/x.ftl" is kept; a
                    // name with no slash gives an empty basePath because lastIndexOf returns -1.
                    path = basePath + path.substring(2);
                } else if (!path.startsWith("/")) {
                    // 如果不以"/"开头，同样也视为相对路径，父模板路径给拼接上去
                    path = basePath + path;
                }
                // 读取子模板并进行替换
                String depFtlContent = loadTemplate(path, passFile);
                // replaceFirst replaces the first match in the whole text, which is the one just
                // found because each new matcher scans from the start; quoteReplacement stops any
                // "$" or "\" in the child text being read as a group reference.
                ftlContent = matcher.replaceFirst(Matcher.quoteReplacement(depFtlContent));
                // The old matcher still points at the previous text, so a new one is built and
                // scanning restarts from the top.
                matcher = pattern.matcher(ftlContent);
            }
        }
        return ftlContent;
    }

    /**
     * 从文件路径转为 .点分割的形式
     * 如: a/b.ftl to a.b
     *
     * @param fileName 模板名称
     * @return 转换为.点分隔后的模板名称
     */
    public static String toDottedPath(String fileName) {
        // Cuts at the last dot, so "a/b.ftl" gives "a/b"; a name with no dot makes substring throw
        // StringIndexOutOfBoundsException.
        String encFileName = fileName.substring(0, fileName.lastIndexOf("."));
        // normalize collapses "." and ".." segments, so "a/./b/../c.ftl" ends up as "a.c".
        String filePath = Paths.get(encFileName).normalize().toString();
        filePath = filePath.replace(java.io.File.separator, ".");
        return filePath;
    }

    /**
     * 读取加密文件并解密
     *
     * @param fileName 文件名
     * @param pass     公钥字节
     * @return 解密后的字节数组
     */
    public static byte[] readEncryptedFile(String fileName, byte[] pass) {
        byte[] bytes = readResource(fileName);
        if (null == bytes || bytes.length == 0) {
            return "".getBytes();
        }
        try {
            bytes = decryptRsaPublic(bytes, pass);
        } catch (Exception e) {
            // Any failure here, such as unreadable key bytes or a malformed block, is logged and
            // becomes an empty array, so callers cannot tell it apart from an empty file.
            log.error(e.getMessage(), e);
            return "".getBytes();
        }
        return bytes;
    }

    /**
     * 读取配置文件
     *
     * @param fileName 文件路径
     * @return 文件内容
     */
    public static byte[] readResource(String fileName) {
        byte[] fileData = null;
        // requireNonNull turns a missing resource into a NullPointerException; the name is
        // templateRoot, decoded with the platform charset at class load, joined directly to
        // fileName with no separator added.
        String encFilePath = Objects.requireNonNull(
                EncryptedTemplateLoader.class.getResource(templateRoot+ fileName)).getPath();
        // 从jar中读取
        if (encFilePath.contains("jar!")) {
            // jar 内的资源只能以流的方式读取
            if(encFilePath.trim().startsWith("file:") || encFilePath.trim().startsWith("nested:")){
                InputStream encFileIs = EncryptedTemplateLoader.class.getResourceAsStream(templateRoot+fileName);
                if (null != encFileIs) {
                    try {
                        fileData = BytesUtil.readStream(encFileIs);
                    } catch (IOException e) {
                        // A read error is logged and null is returned.
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            // Outside a jar the resource URL's path is opened directly as a file.
            File dir = new File(encFilePath);
            fileData=BytesUtil.readFile(dir);
        }
        return fileData;
    }

    /**
     * AES解密
     *
     * @param msg 加密的字符
     * @param key 密钥
     * @return 解密后的字符
     */
    public static byte[] decryptAes(byte[] msg, char[] key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // Pads the key with '0' characters to the next multiple of 16: a 10-char key gets 6 zeros
        // (16), a 20-char key gets 12 (32), and a 16-char key is left as is.
        int i = key.length % 16;
        if (i > 0) {
            i = 16 - i;
            StringBuilder keyBuilder = new StringBuilder();
            for (int j = 0; j < i; j++) {
                keyBuilder.append("0");
            }
            char[] bytes = keyBuilder.toString().toCharArray();
            key = concatChars(key, bytes);
        }
        byte[] original = null;
        try {
            // 密码，长度要是16的倍数
            byte[] raw = BytesUtil.toBytes(key);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // ECB with PKCS5 padding, so msg must consist of whole 16-byte blocks.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            original = cipher.doFinal(msg);

        } catch (Exception ignore) {
        }
        // Any exception from key setup or decryption leaves original null, so callers must check
        // for null.
        return original;
    }

    /**
     * Copies the arrays in argument order into one array of their summed length; no arguments give
     * an empty array and a null element throws NullPointerException.
     */
    public static char[] concatChars(char[]... bts) {
        int lenght = 0;
        for (char[] b : bts) lenght += b.length;
        char[] bt = new char[lenght];
        int lastLength = 0;
        for (char[] b : bts) {
            System.arraycopy(b, 0, bt, lastLength, b.length);
            lastLength += b.length;
        }
        return bt;
    }

    /**
     * 使用私钥解密
     *
     * @param data 加密数据
     * @param key  私钥
     * @return 解密后的字节
     * @throws Exception Exception
     */
    public static byte[] decryptRsaPrivate(byte[] data, byte[] key) throws Exception {
        // key must be PKCS#8-encoded private key bytes; decryption then follows the same chunked
        // path as the public-key variant.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        return rsaDecryptBlocks(data,keyFactory,privateKey);
    }

    /**
     * 使用公钥解密
     *
     * @param data 加密数据
     * @param key  公钥
     * @return 解密后的字节
     * @throws Exception Exception
     */
    public static byte[] decryptRsaPublic(byte[] data, byte[] key) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
        PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
        return rsaDecryptBlocks(data, keyFactory, pubKey);
    }

    /**
     * 分段解密
     * @param data 加密字节
     * @param keyFactory KeyFactory实例
     * @param privateKey 解密密钥
     * @return 解密后的字节
     * @throws Exception Exception
     */
    private static byte[] rsaDecryptBlocks(byte[] data, KeyFactory keyFactory, Key privateKey) throws Exception {
        // The transformation is just the key factory's algorithm name, "RSA", so the provider's
        // default mode and padding apply.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        int inputLength = data.length;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 数据分组解密，每个组最大字节长度
            int bufferSize = BLOCK_SIZE;

            // 解密
            byte[] cache;
            int i = 0;
            // 对每个组进行解密
            while (inputLength - bufferSize * i > 0) {
                if (inputLength - bufferSize * i > bufferSize) {
                    cache = cipher.doFinal(data, bufferSize * i, bufferSize);
                } else {
                    cache = cipher.doFinal(data, bufferSize * i, inputLength - bufferSize * i);
                }
                out.write(cache);
                ++i;
            }
            return out.toByteArray();
        } catch (IOException e) {
            // write(byte[]) declares IOException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * RSA解密的缓冲区大小
     */
    private static final int BLOCK_SIZE = 128;

    /**
     * MD5加密
     *
     * @param input 字符串
     * @return MD5加密后的密文
     */
    public static String md5(String input) {
        // Uses the platform default charset, so a non-ASCII path can hash differently on JVMs with
        // other defaults.
        return md5Hex(input, Charset.defaultCharset());
    }

    /**
     * 执行MD5摘要---16进制输出
     *
     * @param input   字符串
     * @param charset 编码
     * @return MD5加密后的密文
     */
    private static String md5Hex(final String input, final Charset charset) {
        final String MD5 = "MD5";
        MessageDigest localMessageDigest = null;
        try {
            localMessageDigest = MessageDigest.getInstance(MD5);
            localMessageDigest.update(input.getBytes(charset));
            byte[] message = localMessageDigest.digest();
            char[] str = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

            // 16 digest bytes at two hex digits each give 32 characters.
            char[] chars = new char[32];
            int i = 0;
            for (int j = 0; j < 16; j++) {
                int k = message[j];
                // k is sign-extended, but each mask keeps one nibble: byte 0xFF (k = -1) gives
                // "ff" and 0x0A gives "0a".
                chars[i++] = str[k >>> 4 & 0xf];
                chars[i++] = str[k & 0xf];
            }
            return new String(chars);
        } catch (final NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

}
