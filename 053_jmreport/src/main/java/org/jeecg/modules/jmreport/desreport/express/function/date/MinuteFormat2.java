/*
 * Registers as minute2 an expression function of one argument whose result is the inherited
 * getMinute value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 取日期的分钟，与 MinuteFormat 不同，保留两位文本（如 "05"）
 */
public class MinuteFormat2 extends MinuteFormat {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        // The getMinute result is wrapped as a plain Java value, so the expression gets it
        // unchanged.
        return AviatorRuntimeJavaType.valueOf(getMinute(env, arg));
    }

    @Override
    public String getName() {
        return "minute2";
    }
}
