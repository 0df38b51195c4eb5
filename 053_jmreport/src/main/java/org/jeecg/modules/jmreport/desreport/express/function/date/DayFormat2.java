/*
 * Registers as day2 an expression function of one argument whose result is the inherited formatDay
 * value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 取日期的日，与 DayFormat 不同，保留两位文本（如 "05"）
 */
public class DayFormat2 extends DayFormat {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        // The formatDay result is wrapped as a plain Java value, so the expression gets it
        // unchanged.
        return AviatorRuntimeJavaType.valueOf(formatDay(env, arg));
    }

    @Override
    public String getName() {
        return "day2";
    }
}
