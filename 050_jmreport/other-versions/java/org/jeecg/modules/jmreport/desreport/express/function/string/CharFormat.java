/*
 * Implements the one-argument expression function "char", turning a number into the one-character
 * string whose code is that number, such as 65 into "A".
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

public class CharFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Number num = FunctionUtils.getNumberValue(arg1,env);
        // The cast keeps only the low 16 bits of the int, so 65601 also yields "A".
        char c = (char)num.intValue();
        return AviatorRuntimeJavaType.valueOf(String.valueOf(c));
    }

    @Override
    public String getName() {
        return "char";
    }

}
