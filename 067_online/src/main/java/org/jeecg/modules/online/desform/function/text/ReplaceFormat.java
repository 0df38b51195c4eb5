/*
 * Registers REPLACE2, an Aviator function that replaces a run of characters, given by a 1-based
 * start position and a length, with new text. The text before the run and after it is kept and
 * joined around the replacement. A missing argument returns the original text.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * 替换
 */
public class ReplaceFormat extends AbstractFunction {
    public String getName() {
        return "REPLACE2";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3, AviatorObject arg4) {
        Object val1 = arg1.getValue(env);
        if(val1 == null || "".equals(val1.toString())){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();

        //参数2
        Integer val2 = FunctionArgUtil.getIntVal(env, arg2);
        // If FunctionArgUtil.getIntVal gives null for the position, or below for the length, the
        // text comes back unchanged.
        if(val2==null){
            return AviatorRuntimeJavaType.valueOf(oldText);
        }

        //参数3
        Integer val3 = FunctionArgUtil.getIntVal(env, arg3);
        if(val3==null){
            return AviatorRuntimeJavaType.valueOf(oldText);
        }

        //参数4
        Object val4 = arg4.getValue(env);
        if(val4==null){
            return AviatorRuntimeJavaType.valueOf(oldText);
        }
        String replaceText = val4.toString();
        //前
        String prevStr = oldText;
        // The 1-based position becomes the exclusive end of the kept prefix, so position 2 keeps
        // only the first character.
        int end = val2-1;
        // A position past the end keeps the whole text, so the replacement is appended: "abc", 10,
        // 1, "X" gives "abcX".
        if(end<=oldText.length()){
            prevStr = oldText.substring(0,end);
        }
        //后
        String suffixStr = "";
        // This is the index just after the replaced run, and nothing follows once it reaches the
        // length. Example: "abcdef", 2, 3, "X" keeps "a" and "ef", giving "aXef".
        int sta = val2+val3-1;
        if(sta<oldText.length()){
            suffixStr = oldText.substring(sta);
        }
        //拼接
        String result = prevStr+replaceText+suffixStr;
        return AviatorRuntimeJavaType.valueOf(result);
    }
}
