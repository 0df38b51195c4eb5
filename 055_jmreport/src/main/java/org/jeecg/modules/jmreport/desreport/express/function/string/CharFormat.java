/*
 * Backs the "char" function, turning a numeric character code into a one-character string. With no
 * argument it returns an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

public class CharFormat extends AbstractFunction {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        //参数为int类型的字符编码
        Number num = FunctionUtils.getNumberValue(arg,env);
        int code = num.intValue();
        // The cast keeps only the low 16 bits, so 65 gives "A", and 65601 (65536 + 65) also gives
        // "A".
        char value = (char) code;
        String result = String.valueOf(value);
        return AviatorRuntimeJavaType.valueOf(result);
    }

    @Override
    public AviatorObject call(Map<String, Object> env){
        return AviatorRuntimeJavaType.valueOf("");
    }

    @Override
    public String getName() {
        return "char";
    }
}
