/*
 * Encrypts and decrypts with DES in CBC mode and PKCS5 padding, producing Base64 text. For the
 * seed-based entry points jm, ex and decryWithSeed, both the 8-character key and the 8-character
 * IV are derived from a seed through two rounds of MD5 (getToken and getCheckCode) mixed with the
 * sourceKey and secondKey fields. These entry points write the static iv field first, and the
 * two-argument encry and decry read it afterwards, so that field is state shared by every caller.
 * The file also builds the application base URL from the current HTTP request, proxy headers and
 * the configured context path, and caches the last result.
 */
package org.jeecg.modules.jmreport.common.util;

import javax.servlet.http.HttpServletRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.extern.slf4j.Slf4j;

/**
 * DES加解密及请求地址工具
 */
@Slf4j
public class DesCryptoUtil {

	/**
	 * CBC mode needs an 8-byte IV on every init, which getCheckCode supplies as 8 characters.
	 */
	public final static String cipherTransformation = "DES/CBC/PKCS5Padding";

    /**
     * It is appended inside getToken, so changing it changes every derived DES key and values
     * stored by jm no longer decrypt with ex.
     */
    public static String sourceKey = "YOUR_SOURCE_KEY";

    /**
     * It is appended inside getCheckCode, so it shapes the IV rather than the key.
     */
    public static String secondKey = "YOUR_SECOND_KEY";

    /**
     * It stays null until jm, ex or decryWithSeed sets it. Until then, encry(String, byte[])
     * throws and decry returns null.
     */
    public static String iv;

    /**
     * This is the default seed used by jm and ex.
     */
    public static String seed  = "1559383106";

    /**
     * 加密(使用指定秘钥)
     *
     * @param key 密钥
     * @param src 待加密数据
     * @return 加密后的数据，失败时返回空字符串
     */
    public static String encry(String key, String src) {
        // Every failure is swallowed here and turns into an empty result.
        try {
            return encry(key, src.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * 加密(使用自定义初始化向量)
     * 
     * @param key 密钥
     * @param src 待加密数据
     * @param customIv 初始化向量
     * @return 加密后的数据
     * @throws Exception
     */
    public static String encry(String key, String src, String customIv) throws Exception {
    	// The supplied IV is used instead of the static iv field.
    	return encry(key, src.getBytes(), customIv);
    }
    
    /**
     * 加密数据
     * 
     * @param key
     *            密钥
     * @param data
     *            待加密数据
     * @return 加密后的数据
     */
    public static String encry(String key, byte[] data) throws Exception {

        try {

            // DESKeySpec uses the first 8 bytes of the key, and a shorter key throws
            // InvalidKeyException; getToken always returns exactly 8 characters.
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            // using DES in CBC mode
            Cipher cipher = Cipher.getInstance(cipherTransformation);

            // The IV is read from the shared static field, which one of the seed-based methods
            // must have set beforehand.
            IvParameterSpec iVSpec = new IvParameterSpec(iv.getBytes());
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iVSpec);

            // 现在，获取数据并加密
            // 正式执行加密操作
            byte[] result = cipher.doFinal(data);

            return Base64.getEncoder().encodeToString(result);

        } catch (Exception e) {
            throw new Exception(e);
        }
    }
    
    /**
     * 加密数据
     * 
     * @param key 密钥
     * @param data 待加密数据
     * @param iv 初始化向量
     * @return 加密后的数据
     */
    public static String encry(String key, byte[] data, String iv) throws Exception {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            // using DES in CBC mode
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            // The iv parameter shadows the static field, so this overload does not depend on
            // shared state.
            IvParameterSpec iVSpec = new IvParameterSpec(iv.getBytes());
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iVSpec);
            // 正式执行加密操作
            byte[] result = cipher.doFinal(data);
            return Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
    /**
     * 解密数据
     * 
     * @param key
     *            密钥
     * @param data
     *            待解密数据
     * @return 解密后的数据，失败时返回null
     */
    public static byte[] decry(String key, byte[] data){

        byte[] b = null;
        try {
            // 创建一个DESKeySpec对象
            DESKeySpec desKey = new DESKeySpec(key.getBytes());

            // 创建一个密匙工厂，然后用它把DESKeySpec对象转换成一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKey);

            // 解密还需要用到初始矢量,密钥
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            IvParameterSpec iVSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iVSpec);

            // When any step fails, b stays null and the failure is only logged.
            b = cipher.doFinal(data);

        } catch (Exception e) {
            log.error("--DesUtils.decode异常--", e.getMessage());
        }

        return b;
    }

    public static String decryStr(String key, String raw) {
    	String destr = null;
    	try {
    		// Invalid Base64 throws IllegalArgumentException, which the catch below logs before
    		// the method returns null.
    		byte[] destrByte = decry(key, Base64.getDecoder().decode(raw));
    		if(OkConvertUtils.isEmpty(destrByte)) {
    			return "";
    		}
    		destr = new String(destrByte);
    		if("".equals(destr)) {
    			// This throw only routes to the log. destr is already assigned, so that string is
    			// still returned rather than null.
    			throw new Exception();
    		}
    	}catch(Exception e) {
    		log.error(e.getMessage(), e);
    	}
		return destr;
	}
    
    public static String getToken(String action) {
        // MD5 of the seed gives 32 lowercase hex characters. The first 8, uppercased, are joined
        // with sourceKey and hashed again, and characters 12 to 19 of that second hash become the
        // 8-character DES key.
        StringBuffer encrypt = new StringBuffer(md5Hex(action , 1));
        encrypt = new StringBuffer(encrypt.toString().substring(0, 8).toUpperCase() + sourceKey);
        encrypt = new StringBuffer(md5Hex(encrypt.toString(), 1));
        encrypt = new StringBuffer(encrypt.toString().substring(12, 20).toLowerCase());
        return encrypt.toString();
    }

    public static String getCheckCode(String action) {
        // Characters 12 to 19 of the first hash are joined with secondKey and hashed again.
        // Characters 24 to 31, uppercased, become the 8-character IV.
        StringBuffer encrypt = new StringBuffer(md5Hex(action, 1));
        encrypt = new StringBuffer(encrypt.substring(12, 20).toLowerCase() + secondKey);
        encrypt = new StringBuffer(md5Hex(encrypt.toString(), 1));
        encrypt = new StringBuffer(encrypt.substring(24, 32).toUpperCase());
        return encrypt.toString();
    }

    public static String md5Hex(String src, int num) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] b = md5.digest(src.getBytes());
            StringBuffer ret = new StringBuffer();
            for (byte element : b) {
                // Masking with 0xff makes the byte unsigned: -1 becomes 255 and "ff", while 10
                // becomes "a", which the branch below pads to "0a". The result is always 32
                // characters, so the fixed substring ranges used by the callers stay valid.
                int value = element & 0xff;
                String str = Integer.toHexString(value);
                if (str.length() == 1) {
                    ret.append("0");
                }
                ret.append(str);
            }
            return ret.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 将加密过的数据解密成可读的文本格式
     * @param data
     * @return
     */
    public static String ex(String data) {
    	// iv must be set before decryStr, because decry reads the static field and not a
    	// parameter.
    	iv = getCheckCode(seed);
    	String key = getToken(seed);
        return decryStr(key, data);
    }

