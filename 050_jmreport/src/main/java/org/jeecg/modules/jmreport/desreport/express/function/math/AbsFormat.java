/*
 * Implements "abs", the absolute value of its first argument. Extra arguments are ignored, and a
 * missing or empty argument yields an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class AbsFormat extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        if(args.length == 0){
            return AviatorRuntimeJavaType.valueOf("");
        }
        Object argumentValue = args[0].getValue(env);
        if(oConvertUtils.isEmpty(argumentValue)){
            return AviatorRuntimeJavaType.valueOf("");
        }
        Number num = FunctionUtils.getNumberValue(args[0],env);
        String numberStr = num.toString();
        String numResult = "";
        Number absValue;
        // A dot in the number's string form selects double arithmetic, so -3.5 gives 3.5.
        // Otherwise the value is taken through intValue, so -7 gives the integer 7.
        if (numberStr.indexOf(".") > 0) {
            absValue = Math.abs(num.doubleValue());
        } else {
            absValue = Math.abs(num.intValue());
        }

        return AviatorRuntimeJavaType.valueOf(absValue);
    }

    @Override
    public String getName() {
        return "abs";
    }
}
