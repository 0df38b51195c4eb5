/*
 * Implements the predicate "isnumber", which reports whether its first argument is a number; any
 * further arguments are ignored.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class IsNumberFormat extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        // No argument, or an empty one, is reported as not a number.
        if(args.length == 0){
            return AviatorRuntimeJavaType.valueOf(false);
        }
        Object argumentValue = args[0].getValue(env);
        if(oConvertUtils.isEmpty(argumentValue)){
            return AviatorRuntimeJavaType.valueOf(false);
        }
        // Double and Long values count as numbers by their type; anything else is judged by its
        // string form.
        if (argumentValue instanceof Double) {
            return AviatorRuntimeJavaType.valueOf(true);
        }
        if (argumentValue instanceof Long) {
            return AviatorRuntimeJavaType.valueOf(true);
        }
        // Accepts an optional sign followed either by digits with an optional fraction or by a
        // fraction alone: "-12.5" and ".5" match, while "1e5" and "12." do not.
        String regx = "^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$";
        Pattern numbersRegexPattern = Pattern.compile(regx);
        if (numbersRegexPattern.matcher(argumentValue.toString()).matches()) {
            return AviatorRuntimeJavaType.valueOf(true);
        }
        return AviatorRuntimeJavaType.valueOf(false);
    }

    @Override
    public String getName() {
        return "isnumber";
    }
}
