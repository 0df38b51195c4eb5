/*
 * Registers "nowstr", an Aviator function with no arguments that returns the current moment in the
 * shared datetime format from DateFormats.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.DateFormats;

/**
 * ${nowstr()}
 * 按默认日期时间格式返回当前时间
 */
public class NowStrFormat extends AbstractFunction {

    @Override
    public String getName() {
        return "nowstr";
    }

    @Override
    public AviatorObject call(Map<String, Object> env) {
        // A new Date on each call means every evaluation shows the time it runs.
        Date date = new Date();
        //默认日期时间格式
        String value =DateFormats.getDatetimeFormat().format(date);
        return AviatorRuntimeJavaType.valueOf(value);
    }

}
