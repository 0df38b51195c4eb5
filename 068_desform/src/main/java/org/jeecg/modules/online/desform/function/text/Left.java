/*
 * Implements LEFT for formulas. With one argument it returns the value as text, and with two it
 * returns the first n characters, so "hello" and 3 give "hel".
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * @Title:LEFT
 * @Description: 返回字符串中第一个/前n个字符串，支持变量
 * 格式：LEFT(string,n)
 */
public class Left extends AbstractFunction {

    @Override
    public String getName() {
        return "LEFT";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1){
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
            // A null count, or a count longer than the text, returns the original value rather
            // than its string form.
            return AviatorRuntimeJavaType.valueOf(v1);
        }
        // The count is read by parsing its text, so a non-integer such as "2.5" makes parseInt
        // throw NumberFormatException.
        n=Integer.parseInt(v2.toString());
        if(n>length){
            return AviatorRuntimeJavaType.valueOf(v1);
        }
        return AviatorRuntimeJavaType.valueOf(str.substring(0,n));
    }

}
