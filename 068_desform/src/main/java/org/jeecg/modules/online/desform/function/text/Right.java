/*
 * Implements RIGHT for formulas. With one argument it returns the value as text, and with two it
 * returns the last n characters, taken from index length minus n, so "hello" and 2 give "lo".
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * @Title:Right
 * @Description: 反向裁切字符串
 */
public class Right extends AbstractFunction {

    @Override
    public String getName() {
        return "RIGHT";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object v = arg1.getValue(env);
        if (v==null) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        return AviatorRuntimeJavaType.valueOf(v.toString());
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        String str;
        int n;
        Object v1 = arg1.getValue(env);
        if (v1==null) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        str=v1.toString();
        int length = str.length();

        Object v2 = arg2.getValue(env);
        if (v2==null) {
            // A null count, or a count above the length, returns the original value rather than
            // its string form.
            return AviatorRuntimeJavaType.valueOf(v1);
        }
        // The count text is parsed as an int, so non-integer text throws NumberFormatException; a
        // count equal to the length returns the whole string.
        n=Integer.parseInt(v2.toString());
        if(n>length){
            return AviatorRuntimeJavaType.valueOf(v1);
        }
        return AviatorRuntimeJavaType.valueOf(str.substring(length-n));
    }

}
