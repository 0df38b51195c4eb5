/*
 * Implements "strval", which returns its first argument unchanged, or the text "nil" when the
 * argument is missing or empty.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class StrValFormat    extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> map, AviatorObject... args) {
        if(args.length == 0){
            // This is the three-letter string "nil", not a null value, so the result is a string
            // even when there is no input.
            return AviatorRuntimeJavaType.valueOf("nil");
        }
        Object arg = args[0].getValue(map);
        if(oConvertUtils.isEmpty(arg)){
            return AviatorRuntimeJavaType.valueOf("nil");
        }
        // The value is passed through as its original object and is not converted to a string.
        return AviatorRuntimeJavaType.valueOf(arg);
    }

    @Override
    public String getName() {
        return "strval";
    }
}
