/*
 * Registers TRIM, an Aviator function that strips leading and trailing whitespace from its
 * argument's text. A null argument gives an empty string.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 去空格
 */
public class TrimFormat extends AbstractFunction {
    public String getName() {
        return "TRIM";
    }

    public AviatorObject call(Map<String, Object> env,AviatorObject arg1) {
        Object val1 = arg1.getValue(env);
        if(val1 == null){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();
        // String.trim removes only characters up to U+0020 at either end, so inner spaces stay: "
        // a b  " gives "a b", unlike CLEAN.
        oldText = oldText.trim();
        return AviatorRuntimeJavaType.valueOf(oldText);
    }
}
