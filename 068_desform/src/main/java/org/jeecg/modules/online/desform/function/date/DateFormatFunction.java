/*
 * Formats a date string with a user pattern for the formula engine. The date is parsed to
 * milliseconds via FunctionArgUtil, turned into a Date, and formatted with a SimpleDateFormat
 * built from the pattern after DD and Y are replaced. An empty date gives an empty string, an
 * unparsable one gives null, and an empty pattern defaults to YYYY-MM-DD.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * DATEFORMAT：日期格式化函数
 *
 * DATEFORMAT('2022-07-11 10:00:00','YYYY-MM-DD')
 *
 */
public class DateFormatFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "DATEFORMAT";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject dateArg, AviatorObject formatArg) {

        // ===================== 第1个参数：日期 =====================

        Object dateObj = dateArg.getValue(env);
        if (dateObj == null || "".equals(dateObj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        Long dateLong = FunctionArgUtil.getDateLongVal(dateObj.toString());
        if(dateLong==null) {
            // An unparsable date returns null, while an empty date returned "" above.
            return null;
        }

        // 格式化日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateLong);
        Date date = calendar.getTime();

        // ===================== 第2个参数：格式 =====================

        Object format = formatArg.getValue(env);
        if (format == null || "".equals(format.toString())) {
            format = "YYYY-MM-DD";
        }

        // DD 需要转成 dd，Y 需要转成 y，否则 SimpleDateFormat 会解释为年中的天数和周年
        // YYYY-MM-DD(格式: 2019-02-08)
        // YYYY-MM-DD HH:mm:ss(格式: 2019-02-08 18:04:30)
        String formatStr = format.toString().replace("DD","dd").replace("Y","y");
        // An invalid pattern makes this constructor throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        String result = sdf.format(date);
        return AviatorRuntimeJavaType.valueOf(result);
    }

}
