/*
 * Turns a yyyy-MM-dd date into Chinese characters. Each year character is mapped on its own
 * through DIGITS, while the month and day are parsed as numbers and spelled out by number.
 */
package org.jeecg.common.util;

/**
 * 日期转中文大写，如 2024-01-05 转为 二〇二四年一月五日（报表函数 convertDateToChinese 使用）
 */
public class DateConvertorChineseUtils {

    private static final char[] DIGITS = {'〇', '一', '二', '三', '四', '五', '六', '七', '八', '九'};

    /**
     * @param date yyyy-MM-dd 格式的日期
     */
    public static String formatStr(String date) {
        String[] parts = date.trim().split("-");
        StringBuilder sb = new StringBuilder();
        for (char c : parts[0].toCharArray()) {
            // Assumes every year character is a digit: c - '0' indexes DIGITS, so '2' gives 二.
            sb.append(DIGITS[c - '0']);
        }
        return sb.append('年').append(number(Integer.parseInt(parts[1]))).append('月')
                .append(number(Integer.parseInt(parts[2]))).append('日').toString();
    }

    /** 1-31 的中文写法：十、十一、二十、三十一 */
    private static String number(int n) {
        if (n < 10) {
            return String.valueOf(DIGITS[n]);
        }
        // For 23, 23 / 10 = 2 gives 二十 and 23 % 10 = 3 appends 三, giving 二十三. For 10, only 十 is
        // returned, and 15 gives 十五.
        String tens = n / 10 == 1 ? "十" : DIGITS[n / 10] + "十";
        return n % 10 == 0 ? tens : tens + DIGITS[n % 10];
    }
}
