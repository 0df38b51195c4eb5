/*
 * Reads classpath resources under a template directory and decrypts them with RSA, using a public
 * key read from another resource there. EncryptedClassLoader gets class bytes and loadTemplate
 * gets template text. The path fields start as Base64 and are decoded once in the static block,
 * before any method uses them. loadTemplate first calls verifyLicense, which checks a signature
 * over a license resource and halts the JVM when it fails, then expands includes recursively.
 */
package org.jeecg.modules.jmreport.secure;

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
import org.jeecg.modules.jmreport.plugin.utils.FileIoUtils;

/**
 * 加密资源管理器
 * {
 * 1. 读取模板目录下加密的ftl模板并解密，获取模板内容方法：loadTemplate
 * 2. 为加密后class载入（EncryptedClassLoader）提供解密
 * 3. jar 包内的资源无法通过 File 读取，需使用InputStream读取数据
 * 4. RSA、AES 解密及 md5 摘要工具方法
 * }
 *
 **/
public class SecureResourceLoader {
	private static final Log log = LogFactory.getLog(SecureResourceLoader.class);

	/**
	 * 模板目录（Base64 编码，静态块中解码）
	 */
	public static String templateDir = "L01FVEEtSU5GLy50ZW1wbGF0ZXMv";

	/**
	 * Resource under templateDir holding the X.509-encoded RSA public key, used both for
	 * decryption and for the license signature check.
	 */
	public static String passKeyPath = "am1yZXBvcnQuZGVzcmVwb3J0LnBhc3NfcGVt";

	/**
	 * Read with no directory prefix, unlike the other paths, which are read under templateDir.
	 */
	private static String licenseFilePath = "L2NlcnQvcHVibGljQ2VydHMua2V5c3RvcmU=";

	/**
	 * Resource under templateDir holding the signature checked against the license bytes.
	 */
	private static String signaturePath = "am1yZXBvcnQuZGVzcmVwb3J0LmNlcl9wZW1fc2ln";
	//上次校验通过的时间 ms
	private static long lastVerifiedTime = 0;
	/**
	 * Ciphertext chunk size for rsaDecryptBlocks; 128 bytes is one block of a 1024-bit RSA key.
	 */
	private static final int RSA_BLOCK_SIZE =  128;
	static {
		templateDir = new String(Base64.decodeBase64(templateDir));
		passKeyPath = new String(Base64.decodeBase64(passKeyPath));
		licenseFilePath = new String(Base64.decodeBase64(licenseFilePath));
		signaturePath = new String(Base64.decodeBase64(signaturePath));
	}


	/**
	 * 解密加密的ftl模板文件片段，并递归展开其中的 include
	 *
	 * @param fileName 模板文件名及路径
	 * @return 模板内容
	 */
	public static String loadTemplate(String fileName) {
		// Runs on every call, including each recursive include, but returns at once after a
		// success within the last 12 hours.
		byte[] pass = SecureResourceLoader.readTemplateBytes(SecureResourceLoader.passKeyPath);
		verifyLicense(pass);
		//demo: /template/index/demo1.ftl
		String encFileName = fileName.substring(0, fileName.lastIndexOf(".")).replace("/", ".");
		// A failed or missing decrypt yields an empty string, which skips include expansion.
		String ftlContent = new String(SecureResourceLoader.decryptResource(encFileName, pass), StandardCharsets.UTF_8);

		if (!ftlContent.isEmpty()) {

			String basePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);

			Pattern pattern = Pattern.compile("<#include\\s+\"(.*)\"\\s*/*>");
			Matcher matcher = pattern.matcher(ftlContent);
			while (matcher.find()) {
				String path = matcher.group(1);
				if (null == path || path.isEmpty()) {
					continue;
				}
				// With base "/template/index/", both "./a.ftl" and "a.ftl" become
				// "/template/index/a.ftl"; paths starting with "/" stay as they are.
				if (path.startsWith("./")) {
					path = basePath + path.substring(2);
				} else if (!path.startsWith("/")) {
					path = basePath + path;
				}
				String depFtlContent = SecureResourceLoader.loadTemplate(path);
				// The tag just found is the first in the text, so replaceFirst hits it.
				// quoteReplacement keeps "$" and "\" in the included text literal. The new matcher
				// then rescans the changed text from its start.
				ftlContent = matcher.replaceFirst(Matcher.quoteReplacement(depFtlContent));
				matcher = pattern.matcher(ftlContent);
			}
		}

