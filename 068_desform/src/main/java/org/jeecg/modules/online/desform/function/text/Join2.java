/*
 * Rejoins a list held as text with a given separator. Text wrapped in square brackets is read as a
 * JSON array of strings, and any other text is split on commas. For example, "a,b,c" with "-"
 * gives "a-b-c", and ["x","y"] with "+" gives "x+y".
 */
package org.jeecg.modules.online.desform.function.text;

import com.alibaba.fastjson.JSONArray;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * @Title:JOIN2
 * @Description: 将多个字符串连接到一起,合并为1个字符串，支持变量
 * 格式：JOIN("String1,String2,String3","abc")
 */
public class Join2 extends AbstractFunction {

    @Override
    public String getName() {
        return "JOIN2";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object v1 = arg1.getValue(env);
        if (v1==null || "".equals(v1.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        String arrStr=v1.toString();
        Object v2 = arg2.getValue(env);
        // A null or empty separator returns the text unchanged, before any parsing.
        if (v2==null || "".equals(v2.toString())) {
            return AviatorRuntimeJavaType.valueOf(arrStr);
        }
        String joinStr=v2.toString();
        if(arrStr.startsWith("[")&&arrStr.endsWith("]")){
            List<String> strList= JSONArray.parseArray(arrStr,String.class);
            return AviatorRuntimeJavaType.valueOf(String.join(joinStr, strList));
        }
        // String.split drops trailing empty pieces, so "a,b," with "-" gives "a-b".
        List<String> strList=new ArrayList(Arrays.asList(arrStr.split(",")));
        return AviatorRuntimeJavaType.valueOf(String.join(joinStr, strList));
    }

}
