/*
 * Aviator function named "row": reads its one argument as a number, truncates it with intValue,
 * and returns an empty string for 0, otherwise the integer; e.g. 2.7 gives 2 and 0.4 gives "".
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

public class RowNum extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, final AviatorObject arg) {
        Number num = FunctionUtils.getNumberValue(arg, env);
        int temp = num.intValue();
        if (temp == 0) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        return AviatorRuntimeJavaType.valueOf(temp);
    }

    @Override
    public String getName() {
        return "row";
    }
}
