/*
 * Produces random letter-and-digit strings and UUID text through one shared instance, which a
 * nested holder class creates on the first getInstance call. randomString passes no type to
 * randomStringOfType, which then picks an uppercase letter, a lowercase letter or a digit for each
 * character. The two UUID methods wrap java.util.UUID, returning it with or without hyphens.
 */
package org.jeecg.modules.jmreport.common.util;

import java.util.UUID;

/**
 * 随机字符串生成类
 */
public class RandomStringGenerator {

    /**
     * The holder class is initialised on its first access, and the JVM runs class initialisation
     * once, so the instance is created lazily and only once.
     */
    private static class SingletonHolder {
        private static RandomStringGenerator INSTANCE = new RandomStringGenerator();
    }

    /**
     * The private constructor means instances come only from getInstance.
     */
    private RandomStringGenerator() {
    }

    /**
     * 获取RandomStringGenerator实例.
     *
     * @return random string gen
     */
    public static RandomStringGenerator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 仅获取指定长度的字符串，字符组成为大写字母、小写字母和数字.
     *
     * @param length 指定长度，1个长度则表示1个字母
     * @return 指定长度的字符串
     */
    public String randomString(int length) {
        return randomStringOfType(length, null);
    }

    /**
     * 指定类型的指定长度字符串.
     *
     * @param length 指定长度，1个长度则表示一个字母或者数字
     * @param type   0代表大写字母,1代表小写字母,2代表数字,不要传其他类型值
     * @return 指定长度的字符串
     */
    public String randomStringOfType(Integer length, Integer type) {
        // A null length is rejected here; a negative length fails when the array is created, and
        // zero yields an empty string.
        if (null == length) {
            throw new RuntimeException("length can not be null");
        }
        char[] chars = new char[length];
        Integer current;
        // The counter i advances only when a character is written, so the loop ends after exactly
        // length characters.
        for (int i = 0; i < length; ) {
            if (null != type) {
                current = type;
            } else {
                // Each of the three classes (uppercase, lowercase, digit) is picked for roughly a
                // third of the characters.
                current = (int) (Math.random() * 3);
            }
            if (current == 0) {
                // 大写字母
                chars[i] = (char) (65 + (Math.random() * 26));
                i++;
            } else if (current == 1) {
                // 小写字母
                chars[i] = (char) (97 + (Math.random() * 26));
                i++;
            } else if (current == 2) {
                // 数字
                chars[i] = (char) (48 + (Math.random() * 10));
                i++;
            } else {
                // 其他无效类型，直接重置参数type
                type = null;
            }
        }
        return new String(chars);
    }

    /**
     * 获取一串32位的uuid.
     *
     * @return 一串32位的uuid
     */
    public String randomHexUuid() {
        String uuid = UUID.randomUUID().toString();
        // A 36-character UUID minus its four hyphens leaves 32 hex characters.
        return uuid.replaceAll("-", "");
    }

    /**
     * 获取一串包含"-"的uuid
     *
     * @return uuid
     */
    public String randomUuid() {
        return UUID.randomUUID().toString();
    }
}
