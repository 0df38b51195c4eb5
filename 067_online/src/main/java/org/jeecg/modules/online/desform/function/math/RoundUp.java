/*
 * Registers ROUNDUP, an Aviator function that rounds a number away from zero to a given count of
 * decimal places using exact BigDecimal arithmetic, and passes blank input straight through.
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
 * 向上舍入
 * ROUNDUP(数值,小数位数)
 */
public class RoundUp extends AbstractFunction{
    public String getName() {
        return "ROUNDUP";
    }

    public AviatorObject call(Map<String,Object> env,AviatorObject arg1,AviatorObject arg2) {
        Object val1 = arg1.getValue(env);
        Object val2 = arg2.getValue(env);
        // An absent or blank value yields an empty string, not a number.
        if(val1 == null || "".equals(val1.toString())){
            return AviatorRuntimeJavaType.valueOf("");
        }
        // With no place count, the original value is returned unrounded.
        if(val2 == null || "".equals(val2.toString())){
            return AviatorRuntimeJavaType.valueOf(val1);
        }

        // Text that is not a decimal number, or a place count that is not an integer, makes these
        // parses throw.
        BigDecimal bigDecimal1 = new BigDecimal(val1.toString());
        Integer bigDecimal2 = Integer.parseInt(val2.toString());

        // RoundingMode.UP moves away from zero, so 2.341 at 2 places gives 2.35 and -2.341 gives
        // -2.35. A negative count rounds left of the point: 1234 at -2 gives 1.3E+3.
        bigDecimal1 = bigDecimal1.setScale(bigDecimal2, RoundingMode.UP);
        return AviatorNumber.valueOf(bigDecimal1);
    }
}
