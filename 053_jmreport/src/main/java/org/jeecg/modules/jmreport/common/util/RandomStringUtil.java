/*
 * Produces random strings and UUID text through one shared instance returned by getInstance.
 * randomStringOfType fills each position with an uppercase letter, lowercase letter or digit.
 * generateShortUuid folds a compact UUID into 8 characters.
 */
package org.jeecg.modules.jmreport.common.util;

import java.util.UUID;

/**
  * 功能说明：随机字符串工具类
  * 单例：静态内部类
  * 特点：1.支持多线程并发
  *       2.不加synchronized，无加锁操作
  *       3.只加载一次，不需要反复加载
  *
  */
public class RandomStringUtil {
	
	/**  
	* 1.类的无参构造器访问权限私有化
	* 2.new对象操作放在静态内部类的静态对象里
	*/
	private RandomStringUtil() {}
	/**
	 * The nested holder is initialised on the first getInstance call, and JVM class initialisation
	 * creates INSTANCE once without explicit locking.
	 */
	private static class InstanceHolder{
		private static RandomStringUtil INSTANCE = new RandomStringUtil();
	}     
    /**  
	* 定义静态方法用于获取静态内部类的静态对象用于返回
	*/
	public static RandomStringUtil getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	public String randomString(int length) {
		return randomStringOfType(length, null);
	}

	/**
	 * type: 0 大写字母, 1 小写字母, 2 数字, null 每位随机选择; 其他值按 null 处理
	 */
	public String randomStringOfType(Integer length, Integer type) {
		// A negative length is not checked here; it fails at array creation with
		// NegativeArraySizeException.
		if (null == length) {
			throw new RuntimeException("length can not be null");
		}
		char chars[] = new char[length];
		Integer charType = type;
		for (int i = 0; i < length; i++) {
			if (null == type) {
				// With no fixed type, each position picks its category again, so one string can
				// mix all three.
				charType = (int) (Math.random() * 3);
			}
			if (charType == 0) {
				// Math.random()·26 lies in [0, 26), so the truncated sum falls in 65 to 90, which
				// is 'A' to 'Z'. The branches below work the same way for 'a' to 'z' and '0' to
				// '9'.
				chars[i] = (char) (65 + Math.random() * 26);
			} else if (charType == 1) {
				chars[i] = (char) (97 + Math.random() * 26);
			} else if (charType == 2) {
				chars[i] = (char) (48 + Math.random() * 10);
			} else {
				// 无效类型：改为随机类型并重试当前位置
				--i;
				// Clearing type makes the null check above draw a new category when this position
				// is retried.
				type = null;
			}
		}
		return new String(chars);
	}

	public String randomUuidCompact() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	public String randomUuid() {
		return UUID.randomUUID().toString();
	}

	private static final String SHORT_UUID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** An 8-character id: each 4 hex digits of a random UUID picks one letter or digit. */
	public String generateShortUuid() {
		String uuid = randomUuidCompact();
		StringBuilder id = new StringBuilder(8);
		for (int i = 0; i < 8; i++) {
			// Four hex digits give 0 to 65535, reduced modulo 62. For example, "00ff" is 255, and
			// 255 % 62 = 7 selects 'h'. The eight chunks use all 32 hex digits.
			id.append(SHORT_UUID_CHARS.charAt(Integer.parseInt(uuid.substring(i * 4, i * 4 + 4), 16) % SHORT_UUID_CHARS.length()));
		}
		return id.toString();
	}


}
