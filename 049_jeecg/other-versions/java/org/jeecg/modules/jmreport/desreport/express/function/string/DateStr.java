/*
 * Registers date_str(value, pattern), which reformats a timestamp or date text into the given
 * SimpleDateFormat pattern. Digit-only values are padded to thirteen digits and read as epoch
 * milliseconds. Other text is parsed with ExpressUtil's date-time or date format, chosen by
 * length, and then with a fixed yyyy-MM-dd'T'HH:mm:ss pattern. Whenever an argument is empty or no
 * parse succeeds, the original value comes back unchanged.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 自定义日期过滤方法 格式化日期
 * date_str(value,'yyyy-MM-dd')
 */
@Slf4j
public class DateStr extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1,AviatorObject arg2){
        Object val1 =  arg1.getValue(env);
        Object val2 =  arg2.getValue(env);
        if(OkConvertUtils.isNotEmpty(val1)&&OkConvertUtils.isNotEmpty(val2)) {
            String value = val1.toString();
            StringBuilder value2= new StringBuilder();
            value2.append(value);
            //时间戳
            if(ExpressUtil.isNumeric(value)) {
                int size = value.length();
                // Shorter digit strings get trailing zeros up to 13 digits, so '12345' becomes
                // '1234500000000'; longer ones are used as they are.
                if(size<13) {
                    //补齐0
                    int size1 = 13-size;
                    for(int i=0;i<size1;i++) {
                        value2.append("0");
                    }
                }
                long timeStamp = Long.parseLong(value2.toString());
                return AviatorRuntimeJavaType.valueOf(ReportUtil3.formatDate(new Date(timeStamp),val2.toString()));
            }else {
                //带时间
                SimpleDateFormat sdfTime = new SimpleDateFormat(val2.toString());
                SimpleDateFormat dateTime = ExpressUtil.getDatetimeFormat();
                SimpleDateFormat date = ExpressUtil.getDateFormat();
                SimpleDateFormat date2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");//如 2021-11-30T10:28:05
                Date date_= null;
                //去掉 .0 后缀
                if(value.contains(".0")){
                    // replace drops every '.0' in the text, not only a trailing one, so a suffix
                    // like ':05.0' becomes ':05'.
                    value = value.replace(".0","");
                }
                try {
                    // Text longer than ten characters is taken to carry a time part and goes to
                    // the date-time format; ten or fewer characters go to the date-only format.
                    if(value.length()>10){
                        date_ = dateTime.parse((String) value);
                    }else{
                        date_ = date.parse((String) value);
                    }
                    return AviatorRuntimeJavaType.valueOf(sdfTime.format(date_));
                }catch (ParseException e){
                    log.warn("日期格式化错误");
                    try {
                        // Last attempt, for ISO-style text with a 'T' between the date and the
                        // time.
                        date_ = date2.parse(value);
                        return AviatorRuntimeJavaType.valueOf(sdfTime.format(date_));
                    }catch(ParseException el){
                        log.warn("日期格式化错误,原日期文本："+value);
                        log.error(el.getMessage(),el);
                        // Returns the untouched first argument, not the '.0'-stripped text.
                        return AviatorRuntimeJavaType.valueOf(val1);
                    }
                }
            }
        }
        return AviatorRuntimeJavaType.valueOf(val1);
    }

    @Override
    public String getName() {
        return "date_str";
    }
}
