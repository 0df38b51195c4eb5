/*
 * Registers as hour2 an expression function of one argument whose result is the inherited getHour
 * value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 取日期的小时，与 HourFormat 不同，保留两位文本（如 "05"）
 */
public class HourFormat2 extends HourFormat {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        // The getHour result is wrapped as a plain Java value, so the expression gets it
        // unchanged.
        return AviatorRuntimeJavaType.valueOf(getHour(env, arg));
    }

    @Override
    public String getName() {
        return "hour2";
    }
}