		return ftlContent;
	}

	/**
	 * license认证：用 pass 公钥按 SHA256withRSA 校验 license 文件的签名，校验失败则终止进程
	 * 12 小时内已校验通过则跳过
	 */
	private static void verifyLicense(byte[] pass) {

		if (null == pass || pass.length == 0) {
			return;
		}
		// 12 * 60 * 60 * 1000 is 43,200,000 ms; lastVerifiedTime starts at 0, so the first call
		// always checks.
		if ((System.currentTimeMillis() - lastVerifiedTime) < (1 * 12 * 60 * 60 * 1000)) {
			return;
		}
		try {
			byte[] licFileByte = SecureResourceLoader.readResourceFile("", licenseFilePath);
			// A missing license resource returns without setting lastVerifiedTime, so the next
			// call checks again.
			if (null == licFileByte) {
				return;
			}

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pass);

			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey);

			signature.update(licFileByte);
			// On a failed verify a message goes to stderr, and halt stops the JVM at once with
			// status 0, without running shutdown hooks.
			if (!signature.verify(SecureResourceLoader.readTemplateBytes(signaturePath))) {
				System.err.println(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls"), StandardCharsets.UTF_8));
				Runtime.getRuntime().halt(0);
			}
            // Reached only after a successful verify; an exception skips it and returns without
            // halting.
            lastVerifiedTime = System.currentTimeMillis();
		} catch (Exception ignore) {
		}
	}

	/**
	 * 解密加密资源（模板或class）
	 *
	 * @param fileName 加密文件名
	 * @param pass     公钥
	 * @return 解密后的bytes，失败时为空数组
	 */
	public static byte[] decryptResource(String fileName, byte[] pass) {

		byte[] bytes = SecureResourceLoader.readTemplateBytes(fileName);

		// Never returns null. A missing or empty resource, or a logged decrypt error, gives an
		// empty array, which EncryptedClassLoader treats as not found.
		if (null == bytes || bytes.length == 0) {
			return "".getBytes();
		} else {
			try {
				return SecureResourceLoader.rsaPublicDecrypt(bytes, pass);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return "".getBytes();
	}

	/**
	 * 读取模板加密文件
	 *
	 * @param fileName 模板文件名及路径/classKey
	 * @return 文件bytes
	 */
	public static byte[] readTemplateBytes(String fileName) {
		// Prefixes templateDir, so fileName is a path under it.
		return readResourceFile(SecureResourceLoader.templateDir, fileName);
	}

	/**
	 * 读取资源文件转化成bytes
	 *
	 * @param fileName  文件名及路径
	 * @param customDir 前缀路径
	 * @return 文件bytes，资源不存在时为null
	 */
	public static byte[] readResourceFile(String customDir, String fileName) {

		byte[] fileData = null;
		if (null == customDir) {
			customDir = "";
		}
		// 开发环境资源文件路径与jar 包中的路径形式不同
		URL fileUrl = SecureResourceLoader.class.getResource(customDir + fileName);

		// Returns null, not an empty array, when the resource does not exist.
		if (null == fileUrl) {
			return null;
		}
		String encFilePath = Objects.requireNonNull(fileUrl).getPath();

		// jar 内资源无法用 File 读取，改用 InputStream
		if (encFilePath.contains("jar!")) {
			// Inside a jar, only URL paths starting with "file:" or "nested:" are read; any other
			// form returns null.
			if (encFilePath.trim().startsWith("file:") || encFilePath.trim().startsWith("nested:")) {
				InputStream encFileIs = SecureResourceLoader.class.getResourceAsStream(customDir + fileName);
				if (null != encFileIs){
					try {
						fileData = FileIoUtils.readStream(encFileIs);
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} else {
			// Going through URI decodes escapes such as "%20" in the path before the file is
			// opened.
			fileData = FileIoUtils.readFile(new File(URI.create(fileUrl.toString()).getPath()));
		}

		return fileData;
	}

	/**
	 * aes解密
	 *
	 * @param msg ftl密文bytes
	 * @return plainText bytes
	 */
	public static byte[] aesDecrypt(byte[] msg, char[] key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}

		// The key is padded with '0' chars to the next multiple of 16; length 10 gets 6, and a
		// multiple of 16 is kept.
		int mod = ((int) key.length) % 16;
		if (mod > 0) {
			mod = 16 - mod;
			StringBuilder keyBuilder = new StringBuilder();
			for (int i = 0; i < mod; i++) {
				keyBuilder.append("0");
			}
			key = SecureResourceLoader.concatChars(key, keyBuilder.toString().toCharArray());
		}

		byte[] original = null;
		try {
			byte[] raw = FileIoUtils.encodeChars(key);
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			original = cipher.doFinal(msg);
		} catch (Exception e) {
		}
		return original;
	}

	/**
	 * Copies the arrays in order into one array of their summed length; a null array throws
	 * NullPointerException.
	 */
	public static char[] concatChars(char[]... bts) {
		int lenght = 0;
		for (char[] btChars : bts) {
			lenght += btChars.length;
		}
		char[] bt = new char[lenght];
		int lastLength = 0;
		for (char[] btChars : bts) {
			System.arraycopy(btChars, 0, bt, lastLength, btChars.length);
			lastLength += btChars.length;
		}
		return bt;
	}

	/**
	 * 私钥解密
	 *
	 * @param data       待解密数据
	 * @param privateKey 密钥
	 * @return byte[] 解密数据
	 */
	public static byte[] rsaPrivateDecrypt(byte[] data, byte[] privateKey) throws Exception {

		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		PrivateKey privateKey1 = keyFactory.generatePrivate(pkcs8KeySpec);
		return rsaDecryptBlocks(data, keyFactory, privateKey1);
	}

	/**
	 * 公钥解密
	 *
	 * @param data      待解密数据
	 * @param publicKey 密钥
	 * @return byte[] 解密数据
	 */
	public static byte[] rsaPublicDecrypt(byte[] data, byte[] publicKey) throws Exception {
		// The public key must be X.509 SubjectPublicKeyInfo encoded.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey);
		PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
		return rsaDecryptBlocks(data, keyFactory, pubKey);
	}

	private static byte[] rsaDecryptBlocks(byte[] data, KeyFactory keyFactory, Key privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] output;
		int inputLength = data.length;
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			int offSet = 0;
			byte[] cache;
			int i = 0;
			// 对数据分段解密
			while (inputLength - offSet > 0) {
				if (inputLength - offSet > RSA_BLOCK_SIZE) {
					cache = cipher.doFinal(data, offSet, RSA_BLOCK_SIZE);
				} else {
					cache = cipher.doFinal(data, offSet, inputLength - offSet);
				}
				out.write(cache);
				i++;
				offSet = i * RSA_BLOCK_SIZE;
			}
			output = out.toByteArray();
		} catch (IOException e) {
			// out.write is declared to throw IOException, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}

		return output;
	}


	public static byte[] md5(byte[] bytes) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(bytes);
		return md.digest();
	}

	public static String md5Base64(byte[] bytes) throws Exception {
		// Null or empty input gives null, not the digest of nothing; a 16-byte MD5 digest encodes
		// to 24 Base64 chars.
		return bytes != null && bytes.length != 0 ? base64Encode(md5(bytes)) : null;
	}

	/**
	 * Base64编码byte[]为字符串
	 *
	 * @param bytes 待编码byte数组
	 * @return 编码字符串
	 */
	public static String base64Encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
