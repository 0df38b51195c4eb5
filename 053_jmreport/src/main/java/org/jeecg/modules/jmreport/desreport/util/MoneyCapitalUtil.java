/*
 * Converts a decimal amount string to Chinese uppercase currency text. The amount is scaled to fen
 * and truncated to a long, and its digits are right-aligned against the 17-character unit table so
 * the last digit meets 分. Each non-zero digit is written with its unit, a run of zeros becomes a
 * single 零, and 整 is added when the fen digit is zero. A leading minus is removed first and
 * restored as 负.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 *阿拉伯数字转人民币大写工具类
 *
 */
public class MoneyCapitalUtil {

    // 金额单位
    private static final String unitSymbols = "万仟佰拾亿仟佰拾万仟佰拾元角分";
    // 大写数字
    private static final String digitChars = "零壹贰叁肆伍陆柒捌玖";

    /**
     * 大小写转换处理
     * @param money 传入待转换的数字
     * @return 转换后的人民币大写字符串
     */
    public static String toChineseCapital(String money) {
        // 使用-xxx.xxx转换的时候依然能够处理，只是转大写后需保留负号
        String pattern = "^-([0-9]\\d*.*\\d*)$";
        // The sign is removed only when a digit follows it; other input goes to BigDecimal as
        // given.
        Pattern reg = Pattern.compile(pattern);
        Matcher matcher = reg.matcher(money);
        boolean flag = false;
        if (matcher.matches()) {
            money = money.replace("-", "");
            flag = true;
        }
        // Non-numeric text makes this constructor throw NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal(money);
        // 把转换的元换成分，方便计算
        bigDecimal = bigDecimal.multiply(new BigDecimal(100));
        // Digits past the second decimal are dropped, e.g. "1.239" becomes 123 fen.
        long number = bigDecimal.longValue();
        if (number == 0) {
            return "零元整";
        }
        String prefix = "";
        prefix += number;
        boolean zeroSerial = false;
        // The unit table holds 17 units, so the fen value may have at most 17 digits. E.g. "105.5"
        // is 10550 fen, five digits, starting at index 12 with units 佰拾元角分, and gives 壹佰零伍元伍角.
        int setZeroIndex = unitSymbols.length() - prefix.length();
        StringBuilder builder = new StringBuilder();

        // i 表示循环次数， j代表单位的下标
        for (int i = 0, j = setZeroIndex; i < prefix.length(); i++, j++) {
            char numChar = prefix.charAt(i);
            if (numChar == '0') {
                zeroSerial = true;
                // A zero in the 亿, 万 or 元 place still writes the unit and clears the pending 零, so
                // 100 yields 壹佰元 with no 零.
                if (unitSymbols.charAt(j) == '亿' || unitSymbols.charAt(j) == '万' || unitSymbols.charAt(j) == '元') {
                    builder.append(unitSymbols.charAt(j));
                    zeroSerial = false;

                }

            } else {
                if (zeroSerial == true) {
                    builder.append("零");
                    zeroSerial = false;
                }
                builder.append(digitChars.charAt(numChar - '0')).append(unitSymbols.charAt(j));
            }
        }

        String rs = builder.toString();
        // With a zero fen digit nothing ends in 分, so 整 is added, as in 壹佰元整.
        if (!rs.endsWith("分")) {
            rs += "整";
        }
        // When the whole 万 group is zero, the 万 unit still follows 亿 and is dropped here.
        rs = rs.replaceAll("亿万", "亿");
        if (flag) {
            rs = "负" + rs;
        }
        return rs;
    }
}
