/*
 * Converts a decimal amount string into uppercase Chinese currency text by scaling it to whole
 * cents and walking those digits left to right against a right-aligned unit table, with a leading
 * minus restored as a "负" prefix.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 金额格式化处理工具类
 */
public class ChineseAmountUtils {

    /**
     * Fifteen units, the last "分" pairing with the cents digit, so at most fifteen cent digits
     * fit.
     */
    private static final String UNITS = "万仟佰拾亿仟佰拾万仟佰拾元角分";
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";

    public static String toChineseAmount(String amount) {
        Matcher matcher = Pattern.compile("^-([0-9]\\d*.*\\d*)$").matcher(amount);
        boolean negative = false;
        if(matcher.matches()){
            amount = amount.replace("-","");
            negative = true;
        }
        // Fractions below a cent are dropped, e.g. "12.345" gives 1234; a non-numeric string makes
        // BigDecimal throw NumberFormatException.
        long cents = new BigDecimal(amount).multiply(new BigDecimal(100)).longValue();
        if (cents == 0) {
            return "零元整";
        }
        String centsText = "" + cents;

        int index = 0;
        // For 1234 cents the index starts at 15-4=11, giving 拾元角分.
        int unitIndex = UNITS.length() - centsText.length();
        StringBuilder result = new StringBuilder();
        boolean lastIsZero = false;
        while (index < centsText.length()) {
            char digit = centsText.charAt(index);
            // A zero digit writes only a 亿, 万 or 元 unit at its own position; other zeros leave one
            // 零 before the next nonzero digit, e.g. 1005 cents gives 壹拾元零伍分.
            if (digit == '0') {
                lastIsZero = true;
                if (UNITS.charAt(unitIndex) == '亿' || UNITS.charAt(unitIndex) == '万' || UNITS.charAt(unitIndex) == '元') {
                    result.append(UNITS.charAt(unitIndex));
                    lastIsZero = false;
                }
            } else {
                if (lastIsZero) {
                    result.append("零");
                    lastIsZero = false;
                }
                result.append(DIGITS.charAt(digit - '0')).append(UNITS.charAt(unitIndex));
            }
            ++index;
            ++unitIndex;
        }

        String chineseAmount = result.toString();
        // A zero cents digit ends the text with 整, e.g. 100 cents gives 壹元整.
        if (!chineseAmount.endsWith("分")) {
            chineseAmount += "整";
        }

        // An all-zero 万 group leaves "亿万", e.g. 10000000000 cents gives 壹亿万元整, cleaned to 壹亿元整.
        String cleanedChineseAmount = chineseAmount.replaceAll("亿万", "亿");
        if (negative) {
            cleanedChineseAmount = "负" + cleanedChineseAmount;
        }
        return cleanedChineseAmount;
    }
}
