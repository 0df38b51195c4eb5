/*
 * Returns the part of a string that starts at the first occurrence of a begin marker and ends just
 * before the first occurrence of an end marker at or after that start. A null or empty marker
 * stands for the start or the end of the string. A begin marker or end marker that cannot be found
 * yields the empty string, and the begin marker itself is kept in the result.
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * @Title:FIND
 * @Description: 指定起始点，查找字符
 * 格式：FIND(string,beginStr,endStr)
 */
public class Find extends AbstractFunction {

    @Override
    public String getName() {
        return "FIND";
    }

    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {
        int start = -1;
        int end = -1;
        String str;
        String beginStr;
        String endStr;
        Object v1 = arg1.getValue(env);
        if (v1==null || "".equals(v1.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        str=v1.toString();
        // Start defaults to 0 so that a blank begin marker reads from the first character; indexOf
        // gives -1 when the marker is absent.
        start = 0;
        Object v2 = arg2.getValue(env);
        if (v2!=null && !"".equals(v2.toString())) {
            beginStr=v2.toString();
            // 起始字符存在才查找，否则就是从头开始查找
            start = str.indexOf(beginStr);

        }
        // 默认截取到字符串末尾
        end=str.length();
        // 如果指定了寻找的字符
        Object v3 = arg3.getValue(env);
        if (v3!=null && !"".equals(v3.toString())) {
            endStr=v3.toString();
            end=str.indexOf(endStr);
            int offset=0;
            String rest=str;
            // An end marker found before the start is skipped: each pass removes its first
            // occurrence from rest and adds its length to offset, so that indexes in rest map back
            // to str. For example, "a-b[c-d" with "[" and "-" gives start 3 and end 1, then rest
            // "ab[c-d" gives 4+1=5, so the result is "[c".
            while (end>=0&&end<start){
                // 如果前面有部分字符串，需要向后查找，直到找到正确的位置
                rest=rest.replaceFirst(Pattern.quote(endStr),"");
                offset+=endStr.length();
                int nextStart= rest.indexOf(endStr);
                end=nextStart<0?-1:nextStart+offset;
            }
        }
        if (start !=-1 && end != -1) {
            return AviatorRuntimeJavaType.valueOf(str.substring(start,end));
        }
        return AviatorRuntimeJavaType.valueOf("");
    }

}
