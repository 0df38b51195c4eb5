/*
 * Registers RIGHT, an Aviator function that returns the last n characters of a value's text, while
 * the one-argument form returns the whole text. A null value gives "", and an n longer than the
 * text gives the value back unchanged.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 从右侧截取指定长度的字符
 */
public class RightFormat extends AbstractFunction {
    public String getName() {
        return "RIGHT";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object val1 = arg1.getValue(env);
        if(val1 == null){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();
        int textLen = oldText.length();

        Object val2 = arg2.getValue(env);
        // A null length returns the original object rather than its text, so its type is kept.
        if(val2 == null){
            return AviatorRuntimeJavaType.valueOf(val1);
        }
        // parseInt throws on non-integer text such as "2.0".
        int setLen = Integer.parseInt(val2.toString());
        if(setLen>textLen){
            return AviatorRuntimeJavaType.valueOf(val1);
        }
        // The cut starts at textLen-setLen, so "abcdef" with 2 starts at 4 and gives "ef", and an
        // n of 0 gives "".
        String result = oldText.substring(textLen-setLen);
        return AviatorRuntimeJavaType.valueOf(result);
    }

    /**
     * This overload handles RIGHT called with one argument, which converts the value to text
     * without cutting.
     */
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object val1 = arg1.getValue(env);
        if(val1 == null){
            return AviatorRuntimeJavaType.valueOf("");
        }
        return AviatorRuntimeJavaType.valueOf(val1.toString());
    }
}
