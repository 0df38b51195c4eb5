/*
 * Loads encrypted template files from the classpath and renders them into plain text, inlining
 * <#include "..."> directives recursively. render reads a public key from keyPath, names each
 * template's resource by the MD5 hex of its dotted path, decrypts that resource in 128-byte RSA
 * blocks, and replaces each include with the rendered content of the referenced template, resolved
 * against the including template's directory. Every resource is looked up under templateRoot, set
 * once when the class loads. decryptAes and decryptRsaPrivate are standalone helpers that render
 * does not call.
 */
package org.jeecg.modules.online.low.template;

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
import org.jeecg.modules.online.low.license.LicenseChecker;

public class TemplateLoader {
    private static final Log log = LogFactory.getLog(TemplateLoader.class);

    /**
     * 模板根路径
     */
    public static String templateRoot = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";

    // 静态代码块，在类加载时执行，用于对模板根路径进行Base64解码，以获取真实的模板路径
    static {
        // The field starts out holding encoded text and is replaced by its Base64-decoded form at
        // class load, so later reads see the decoded path, which loadResource prefixes to every
        // resource name.
        templateRoot = new String(Base64.decodeBase64(templateRoot));
    }

    /**
     * 渲染指定路径的模板文件，并返回渲染后的字符串
     *
     * @param templatePath 模板文件路径
     * @param keyPath      密钥文件路径
     * @return 渲染后的字符串
     */
    public static String render(String templatePath, String keyPath) {
        // 从密钥文件中读取密钥
        byte[] key = loadResource(keyPath);
        // 计算模板文件路径的哈希值作为键
        String templateKey = md5Hex(toDottedPath(templatePath));
        // 解密模板文件内容
        String content = new String(decryptResource(templateKey, key), StandardCharsets.UTF_8);
        LicenseChecker.checkLicense();
        // 如果内容不为空
        if (!content.isEmpty()) {
            // 获取模板文件路径中最后一个斜杠前的部分作为基础路径
            String base = templatePath.substring(0, templatePath.lastIndexOf("/") + 1);
            // 定义用于匹配包含指令的正则表达式模式
            String patternStr = "<#include\\s+\"(.*)\"\\s*/*>";
            // Optional whitespace and any number of slashes are allowed before the closing >, so
            // both <#include "a.ftl"> and <#include "a.ftl" /> match.
            Pattern pattern = Pattern.compile(patternStr);
            // Each include found is rendered recursively with the same key path and substituted
            // with replaceFirst, quoteReplacement keeping '$' or '\' in the included text literal;
            // the matcher is then rebuilt over the changed content, so the search restarts from
            // the beginning.
            Matcher matcher = pattern.matcher(content);
            // 遍历内容中的包含指令
            while (matcher.find()) {
                // 获取包含指令中的文件路径
                String group = matcher.group(1);
                // 如果文件路径不为空
                if (null != group && !group.isEmpty()) {
                    // 如果文件路径以"./"开头
                    String includePath;
                    // Relative paths resolve against base, the template's directory with its
                    // trailing slash: for "x/y/main.ftl", "./part.ftl" and "part.ftl" both become
                    // "x/y/part.ftl". A template path with no slash gives an empty base.
                    if (group.startsWith("./")) {
                        // 将文件路径中的"./"替换为基础路径
                        includePath = base + group.substring(2);
                    } else if (!group.startsWith("/")) {
                        // 如果文件路径不是以"/"开头，将文件路径添加到基础路径后面
                        includePath = base + group;
                    } else {
                        // Paths starting with "/" are used as given and appended to templateRoot
                        // as they stand.
                        includePath = group;
                    }
                    // 递归渲染包含指令中的文件内容
                    String swap = render(includePath, keyPath);
                    // 替换模板内容中的包含指令为渲染后的内容
                    content = matcher.replaceFirst(Matcher.quoteReplacement(swap));
                    // 重新初始化匹配器，以继续查找下一个包含指令
                    matcher = pattern.matcher(content);
                }
            }
        }
        // 返回最终的渲染后内容
        return content;
    }

    /**
     * 将文件路径转换为点分隔的形式
     *
     * @param filePath 文件路径
     * @return 点分隔的文件路径
     */
    public static String toDottedPath(String filePath) {
        // Drops the last extension, normalizes and replaces the platform separator with dots:
        // "a/b/../c/page.ftl" becomes "a.c.page" where the separator is "/". A path with no dot
        // makes lastIndexOf return -1 and substring throw.
        return Paths.get(filePath.substring(0, filePath.lastIndexOf("."))).normalize().toString().replace(File.separator, ".");
    }

