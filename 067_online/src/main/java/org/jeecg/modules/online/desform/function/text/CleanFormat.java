/*
 * Registers CLEAN, an Aviator function that returns its argument's text with every whitespace
 * character removed. A null argument becomes an empty string.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 去除所有空白字符
 */
public class CleanFormat extends AbstractFunction {
    public String getName() {
        return "CLEAN";
    }

    public AviatorObject call(Map<String,Object> env,AviatorObject arg1) {
        Object val1 = arg1.getValue(env);
        if(val1 == null){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();
        // Because \s* also matches empty spans, which are replaced by nothing, each whitespace run
        // is removed: " a b\tc " becomes "abc".
        oldText = oldText.replaceAll("\\s*", "");
        return AviatorRuntimeJavaType.valueOf(oldText);
    }

}
