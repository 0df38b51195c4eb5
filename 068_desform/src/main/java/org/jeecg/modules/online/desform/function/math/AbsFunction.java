/*
 * Registers an Aviator function named ABS that parses its one argument as a BigDecimal and returns
 * its absolute value with the input's scale kept. Null, blank or non-numeric input gives an empty
 * string.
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
 * 函数ABS
 * 取绝对值
 */
@Slf4j
public class AbsFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "ABS";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object obj = arg1.getValue(env);
        if (obj == null || "".equals(obj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        BigDecimal decimal = null;
        try {
            // Parsing the text keeps the exact decimal digits, so "-3.50" becomes 3.50 with no
            // double rounding.
            decimal = new BigDecimal(obj.toString());
            decimal = decimal.abs();
        }catch (Exception e){
            log.error("函数【ABS】数值运算异常", e);
        }
        // The value is still null only when parsing failed above, so the error case also ends in
        // an empty string.
        if(decimal == null){
            return AviatorRuntimeJavaType.valueOf("");
        }
        return AviatorNumber.valueOf(decimal);
    }
}
