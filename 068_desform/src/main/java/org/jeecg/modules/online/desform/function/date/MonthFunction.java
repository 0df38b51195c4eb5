/*
 * Registers an Aviator function named MONTH that turns its one argument's text into epoch
 * milliseconds through the date helper and returns the month as a number from 1 to 12. Null or
 * blank input gives an empty string, while text the helper cannot read gives null.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Calendar;
import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * MONTH函数 返回月份
 */
public class MonthFunction  extends AbstractFunction {

    @Override
    public String getName() {
        return "MONTH";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        Object obj = arg.getValue(env);
        if (obj == null || "".equals(obj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        Long dateLong = FunctionArgUtil.getDateLongVal(obj.toString());
        if (dateLong == null) {
            return null;
        }
        // The calendar uses the JVM default time zone, so an instant near midnight may fall in a
        // different month depending on the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateLong);

        int val = calendar.get(Calendar.MONTH);  // 0月份为起始值, 故+1
        return AviatorNumber.valueOf(val + 1);
    }
}
