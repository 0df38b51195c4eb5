/*
 * Implements "ceil(value, precision)", which rounds the value away from zero to the given number
 * of decimal places and returns the result as a string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class CeilFormat extends AbstractFunction {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject value, AviatorObject precisionObject) {
        Object argumentValue = value.getValue(env);
        String result = null;
        // Precision is read before the empty check, so it must be numeric even when the value is
        // empty.
        Number precision = FunctionUtils.getNumberValue(precisionObject,env);
        int n = precision.intValue();
        if(oConvertUtils.isEmpty(argumentValue)){
            return AviatorRuntimeJavaType.valueOf("");
        }

        BigDecimal big = new BigDecimal(argumentValue.toString());
        int b = big.compareTo(new BigDecimal(0));
        // Zero returns the integer 0 rather than a string with trailing decimals.
        if (b==0) {
            return AviatorRuntimeJavaType.valueOf(0);
        }

        // ROUND_UP moves away from zero: 1.21 at precision 1 becomes 1.3, and -1.21 becomes -1.3.
        big = big.setScale(n, BigDecimal.ROUND_UP);
        result = big.toString();
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public String getName() {
        return "ceil";
    }
}
