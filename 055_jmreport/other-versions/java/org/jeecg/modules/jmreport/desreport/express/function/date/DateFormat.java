/*
 * Implements date(text), which reformats date or datetime text into ExpressUtil's date pattern.
 * Text longer than ten characters is parsed with the datetime pattern and shorter text with the
 * date pattern. Empty input comes back unchanged, text that fails to parse is logged and returned
 * as given, and a call with no argument gives an empty string.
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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 日期转化函数 (自定义函数)
 *
 * 将 "yyyy-mm-dd hh:mm:ss"或"yyyy-mm-dd" 时间转换为 "yyyy-mm-dd"格式
 */
@Slf4j
public class DateFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String temp = FunctionUtils.getStringValue(arg, env);
        if(OkConvertUtils.isEmpty(temp)){
            return AviatorRuntimeJavaType.valueOf(temp);
        }
        SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat sdf2 = ExpressUtil.getDateFormat();
        Date date = null;
        // The result starts as the input, so a parse failure returns the original text.
        String result = temp;
        try {
            // Ten characters is the cutoff between a bare date and one that carries a time part.
            if(temp.length()>10){
                date = sdf1.parse(temp);
            }else{
                date = sdf2.parse(temp);
            }
            result = sdf2.format(date);
        } catch (ParseException e) {
            log.warn("DateFormat时间转化失败"+e.getMessage());
        }
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

	@Override
    public String getName() {
        return "date";
    }

}