    /**
     * 加密成不可读的文本存储
     * @param data
     * @return
     */
    public static String jm(String data) {
    	iv = getCheckCode(seed);
        // Failures come back as an empty string from the swallowing encry overload.
        return encry(getToken(seed), data);
    }

    /**
     * 使用指定种子解密
     * @param data
     * @param seed
     * @return
     */
    public static String decryWithSeed(String data, String seed) {
    	// The seed parameter shadows the field, so the key and IV come from this value.
    	iv = getCheckCode(seed);
    	return decryStr(getToken(seed), data);
    }

    /**
     * This holds the last base URL computed while a request was active, and is returned when no
     * request is available.
     */
    private static String baseUrl = null;

    /**
     * 从request中获取域名
     * 支持gateway网关访问
     * @return
     */
    private static String getDomain() {
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        String proto = null;
        StringBuffer ret = request.getRequestURL();
        String gateway = request.getHeader("X_GATEWAY_BASE_PATH");
        // gateway 的头文件如果存在 直接返回 拼接好的
        if (OkConvertUtils.isNotEmpty(gateway)) {
            return gateway;
        }
        // 去掉URI部分，只保留协议、主机和端口
        ret.delete(ret.length()-request.getRequestURI().length(), ret.length());
        proto = request.getHeader("X-Forwarded-Scheme");
        if (proto != null) {
            if(!request.getScheme().equals(proto)) {
                ret = new StringBuffer(ret.toString().replace(request.getScheme(), proto));
            }
        }
        // A ":-1" port left by the container is stripped from the end.
        if (ret.toString().endsWith(":-1")) {
            ret = new StringBuffer(ret.substring(0, ret.length() - 3));
        }
        return ret.toString();
    }
    
    /**
     * 从配置中获取服务名
     * @return
     */
    private static String getPath() {
        // A missing context-path property yields "", so the result is just the domain.
        return JimuSpringContextUtils.getApplicationContext().getEnvironment().getProperty("server.servlet.context-path") == null ? "" : JimuSpringContextUtils.getApplicationContext().getEnvironment().getProperty("server.servlet.context-path");
    }
    
    public static String getBaseUrl() {
        String baseUrl = DesCryptoUtil.baseUrl;
        // A present request refreshes the cache. Without one, the last cached value is returned,
        // which is null if no request has been seen yet.
        if (JimuSpringContextUtils.getHttpServletRequest() != null) {
            baseUrl = getDomain() + getPath();
            DesCryptoUtil.baseUrl = baseUrl;
        }
        log.info(" RestUtil.getBaseUrl: " + baseUrl);
        return baseUrl;
    }
}
