/*
 * Registers a two-argument Aviator function named ROUND that rounds the first argument half up to
 * the number of decimal places given by the second. A blank number gives an empty string, and a
 * blank digit count returns the number as given.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * 四舍五入
 * ROUND（数字，保留小数位）
 */
public class RoundFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "ROUND";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object number = arg1.getValue(env);
        Object digits = arg2.getValue(env);
        if (number == null || "".equals(number.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        //未指定保留位数直接返回原数值
        if (digits == null || "".equals(digits.toString())) {
            return AviatorRuntimeJavaType.valueOf(number);
        }
        BigDecimal decimal = new BigDecimal(number.toString());
        // The digit count must be integer text; "2.5" throws NumberFormatException, which is not
        // caught here.
        Integer scale = Integer.parseInt(digits.toString());

        // HALF_UP sends a dropped 5 away from zero: 2.345 with 2 gives 2.35 and -2.345 gives
        // -2.35, while 2.344 gives 2.34.
        decimal = decimal.setScale(scale, RoundingMode.HALF_UP);// 四舍五入
        return AviatorNumber.valueOf(decimal);
    }
}
