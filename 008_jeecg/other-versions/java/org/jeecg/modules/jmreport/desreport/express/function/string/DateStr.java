/*
 * Aviator function named "date_str" that renders a value with a pattern supplied by the caller.
 * Numeric values are read as epoch milliseconds and formatted through DateFormatUtil. Other text
 * is parsed with the ExpressUtil long or short format, chosen by length, and then, if that fails,
 * with a 'T'-separated pattern. The parsed date is rendered by a SimpleDateFormat built from the
 * pattern. An empty value or pattern, or text that no parser accepts, returns the original value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.DateFormatUtil;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期转换：将日期文本或时间戳按指定格式输出
 */
public class DateStr extends AbstractFunction {
    private static final Logger logger = LoggerFactory.getLogger(DateStr.class);
    @Override
    public AviatorObject call( Map<String, Object> map, AviatorObject arg1, AviatorObject arg2) {
        Object val = arg1.getValue( map);
        Object p_format = arg2.getValue( map);
        if(OkConvertUtils.isEmpty(val) || OkConvertUtils.isEmpty(p_format)){
            return AviatorRuntimeJavaType.valueOf(val);
        }
        String time_val = val.toString();
        StringBuilder sb = new StringBuilder();
        sb.append(time_val);
        if(ExpressUtil.isNumber(time_val)){
            // 时间戳不足13位时补齐为毫秒
            int len = time_val.length();
            // A 10-digit seconds value gets cha = 3 zeros appended, which multiplies it by 1000;
            // numbers with 13 or more digits are parsed unchanged.
            if(len < 13){
                int cha = 13 - len;
                for (int i = 0; i < cha; i++) {
                    sb.append("0");
                }
            }
            long nm = Long.parseLong(sb.toString());
            Date dt = new Date(nm);
            return AviatorRuntimeJavaType.valueOf(DateFormatUtil.formatDate(dt,p_format.toString()));
        }
        SimpleDateFormat sd = new SimpleDateFormat(p_format.toString());
        SimpleDateFormat longDate = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat shortDate= ExpressUtil.getDateFormat();
        SimpleDateFormat dateTimeT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // 去除日期文本中的 ".0"
        if (time_val.contains(".0")){
            // replace drops every occurrence, so a trailing fraction such as ":00.0" is removed
            // before the length test below.
            time_val = time_val.replace(".0","");
        }
        try {
            if(time_val.length() > 10){
                return AviatorRuntimeJavaType.valueOf(sd.format(longDate.parse(time_val)));
            }else{
                return AviatorRuntimeJavaType.valueOf(sd.format(shortDate.parse(time_val)));
            }
        } catch (ParseException e) {
            logger.warn("日期格式化错误");
            try {
                // Second attempt, for text that neither length-chosen format accepted, using a 'T'
                // between the date and the time.
                return AviatorRuntimeJavaType.valueOf(sd.format(dateTimeT.parse(time_val)));
            } catch (ParseException ex) {
                logger.warn("日期格式化错误,原日期文本："+time_val);
                logger.error(ex.getMessage(),ex);
                // Returns the untouched argument, not the ".0"-stripped text.
                return AviatorRuntimeJavaType.valueOf(val);
            }
        }
    }

    @Override
    public String getName() {
        return "date_str";
    }

}