    /**
     * 解密资源文件内容
     *
     * @param resPath 资源文件路径
     * @param secret  密钥
     * @return 解密后的内容
     */
    public static byte[] decryptResource(String resPath, byte[] secret) {
        // 从资源路径加载资源内容
        byte[] content = loadResource(resPath);
        // 如果资源内容不为空
        if (null != content && content.length != 0) {
            // Any decryption failure is logged and yields an empty array, which render turns into
            // an empty string and returns without resolving includes; a null or empty resource
            // gives the same empty result.
            try {
                // 尝试使用给定的密钥对资源内容进行解密
                return decryptRsaPublic(content, secret);
            } catch (Exception e) {
                // 捕获解密异常并记录错误日志
                log.error(e.getMessage(), e);
                // 返回空字节数组
                return "".getBytes();
            }
        } else {
            // 如果资源内容为空，返回空字节数组
            return "".getBytes();
        }
    }

    /**
     * 加载指定路径的资源文件内容
     *
     * @param resPath 资源文件路径
     * @return 加载的资源文件内容
     */
    public static byte[] loadResource(String resPath) {
        // res stays null for a jar URL not starting with file: or nested:, when the stream is
        // null, or when reading fails; a resource absent from the classpath instead makes
        // requireNonNull throw NullPointerException.
        byte[] res = null;
        // 获取资源的完整路径URL
        String resUri = Objects.requireNonNull(TemplateLoader.class.getResource(templateRoot + resPath)).getPath();
        // 如果资源路径包含"jar!"，则说明资源在 jar 文件中
        if (resUri.contains("jar!")) {
            // 如果资源路径以"file:"或"nested:"开头
            if (resUri.trim().startsWith("file:") || resUri.trim().startsWith("nested:")) {
                // 读取资源内容作为输入流
                InputStream in = TemplateLoader.class.getResourceAsStream(templateRoot + resPath);
                // 如果输入流不为空
                if (null != in) {
                    // Inside a jar the URL path can't be opened as a File, so the bytes come
                    // through the class's resource stream; outside a jar the URL path is read
                    // directly as a file.
                    try {
                        // 从输入流中读取资源内容
                        res = ResourceReader.readStream(in);
                    } catch (IOException e) {
                        // 捕获 I/O 异常并记录错误日志
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            // 如果资源不在 jar 文件中，直接读取文件内容
            res = ResourceReader.readFile(new File(resUri));
        }
        return res;
    }

    /**
     * 使用AES算法解密数据
     *
     * @param content 待解密的数据
     * @param secret  密钥
     * @return 解密后的数据
     */
    public static byte[] decryptAes(byte[] content, char[] secret) {
        // 检查密钥是否为空，若为空则抛出异常
        if (secret == null) {
            throw new IllegalArgumentException("key is null");
        }

        // 计算密钥长度是否是16的倍数，若不是则填充至16的倍数
        int remainder = secret.length % 16;
        // Pads with '0' characters up to the next multiple of 16: a 20-char key gets 12 zeros to
        // reach 32, a 16-char key gets none.
        if (remainder > 0) {
            int paddingLength = 16 - remainder;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < paddingLength; i++) {
                builder.append("0");
            }
            secret = concatChars(secret, builder.toString().toCharArray());
        }

        byte[] enCodeFormat = null;
        try {
            // 将密钥转换为字节数组
            byte[] secretKeySpec = ResourceReader.toBytes(secret);
            // 创建SecretKeySpec对象
            SecretKeySpec key = new SecretKeySpec(secretKeySpec, "AES");
            // 获取AES算法的ECB模式Cipher实例
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // 初始化Cipher对象，设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, key);
            // 解密内容
            enCodeFormat = cipher.doFinal(content);
        } catch (Exception ignore) {
            // 若出错则忽略
        }
        // Returns null whenever any step above throws, such as with a wrong key or damaged data,
        // because the exception is swallowed.
        return enCodeFormat;
    }

    /**
     * 字符数组合并
     *
     * @param parts 待合并的字符数组
     * @return 合并后的字符数组
     */
    public static char[] concatChars(char[]... parts) {
        // 计算总长度
        int size = 0;
        // Two passes: first the total length, then each part copied in order at a running offset;
        // {'a','b'} and {'c'} give {'a','b','c'}.
        for (char[] part : parts) {
            size += part.length;
        }

        // 合并字符数组
        char[] result = new char[size];
        int index = 0;
        for (char[] part : parts) {
            System.arraycopy(part, 0, result, index, part.length);
            index += part.length;
        }

        return result;
    }


    /**
     * 解密RSA私钥加密的数据
     *
     * @param data       待解密的数据
     * @param privateKey 私钥
     * @return 解密后的数据
     * @throws Exception 可能抛出的异常
     */
    public static byte[] decryptRsaPrivate(byte[] data, byte[] privateKey) throws Exception {
        // 创建PKCS8EncodedKeySpec对象
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey);
        // 获取RSA密钥工厂
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // 生成私钥对象
        PrivateKey privateKey2 = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        // 解密数据
        return decryptRsaBlocks(data, keyFactory, privateKey2);
    }

    /**
     * 解密RSA公钥加密的数据
     *
     * @param data      待解密的数据
     * @param publicKey 公钥
     * @return 解密后的数据
     * @throws Exception 可能抛出的异常
     */
    public static byte[] decryptRsaPublic(byte[] data, byte[] publicKey) throws Exception {
        // 获取RSA密钥工厂
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // 生成公钥对象
        PublicKey publicKey2 = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        // 解密数据
        return decryptRsaBlocks(data, keyFactory, publicKey2);
    }

    /**
     * Ciphertext is decrypted in pieces of this many bytes; each piece must be a whole RSA block
     * for the key in use, or doFinal throws.
     */
    private static final int RSA_CHUNK_SIZE = 128;

    /**
     * 分块解密RSA加密的数据
     *
     * @param data         待解密的数据
     * @param keyFactory   密钥工厂
     * @param generateKey  密钥对象
     * @return 解密后的数据
     * @throws Exception 可能抛出的异常
     */
    private static byte[] decryptRsaBlocks(byte[] data, KeyFactory keyFactory, Key generateKey) throws Exception {
        // The algorithm name comes from the key factory ("RSA"), so the provider's default mode
        // and padding apply; the one cipher serves every block because doFinal resets it.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        // 初始化解密器
        cipher.init(Cipher.DECRYPT_MODE, generateKey);

        int blockSize = RSA_CHUNK_SIZE;
        int dataLength = data.length;
        // 分块解密数据
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int pos = 0;
            // pos is recomputed as blockSize*i after each block: 300 bytes give pieces at 0, 128
            // and 256 of lengths 128, 128 and 44, and the loop stops once pos reaches or passes
            // the length; empty data gives an empty array.
            for (int i = 0; dataLength-pos >0; i++,pos=blockSize*i) {
                byte[] piece;
                if(dataLength-pos > blockSize){
                    piece = cipher.doFinal(data, pos , blockSize );
                }else{
                    piece = cipher.doFinal(data, pos , dataLength - pos);
                }
                out.write(piece);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, so it is wrapped in an
            // unchecked exception here.
            throw new RuntimeException(e);
        }
    }


    /**
     * 计算字符串的 MD5 哈希值
     *
     * @param str 待计算哈希值的字符串
     * @return 字符串形式的 MD5 哈希值
     */
    public static String md5Hex(String str) {
        // Uses the platform default charset, so paths with non-ASCII characters can hash to
        // different resource names on machines with different defaults.
        return hashMd5(str, Charset.defaultCharset());
    }

    /**
     * 计算字符串的 MD5 哈希值
     *
     * @param bytes   待计算哈希值的字符串
     * @param charset 编码字符集
     * @return 字符串形式的 MD5 哈希值
     */
    private static String hashMd5(String bytes, Charset charset) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // 更新 MD5 散列算法使用的字节数组
            md5.update(bytes.getBytes(charset));
            // 生成 MD5 散列算法的摘要信息
            byte[] digest = md5.digest();
            // 创建存储哈希值的字符数组
            char[] zDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            // The 16 digest bytes become 32 lowercase hex characters, high nibble first.
            char[] result = new char[2 * 16];
            int j = 0;
            // 将每个字节转换为两个字符，并存入结果数组
            for (int i = 0; i < 16; i++) {
                byte b = digest[i];
                // A negative byte is sign-extended when shifted, so the & 0xf keeps the index in
                // 0..15: for (byte)0xAB, (b >>> 4) & 0xf is 10 giving 'a', and b & 0xf is 11
                // giving 'b'.
                result[j++] = zDigits[b >>> 4 & 0xf];
                result[j++] = zDigits[b & 0xf];
            }
            // 返回字符串形式的 MD5 哈希值
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            // 如果没有找到 MD5 算法，记录错误并抛出运行时异常
            log.error(e.getMessage(), e);
            // Every Java SE platform must provide MD5, so this branch only guards a nonstandard
            // runtime.
            throw new RuntimeException(e.getMessage());
        }
    }

}
