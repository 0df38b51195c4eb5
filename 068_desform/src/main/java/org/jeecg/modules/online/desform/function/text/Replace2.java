/*
 * Replaces a run of characters, chosen by a 1-based start and a count, with new text. For "abcdef"
 * with start 2, count 3 and "X", the prefix is "a", the suffix from index 4 is "ef", and the
 * result is "aXef".
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * @Title:REPLACE
 * @Description: 替换字符串，按起始位置和个数
 * 格式：REPLACE(text,begin,n,replaceText)
 */
public class Replace2 extends AbstractFunction {

    @Override
    public String getName() {
        return "REPLACE2";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3, AviatorObject arg4) {
        String str;
        String replaceStr;

        Object v1 = arg1.getValue(env);
        if (v1==null || "".equals(v1.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        str=v1.toString();
        // If the start, the count or the replacement is null, the text comes back unchanged.
        Integer beginNum=FunctionArgUtil.getIntVal(env,arg2);
        if(beginNum==null){
            return AviatorRuntimeJavaType.valueOf(str);
        }
        Integer nNum=FunctionArgUtil.getIntVal(env,arg3);
        if(nNum==null){
            return AviatorRuntimeJavaType.valueOf(str);
        }
        Object v2 = arg4.getValue(env);
        if (v2==null) {
            return AviatorRuntimeJavaType.valueOf(str);
        }
        replaceStr=v2.toString();
        String prefixStr=str;
        String suffixStr="";
        // A start past the end keeps the whole text as the prefix, so the replacement is appended.
        if(beginNum-1 <= str.length()) {
            prefixStr=str.substring(0,beginNum-1);
        }
        // When start plus count reaches the end or beyond it, nothing follows the replacement.
        if((beginNum+nNum-1)< str.length()) {
            suffixStr=str.substring(beginNum+nNum-1);
        }
        return AviatorRuntimeJavaType.valueOf(prefixStr+replaceStr+suffixStr);
    }

}
