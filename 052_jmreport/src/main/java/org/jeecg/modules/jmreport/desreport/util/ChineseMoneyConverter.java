/*
 * Turns a decimal amount string into uppercase Chinese money text by scaling it to whole fen and
 * pairing each digit with a unit from a 15-position table aligned to the right. Zero runs collapse
 * into one 零, and 整 is added when the last written unit is not 分.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能描述: 金额转大写工具
 */
public class ChineseMoneyConverter {

    private static final String UNIT_CHARS = "万仟佰拾亿仟佰拾万仟佰拾元角分";
    private static final String DIGIT_CHARS = "零壹贰叁肆伍陆柒捌玖";

    public static String toChineseMoney(String amount) {
        boolean minus = false;
        //判断字符串最前方是否包含负号
        String pattern = "^-([0-9]\\d*.*\\d*)$";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(amount);
        if (matcher.matches()) {
            amount = amount.replace("-", "");
            minus = true;
        }
        BigDecimal bigDecimal = new BigDecimal(amount);
        BigDecimal multiply = bigDecimal.multiply(new BigDecimal(100));
        // longValue drops digits past fen, so 1.239 gives 123.
        long cash = multiply.longValue();
        if (cash == 0) {
            return "零元整";
        }
        String strVal = cash + "";
        int unitPos = 0;
        String name = "";
        // Aligns the last digit with 分; a fen value longer than 15 digits makes this negative and
        // charAt then throws.
        int needZero = UNIT_CHARS.length() - strVal.length();

        StringBuilder sb = new StringBuilder();
        boolean needZeroFlag = false;
        while (unitPos < strVal.length()) {
            char c = strVal.charAt(unitPos);
            if (c == '0') {
                //亿或者万或者元为0时不填充
                needZeroFlag = true;
                if (UNIT_CHARS.charAt(unitPos + needZero) == '亿' || UNIT_CHARS.charAt(unitPos + needZero) == '万'
                        || UNIT_CHARS.charAt(unitPos + needZero) == '元') {
                    sb.append(UNIT_CHARS.charAt(unitPos + needZero));
                    needZeroFlag = false;
                }
            } else {
                // Trace for 1005.30: 100530 fen gives 壹仟, the next two zeros set the flag, then
                // 零伍元叁角 follows, and the final zero adds nothing.
                if (needZeroFlag) {
                    sb.append(DIGIT_CHARS.charAt(0));
                    needZeroFlag = false;
                }
                sb.append(DIGIT_CHARS.charAt(c - 48)).append(UNIT_CHARS.charAt(unitPos + needZero));
            }
            unitPos++;
        }
        name = sb.toString();
        //补整
        if (!name.endsWith("分")) {
            name = name + "整";
        }
        // For 100000000 the all-zero 万 group still emits 万, giving 壹亿万元整, which this turns into
        // 壹亿元整.
        name = name.replaceAll("亿万", "亿");
        if (minus) {
            name = "负" + name;
        }
        return name;
    }

}
