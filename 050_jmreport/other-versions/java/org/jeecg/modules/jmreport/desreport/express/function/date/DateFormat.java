/*
 * Registers an Aviator function named "date" that rewrites a text value in the date-only format
 * from DateFormats. The length of the input picks the parser: text over ten characters goes
 * through the datetime format, and shorter text goes through the date format. The parsed Date is
 * then written back with the date format. Empty input, and text that fails to parse, come back
 * unchanged.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * date(值) 输出日期格式
 * 带时间的值按日期时间格式解析，解析失败时原样返回
 */
public class DateFormat extends AbstractFunction {

    private static final Logger logger = LoggerFactory.getLogger(DateFormat.class);

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String value = FunctionUtils.getStringValue(arg1, env);
        // Empty values skip parsing and pass straight through.
        if (oConvertUtils.isEmpty(value)) {
            return AviatorRuntimeJavaType.valueOf(value);
        }
        // 日期时间格式
        SimpleDateFormat sdff = DateFormats.getDatetimeFormat();
        // 日期格式
        SimpleDateFormat sdf = DateFormats.getDateFormat();
        try {
            // 长度大于10按日期时间格式解析
            Date date;
            // A value like "yyyy-MM-dd" is exactly ten characters, so any longer text is taken to
            // carry a time part.
            if (value.length() > 10) {
                date = sdff.parse(value);
            } else {
                date = sdf.parse(value);
            }
            value = sdf.format(date);
        } catch (ParseException e) {
            logger.info("DateFormat\u65f6\u95f4\u8f6c\u5316\u5931\u8d25" + e.getMessage());
        }

        return AviatorRuntimeJavaType.valueOf(value);
    }

    @Override
    public String getName() {
        return "date";
    }

}
