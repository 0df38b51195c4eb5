/*
 * Implements "round(value, precision)", which rounds half up to the given number of decimals and
 * returns the result as a string; an empty value counts as 0.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class RoundFormat extends AbstractFunction {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject value, AviatorObject precisionObject) {

        boolean isNull = value.isNull(env);
        System.out.println(isNull);


        Object argumentValue = value.getValue(env);
        String result = null;
        Number precision = FunctionUtils.getNumberValue(precisionObject,env);


        if(oConvertUtils.isEmpty(argumentValue)){
            argumentValue = 0;
        }

        Integer scale = precision.intValue();
        // Building from the value's string form keeps the digits as printed, so a Double 2.345
        // rounds from exactly 2.345.
        BigDecimal big = new BigDecimal(argumentValue.toString());
        int sign = big.compareTo(BigDecimal.ZERO);
        // A zero value, including an empty one, returns the integer 0 instead of "0.00".
        if (sign==0) {
            return AviatorRuntimeJavaType.valueOf(0);
        }

        // ROUND_HALF_UP sends ties away from zero: 2.345 at precision 2 gives 2.35, and -2.345
        // gives -2.35.
        big = big.setScale(scale, BigDecimal.ROUND_HALF_UP);
        result = big.toString();
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public String getName() {
        return "round";
    }
}
