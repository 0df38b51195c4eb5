/*
 * Encrypts and decrypts strings with AES, and provides Base64, MD5 and hex helpers. The AES key is
 * not the password itself: both directions seed a SHA1PRNG with the password bytes and let a
 * 128-bit KeyGenerator build the key from it. encryptWithPrefix and decryptWithPrefix add and
 * remove an "@JmAES" marker around Base64 ciphertext. Their password comes from sourceKey, which
 * reads configuration when a Spring context is available and otherwise uses a built-in value.
 */
package org.jeecg.modules.jmreport.common.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;

@Slf4j
public class AesCryptoUtil {
	private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * BigInteger with signum 1 reads the bytes as an unsigned magnitude, so leading zeros are
     * dropped: {0x00, 0x0f} in radix 16 gives "f", not "000f".
     */
    public static String toString(byte[] bs, int num) {
        BigInteger bi = new BigInteger(1, bs);
        return bi.toString(num);
    }
    
    public static String base64Encode(byte[] bs) {
		return Base64.getEncoder().encodeToString(bs);
	}

	/**
	 * Null or empty input gives null instead of an exception; malformed Base64 still makes the
	 * decoder throw IllegalArgumentException.
	 */
	public static byte[] base64Decode(String bs) throws Exception {
		if (bs == null || "".equals(bs)) {
			return null;
		}
		return Base64.getDecoder().decode(bs);
	}
    
    public static byte[] md5Digest(byte[] bs) throws Exception{
		// 获得MD5摘要算法的 MessageDigest 对象
		MessageDigest mdInst = MessageDigest.getInstance("MD5");
		// 使用指定的字节更新摘要
		mdInst.update(bs);
		// 获得摘要
		return mdInst.digest();
	}

	/**
	 * getBytes() uses the platform default charset, so non-ASCII keys can hash differently across
	 * JVMs.
	 */
	public static byte[] md5Digest(String key) throws Exception {
		if (key == null || "".equals(key)) {
			return null;
		}
		return md5Digest(key.getBytes());
	}

    /**
     * A 16-byte MD5 digest becomes a 24-character Base64 string.
     */
    public static String md5Base64(String key) throws Exception{
    	if(key == null || "".equals(key)) {
    		return null;
    	}
    	return base64Encode(md5Digest(key));
    }

	/**
	 * 加密
	 */
	public static byte[] aesEncrypt(String content, String password) throws Exception{
		// aesDecrypt repeats these exact key steps, so the algorithm, the 128-bit size or the seed
		// bytes must change in both places at once, or stored ciphertext stops decrypting.
		KeyGenerator kGen = KeyGenerator.getInstance("AES");
		// 使用SHA1PRNG按口令确定性地生成密钥
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(password.getBytes());
		kGen.init(128, random);
		SecretKey secretKey = kGen.generateKey();
		byte[] enCodeFormat = secretKey.getEncoded();
		SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
		// The bare "AES" transformation takes the provider's default mode and padding, and
		// aesDecrypt must ask for the same string.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] result = cipher.doFinal(content.getBytes("utf-8"));
		return result; // 加密
	}
	
	public static String aesEncryptToBase64(String content, String password) throws Exception {
		return base64Encode(aesEncrypt(content, password));
	}

		/**
		 * 解密
		 */
		public static String aesDecrypt(byte[] content, String password) throws Exception {
			KeyGenerator kGen = KeyGenerator.getInstance("AES");
			// 使用SHA1PRNG按口令确定性地生成密钥
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(password.getBytes());
			kGen.init(128, random);
			SecretKey secretKey = kGen.generateKey();
			byte[] enCodeFormat = secretKey.getEncoded();
			SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// A wrong password or damaged input normally makes doFinal throw rather than return
			// garbage.
			byte[] result = cipher.doFinal(content);
			return new String(result); // 解密
		}

		/**
		 * Null or empty content returns null without deriving any key.
		 */
		public static String aesDecryptFromBase64(String content, String key) throws Exception {
			if (content == null || "".equals(content)) {
				return null;
			}
			return aesDecrypt(base64Decode(content), key);
		}
		
