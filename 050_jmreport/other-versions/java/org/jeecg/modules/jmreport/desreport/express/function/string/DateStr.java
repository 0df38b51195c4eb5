/*
 * Implements the two-argument expression function "date_str", which renders a value in the given
 * pattern. Numeric values are read as epoch milliseconds and formatted by ExcelUtil.dateformat.
 * Other text is parsed with the datetime or date format from DateFormats and then re-formatted
 * with a SimpleDateFormat built from the pattern. Empty inputs and unparseable text come back as
 * the original value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.DateFormats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateStr  extends AbstractFunction {

    private static final Logger logger = LoggerFactory.getLogger(DateStr.class);


    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject valObject, AviatorObject formatObject) {
        Object value = valObject.getValue(env);
        Object format = formatObject.getValue(env);

        if(oConvertUtils.isNotEmpty(value)&&oConvertUtils.isNotEmpty(format)){

            String val = value.toString();

            if (DateFormats.isNumeric(val)) {
                int valLength = val.length();

                // Digit strings shorter than 13 are right-padded with zeros, so a 10-digit seconds
                // value gains three zeros and becomes milliseconds; values of 13 or more digits
                // are used as they are.
                if (valLength < 13) {
                    int complement = 13 - valLength;
                    for (int i = 0; i < complement; i++) {
                        val += "0";
                    }
                }
                long number = Long.parseLong(val);
                String result =  ExcelUtil.dateformat(new Date(number), format.toString());
                return AviatorRuntimeJavaType.valueOf(result);
            } else {
                //解析日期字符串后按指定格式返回
                SimpleDateFormat inputFormat = new SimpleDateFormat(format.toString());
                SimpleDateFormat datetimeFormat = DateFormats.getDatetimeFormat();
                SimpleDateFormat dateformat = DateFormats.getDateFormat();

                // Strips a ".0" such as the fraction a Timestamp's string form carries;
                // String.replace removes every occurrence, not only a trailing one.
                if (val.contains(".0")) {
                    val = val.replace(".0", "");
                }
                try {
                    Date date = null;
                    // Text longer than 10 characters is assumed to carry a time part and goes to
                    // the datetime parser; 10 characters or fewer go to the date parser.
                    if (val.length() > 10) {
                        //带时分秒
                        date = datetimeFormat.parse(val);
                        return AviatorRuntimeJavaType.valueOf(inputFormat.format(date));
                    } else {
                        date = dateformat.parse(val);
                        return AviatorRuntimeJavaType.valueOf(inputFormat.format(date));
                    }
                } catch (ParseException e) {
                    logger.warn("日期格式化错误");
                    // On a parse failure the caller gets the untouched input back instead of an
                    // error.
                    return AviatorRuntimeJavaType.valueOf(value);
                }
            }
        }else{
            return AviatorRuntimeJavaType.valueOf(value);
        }
    }

    @Override
    public String getName() {
        return "date_str";
    }
}
