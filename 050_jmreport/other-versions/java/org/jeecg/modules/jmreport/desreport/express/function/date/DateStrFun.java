/*
 * Provides the Aviator function "dateStr", whose overloads behave differently by argument count.
 * With no argument it returns the current time in the default datetime format, and with one it
 * formats now with the caller's pattern. With two it shifts now by an offset, and with three it
 * shifts a given "yyyy-MM-dd HH:mm:ss" time. The two- and three-argument forms share
 * formatDateOffset, which picks the calendar field to move from the pattern. Patterns made only of
 * the letters y, M, d, H, m and s come back as plain numbers, as in the one-argument form.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.DateFormats;

/**
 * 日期转字符串
 * 参数一，日期（yyyy-MM-dd HH:mm:ss）
 * 参数二，日期类型
 * 参数三，偏移量
 *
 */
public class DateStrFun extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env) {
        String value = DateFormats.getDatetimeFormat().format(new Date());
        return AviatorRuntimeJavaType.valueOf(value);
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String pattern = FunctionUtils.getStringValue(arg1, env);
        String value = new SimpleDateFormat(pattern).format(new Date());
        // 纯日期字段格式时转成数字字符串
        if (isDatePattern(pattern)) {
            // Parsing as a long drops leading zeros, so pattern "MM" in the ninth month yields "9"
            // rather than "09".
            value = String.valueOf(Long.parseLong(value));
        }
        return AviatorRuntimeJavaType.valueOf(value);
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        String rule = FunctionUtils.getStringValue(arg1, env);
        Number offset = FunctionUtils.getNumberValue(arg2, env);
        String value = formatDateOffset(new Date(), rule, offset.intValue());
        return AviatorRuntimeJavaType.valueOf(value);
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {
        String time = FunctionUtils.getStringValue(arg1, env);
        Date date;
        //时间为空时，默认时间为当前时间
        if (time == null || "".equals(time)) {
            date = new Date();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = sdf.parse(time);
            } catch (ParseException e) {
                // Text that does not match the full datetime pattern yields an empty string rather
                // than an error.
                return AviatorRuntimeJavaType.valueOf("");
            }
        }
        String value = formatDateOffset(date, FunctionUtils.getStringValue(arg2, env), FunctionUtils.getNumberValue(arg3, env).intValue());
        return AviatorRuntimeJavaType.valueOf(value);
    }

    @Override
    public String getName() {
        return "dateStr";
    }

    private boolean isDatePattern(String pattern) {
        // True only for patterns built entirely from these six letters, such as "yyyyMMdd"; any
        // separator such as "-" or ":" makes it false.
        String regex = "^[yMdHms]+$";
        Pattern r = Pattern.compile(regex);
        if (r.matcher(pattern).find()) {
            return true;
        }
        return false;
    }

    /**
     * 日期偏移量
     *
     * @param time   时间
     * @param rule   输出格式化
     * @param offset 偏移量
     * @return 格式化后的偏移日期
     */
    private String formatDateOffset(Date time, String rule, int offset) {
        SimpleDateFormat sdf;
        if (rule == null || "".equals(rule)) {
            // 为空时使用默认日期时间格式
            sdf = DateFormats.getDatetimeFormat();
        } else {
            sdf = new SimpleDateFormat(rule);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);

        if (isDatePattern(rule)) {
            // A pattern with a single field moves that field: "yyyy" with offset -1 gives the
            // previous year, and "dd" with offset 1 gives the next day. Only "MM" and "mm" are
            // compared case-sensitively, because the case tells month from minute.
            if ("yyyy".equalsIgnoreCase(rule)) {
                calendar.add(Calendar.YEAR, offset);
            } else if ("MM".equals(rule)) {
                calendar.add(Calendar.MONTH, offset);
            } else if ("dd".equalsIgnoreCase(rule)) {
                calendar.add(Calendar.DAY_OF_MONTH, offset);
            } else if ("HH".equalsIgnoreCase(rule)) {
                calendar.add(Calendar.HOUR, offset);
            } else if ("mm".equals(rule)) {
                calendar.add(Calendar.MINUTE, offset);
            } else if ("ss".equalsIgnoreCase(rule)) {
                calendar.add(Calendar.SECOND, offset);
            } else {
                // 组合日期字段格式按天偏移
                calendar.add(Calendar.DAY_OF_YEAR, offset);
            }
            // 纯日期字段格式时返回数字字符串
            return String.valueOf(Long.parseLong(sdf.format(calendar.getTime())));
        } else {
            // 其他格式按天偏移
            calendar.add(Calendar.DAY_OF_YEAR, offset);
            // Patterns with separators always shift by days, so "yyyy-MM" with offset 1 moves one
            // day, not one month.
            return sdf.format(calendar.getTime());
        }


    }
}
