/*
 * Returns the day of the month of a date as a number for the formula engine. The date is parsed to
 * milliseconds via FunctionArgUtil and read through a Calendar in the default time zone. An empty
 * date gives an empty string and an unparsable one gives null.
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
 * DAY：取天函数
 *
 * DAY('2019-02-08')
 *
 */
public class DayFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "DAY";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject dateArg) {
        
        // ===================== 第1个参数：日期 =====================
        
        Object dateObj = dateArg.getValue(env);
        if (dateObj == null || "".equals(dateObj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        Long dateLong = FunctionArgUtil.getDateLongVal(dateObj.toString());
        if(dateLong==null) {
            return null;
        }

        // 取天
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateLong);
        // DAY_OF_MONTH counts from 1, so DAY('2019-02-08') gives 8.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return AviatorNumber.valueOf(day);
    }

}
