/*
 * Returns the current date and time as text for the formula engine, formatted with
 * DateUtils.datetimeFormat; it takes no arguments and reads nothing from the environment.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.common.util.DateUtils;

/**
 * DATENOW：获取时间函数
 *
 * DATENOW()
 *
 */
public class DateNowFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "DATENOW";
    }

    @Override
    public AviatorObject call(Map<String, Object> env) {

        // 格式化日期
        SimpleDateFormat datetimeFormat = (SimpleDateFormat)DateUtils.datetimeFormat.get();
        // The time comes from the server clock at call time, so each evaluation gives a fresh
        // value.
        String result = datetimeFormat.format(new Date());
        return AviatorRuntimeJavaType.valueOf(result);
    }

}
