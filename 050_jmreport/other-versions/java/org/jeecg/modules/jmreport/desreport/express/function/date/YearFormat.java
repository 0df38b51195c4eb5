/*
 * Implements the report-expression function year: it reads one argument as a string, parses it as
 * a date and returns the four-digit year as an Integer. The parser is chosen by length, with over
 * ten characters meaning date-time, as in the day and month functions. The fallback conversion
 * runs only inside the parse-failure branch, so a plain number such as 2020 still comes back as an
 * Integer.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.DateFormats;

/**
 * year(值) 返回日期中的年（yyyy）
 */
public class YearFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String value = FunctionUtils.getStringValue(arg1, env);
        if (oConvertUtils.isEmpty(value)) {
            // Empty input is returned unchanged without parsing.
            return AviatorRuntimeJavaType.valueOf(value);
        }
        // 日期时间格式
        SimpleDateFormat sdff = DateFormats.getDatetimeFormat();
        // 日期格式
        SimpleDateFormat sdf = DateFormats.getDateFormat();
        //yyyy
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
        try {
            // 长度大于10按日期时间格式解析
            Date date;
            if (value.length() > 10) {
                date = sdff.parse(value);
            } else {
                date = sdf.parse(value);
            }
            value = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Only the failure path guards the conversion: numeric text becomes an Integer, and
            // any other text is returned as the original string.
            try {
                return AviatorRuntimeJavaType.valueOf(Integer.parseInt(value));
            } catch (NumberFormatException ex) {
                return AviatorRuntimeJavaType.valueOf(value);
            }
        }

        // On success the yyyy output is all digits, so this conversion runs without a catch.
        return AviatorRuntimeJavaType.valueOf(Integer.parseInt(value));
    }

    @Override
    public String getName() {
        return "year";
    }

}
