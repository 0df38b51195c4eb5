/*
 * Implements the one-argument expression function "upper", which upper-cases text and leaves
 * numbers alone.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.DateFormats;

public class UpperFormat  extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object numbArgs = arg1.getValue(env);
        // Values that DateFormats.isNumeric accepts are returned as the original object, not as a
        // string, so numeric values keep their type.
        if (DateFormats.isNumeric(String.valueOf(numbArgs))) {
            return AviatorRuntimeJavaType.valueOf(numbArgs);
        }

        String value = FunctionUtils.getStringValue(arg1,env);
        // Empty text yields an empty string rather than the empty value itself, so the result is
        // always a string on this path.
        if(oConvertUtils.isNotEmpty(value)){
            String result = value.toUpperCase();
            return AviatorRuntimeJavaType.valueOf(result);
        }else{
            return AviatorRuntimeJavaType.valueOf("");
        }
    }

    @Override
    public String getName() {
        return "upper";
    }
}
