/*
 * Registers an Aviator function named YEAR that converts its one argument to epoch milliseconds
 * through the date helper and returns the calendar year as a number. Null or blank input gives an
 * empty string, but input the helper cannot read gives null instead.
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
 * 取年份
 */
public class YearFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "YEAR";  //函数名称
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
        // The year is read in the JVM default time zone, so an instant close to New Year midnight
        // can report either year depending on the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateLong);

        int val = calendar.get(Calendar.YEAR);
        return AviatorNumber.valueOf(val);
    }
}
