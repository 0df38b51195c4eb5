/*
 * Registers FIND, an Aviator function that cuts out the part of a text beginning at a start marker
 * and ending just before the next end marker at or after it. The start marker stays in the result
 * and the end marker is dropped. A blank marker means the text's beginning or end, and a marker
 * that is not found gives an empty string.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 根据开始特征码和结束特征码截取
 */
public class FindFormat extends AbstractFunction {
    public String getName() {
        return "FIND";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {
        Object val1 = arg1.getValue(env);
        if(val1 == null || "".equals(val1.toString())){
            return AviatorRuntimeJavaType.valueOf("");
        }
        String oldText = val1.toString();

        //开始特征码
        int indexStart = 0;
        Object val2 = arg2.getValue(env);
        if(val2 != null && !"".equals(val2.toString())){
            // indexOf gives the first occurrence, or -1 if absent, which becomes "" below.
            indexStart = oldText.indexOf(val2.toString());
        }

        //结束特征码
        int indexEnd = oldText.length();
        Object val3 = arg3.getValue(env);
        if(val3 != null && !"".equals(val3.toString())){
            String endSign = val3.toString();
            //-1 没找到
            indexEnd = oldText.indexOf(endSign);

            //结束特征码位于开始特征码之前时，继续向后查找下一个结束特征码
            int moved = 0;
            String tmpText = oldText;
            // Each pass deletes the earliest remaining end marker from the copy and adds its
            // length to moved, so tmpIndexEnd+moved maps back to a position in oldText. Example:
            // for "a-b[c-d" with start "[" and end "-", the start is 3 and the first "-" is at 1.
            // After one deletion, "ab[c-d" has "-" at 4, giving 5, so the result is "[c".
            while (indexEnd>=0 && indexEnd<indexStart){
                // Pattern.quote makes the marker match literally, so "." or "(" is not read as
                // regex.
                tmpText = tmpText.replaceFirst(Pattern.quote(endSign),"");
                moved+=endSign.length();
                int tmpIndexEnd = tmpText.indexOf(endSign);
                if(tmpIndexEnd<0){
                    indexEnd = -1;
                }else{
                    indexEnd = tmpIndexEnd+moved;
                }
            }
        }

        // The loop leaves indexEnd either -1 or at least indexStart, so substring never gets a
        // reversed range. An end marker found exactly at indexStart yields "".
        if(indexStart==-1||indexEnd==-1){
            return AviatorRuntimeJavaType.valueOf("");
        }else{
            String result = oldText.substring(indexStart,indexEnd);
            return AviatorRuntimeJavaType.valueOf(result);
        }
    }
}
