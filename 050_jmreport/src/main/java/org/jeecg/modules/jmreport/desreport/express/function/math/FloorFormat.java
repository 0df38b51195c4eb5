/*
 * Implements "floor(value, precision)", which cuts the value toward zero to the given number of
 * decimals and returns the result as a string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class FloorFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject value, AviatorObject precisionObject) {
        Object argumentValue = value.getValue(env);
        String result = null;
        Number precision = FunctionUtils.getNumberValue(precisionObject,env);
        int n = precision.intValue();
        // An empty value is treated as 0 and so returns 0, unlike ceil, which returns an empty
        // string for it.
        if(oConvertUtils.isEmpty(argumentValue)){
            argumentValue = 0;
        }

        BigDecimal big = new BigDecimal(argumentValue.toString());
        int b = big.compareTo(new BigDecimal(0));
        // Zero returns the integer 0 instead of a scaled string such as "0.00".
        if (b == 0) {
            return AviatorRuntimeJavaType.valueOf(0);
        }

        // ROUND_DOWN cuts toward zero: 1.29 at precision 1 becomes 1.2, and -1.29 becomes -1.2.
        big = big.setScale(n,BigDecimal.ROUND_DOWN);
        result = big.toString();
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public String getName() {
        return "floor";
    }
}
