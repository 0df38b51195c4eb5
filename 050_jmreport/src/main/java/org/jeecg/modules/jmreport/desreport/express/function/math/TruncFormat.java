/*
 * Implements "trunc", which drops the fractional part of its first argument and returns a whole
 * number; extra arguments are ignored.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class TruncFormat  extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        if(args.length == 0){
            return AviatorRuntimeJavaType.valueOf("");
        }
        Object arg = args[0].getValue(env);
        // No argument, or an empty one, yields an empty string rather than a number.
        if(oConvertUtils.isEmpty(arg)){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String result = null;
        Number num = FunctionUtils.getNumberValue(args[0],env);
        // Building the BigDecimal from the number's string form keeps the digits as printed, so
        // 2.7 is not read as its binary approximation.
        BigDecimal big = new BigDecimal(num.toString());
        int b = big.compareTo(new BigDecimal(0));
        // Zero returns early as the integer 0.
        if (b==0) {
            return AviatorRuntimeJavaType.valueOf(0);
        }
        // toBigInteger() drops the fraction toward zero, so 3.9 gives 3 and -3.9 gives -3.
        return AviatorRuntimeJavaType.valueOf(big.toBigInteger());
    }


    @Override
    public String getName() {
        return "trunc";
    }
}