		/**
		 * This method never throws: null or empty content gives null, any decoding or decryption
		 * failure gives "CC ERROR", and success gives the plaintext.
		 */
		public static String aesDecryptFromBase64Safe(String content, String key) {
			String result = "CC ERROR";
			try { 
				if (content == null || "".equals(content)) {
					return  null;
				}
				byte[] digest = base64DecodeSafe(content);
				result= aesDecrypt(digest,key);
			} catch (Exception e) {
				// 解密失败时返回 CC ERROR
			} 
			return result;
		}

		public static byte[] base64DecodeSafe(String bs) throws Exception {
			if (bs == null || "".equals(bs)) {
				return null;
			}
			return Base64.getDecoder().decode(bs);
		}

	/**
	 * 加密并添加@JmAES前缀
	 * @param text
	 * @return
	 */
	public static String encryptWithPrefix(String text) {
		try {
			// Blank text is returned unchanged, and a failed encryption is only logged, so the
			// caller gets the original plaintext back without the marker.
			if(StringUtils.isNotBlank(text)) {
				text = "@JmAES" + AesCryptoUtil.aesEncryptToBase64(text, sourceKey());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return text;
	}

	/**
	 * 将带@JmAES前缀的密文解密成明文
	 * @param text
	 * @return
	 */
	public static String decryptWithPrefix(String text) {
		try {
			if(StringUtils.isNotBlank(text) && text.startsWith("@JmAES")) {
				// Text without the marker is returned as is; if decryption throws, the marked
				// input is returned unchanged after logging.
				text = AesCryptoUtil.aesDecryptFromBase64(text.replace("@JmAES", ""), sourceKey());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return text;
	}

	/**
	 * 前缀加解密所用口令：配置 jeecg.jmreport.dbSecretKey 优先，未配置时为内置口令
	 */
	private static String sourceKey() {
		try {
			// Any exception, such as a missing bean, is swallowed so the built-in password is
			// used; trimming keeps surrounding whitespace in the setting from changing the key.
			String custom = JimuSpringContextUtils.getBean(JmReportBaseConfig.class).getDbSecretKey();
			if (StringUtils.isNotBlank(custom)) {
				return custom.trim();
			}
		} catch (Exception e) {
			// 无Spring容器时使用内置口令
		}
		return "YOUR_SOURCE_KEY";
	}

    public static String md5Hex(String text ) throws Exception{
    	// Gives 32 lowercase hex characters with leading zeros kept. Null or empty text makes
    	// md5Digest return null, and toHexString then fails on b.length.
    	return toHexString(md5Digest(text));
    }

    public static String toHexString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++){
            resultSb.append(byteToHex(b[i]));
        }
        return resultSb.toString();
    }

    /**
     * 将一个字节转化成十六进制形式的字符串
     * @param b
     * @return
     */
    private static String byteToHex(byte b) {
        // Shifts a signed byte into 0..255 before splitting it into two nibbles: byte -1 becomes
        // 255, 15 and 15, "ff"; byte 10 becomes 0 and 10, "0a".
        int n = b;
        if (n < 0) {
            n = 256 + n;
        }
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

	/**
	 * 判断base字符串,是否是base64格式
	 * @param str
	 * @return
	 */
    public static boolean isBase64(String str) {
		// All four checks must pass. An empty string passes the length test but fails the regex,
		// which needs at least one character. "QUJD" decodes to "ABC" and is accepted.
		if(str == null){
			return false;
		}
		if(str.length() % 4 != 0){
			return false;
		}
		if (!str.matches("^[A-Za-z0-9+/]+={0,2}$")) {
			return false;
		}
		try {
			byte[] decodedBytes = Base64.getDecoder().decode(str);
			// Decoding with US_ASCII turns every byte above 127 into U+FFFD (65533), so any
			// non-ASCII decoded byte makes allMatch false.
			return new String(decodedBytes, StandardCharsets.US_ASCII).chars().allMatch(charCode -> charCode >= 0 && charCode <= 127);
		} catch (IllegalArgumentException e) {
			return false;
		}
    }
}
