/*
 * Joins the text of each argument of a variadic formula call into one string, in argument order,
 * and returns it as a runtime value. Null arguments and arguments whose text is "[]" are left out,
 * so CONCAT("a", null, "b") gives "ab".
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * @Title:CONCAT
 * @Description: 将多个字符串连接到一起,合并为1个字符串，支持变量
 * 格式：CONCAT(text1,text2)
 */
public class Concat extends AbstractVariadicFunction {

    @Override
    public String getName() {
        return "CONCAT";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        StringBuilder buffer = new StringBuilder();

        // Each argument is evaluated against env before it is tested.
        for (int i = 0; i < args.length; i++) {
            Object val = args[i].getValue(env);
            if (val!=null && !"[]".equals(val.toString())) {
                buffer.append(val);
            }
        }
        // When nothing was appended, as with no arguments or only skipped ones, the result is the
        // empty string.
        if (buffer.length() > 0) {
            return AviatorRuntimeJavaType.valueOf(buffer.toString());
        }
        return AviatorRuntimeJavaType.valueOf("");
    }
}
