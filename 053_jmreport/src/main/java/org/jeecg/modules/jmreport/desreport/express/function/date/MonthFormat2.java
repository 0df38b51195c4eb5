/*
 * Registers as month2 an expression function of one argument whose result is the inherited
 * formatMonth value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 取日期的月，与 MonthFormat 不同，保留两位文本（如 "05"）
 */
public class MonthFormat2 extends MonthFormat {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        // The formatMonth result is wrapped as a plain Java value, so the expression gets it
        // unchanged.
        return AviatorRuntimeJavaType.valueOf(formatMonth(env, arg));
    }

    @Override
    public String getName() {
        return "month2";
    }
}
