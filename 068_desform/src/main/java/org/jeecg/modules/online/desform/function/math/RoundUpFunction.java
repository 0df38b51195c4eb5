/*
 * Registers a two-argument Aviator function named ROUNDUP that sets the first argument to the
 * number of decimal places given by the second, rounding away from zero. A blank number gives an
 * empty string, and a blank digit count returns the number as given.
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
 * 朝绝对值大的方向进行舍入
 *  =ROUNDUP（数字，指定位数）
 */
public class RoundUpFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "ROUNDUP";  //函数名称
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

        // UP moves away from zero whenever a nonzero digit is dropped: 3.781 with 2 gives 3.79 and
        // -3.781 gives -3.79, while 3.780 stays 3.78.
        decimal = decimal.setScale(scale, RoundingMode.UP);
        return AviatorNumber.valueOf(decimal);
    }
}
