/*
 * Computes the difference between two dates for the formula engine. Both dates are parsed via
 * FunctionArgUtil into calendars, which are then snapped to day boundaries according to the third
 * argument. FunctionArgUtil.getDateDiff returns the difference in the unit named by the optional
 * fourth argument, "d" by default. Fewer than three arguments, an empty or unparsable date, or a
 * null difference all give null.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Calendar;
import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * DATEIF：日期差函数
 *
 * DATEIF('2022-07-11 10:00:00','2022-07-12 12:00:00',1)
 * DATEIF('2022-07-11 10:00:00','2022-07-12 12:00:00',2)
 * DATEIF('2022-08-01','2022-08-05',1,"d")
 * DATEIF('2022-08-01','2022-08-05',1,"y")
 * DATEIF('2022-08-01','2022-08-05',1,"M")
 * DATEIF('2022-08-01','2022-08-05',1,"m")
 */
public class DateIfFunction extends AbstractVariadicFunction {

    @Override
    public String getName() {
        return "DATEIF";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {

        int len = args.length;
        // The third argument, the calculation mode, is required.
        if (len < 3) {
            return null;
        }

        // ===================== 第1个参数：日期1 =====================
        Object dateObj1 = args[0].getValue(env);
        if (dateObj1 == null || "".equals(dateObj1.toString())) {
            return null;
        }
        Long dateLong1 = FunctionArgUtil.getDateLongVal(dateObj1.toString());
        if(dateLong1==null) {
            return null;
        }
        // 格式化日期
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dateLong1);

        // ===================== 第2个参数：日期2 =====================
        Object dateObj2 = args[1].getValue(env);
        if (dateObj2 == null || "".equals(dateObj2.toString())) {
            return null;
        }
        Long dateLong2 = FunctionArgUtil.getDateLongVal(dateObj2.toString());
        if(dateLong2==null) {
            return null;
        }
        // 格式化日期
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(dateLong2);

        // ===================== 第3个参数：计算方式 =====================
        Object format = args[2].getValue(env);
        if (format == null) {
            // A null mode is treated as 1, the same as any value other than "2".
            format = 1;
        }
        // Compared as text, so both the number 2 and the string "2" select this mode.
        if ("2".equals(format.toString())) {
            // 日期1取当天开始时间，日期2取当天结束时间
            FunctionArgUtil.setDatetime0(calendar1);
            // In both branches each date is snapped to a day boundary, so the time of day in the
            // inputs never affects the result.
            FunctionArgUtil.setDatetime24(calendar2);
        }
        else {
            // 两个日期都取当天开始时间
            FunctionArgUtil.setDatetime0(calendar1);
            FunctionArgUtil.setDatetime0(calendar2);
        }

        // ===================== 第4个参数：差值返回形式 =====================
        String type = "d";
        // Only exactly four arguments read the unit; otherwise days are used.
        if (len == 4) {
            Object typeObj = args[3].getValue(env);
            if (typeObj != null) {
                type = typeObj.toString();
            }
        }

        // 计算差值
        Object diffValue = FunctionArgUtil.getDateDiff(calendar1, calendar2, type);
        // A null from getDateDiff is passed on as null rather than being wrapped as a number.
        if(diffValue==null) {
            return null;
        }
        return AviatorNumber.valueOf(diffValue);
    }

}
