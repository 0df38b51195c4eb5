/*
 * Registers CONCAT, an Aviator function that joins the text of all its arguments in order with no
 * separator. It skips nulls and any value whose text is exactly "[]".
 */
package org.jeecg.modules.online.desform.function.text;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * 拼接所有参数，跳过空值和空数组
 */
public class ConcatFormat extends AbstractVariadicFunction {
    public String getName() {
        return "CONCAT";
    }

    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<args.length;i++){
            //拼接
            Object obj = args[i].getValue(env);
            // Only the literal text "[]" counts as an empty array here, and blank strings are
            // appended anyway, adding nothing.
            if(obj!=null && !"[]".equals(obj.toString())){
                sb.append(obj);
            }
        }
        // When nothing is appended, the result is an empty string: CONCAT(null,"[]") gives "".
        if(sb.length()>0){
            String result = sb.toString();
            return AviatorRuntimeJavaType.valueOf(result);
        }
        return AviatorRuntimeJavaType.valueOf("");
    }

}
