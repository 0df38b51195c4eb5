/*
 * Registers a two-argument Aviator function named MOD that returns the remainder of the first
 * argument divided by the second, both parsed as BigDecimal. A null or blank operand, or any
 * failure while parsing or dividing, gives an empty string.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * MOD函数 2个数字相除取余
 */
@Slf4j
public class ModFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "MOD";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object dividend = arg1.getValue(env);
        Object divisor = arg2.getValue(env);

        if (dividend == null || "".equals(dividend.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        if (divisor == null || "".equals(divisor.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        BigDecimal decimal1, decimal2;
        try{
            decimal1 = new BigDecimal(dividend.toString());
            decimal2 = new BigDecimal(divisor.toString());
            // The quotient is truncated toward zero, so the remainder takes the dividend's sign:
            // MOD(-7, 3) gives -1 and MOD(7, -3) gives 1. A zero divisor throws
            // ArithmeticException, which the catch turns into an empty string.
            BigDecimal[] arr = decimal1.divideAndRemainder(decimal2);
            return AviatorNumber.valueOf(arr[1]);
        }catch (Exception e){
            log.error("函数【MOD】数值运算异常", e);
            return AviatorRuntimeJavaType.valueOf("");
        }
    }
}
