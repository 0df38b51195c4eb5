/*
 * Backs the variadic "concat" function. With exactly two arguments that mergeSequences accepts, it
 * returns one list holding their elements. Otherwise each argument's value is appended as text,
 * with numbers first rescaled when the environment carries a decimal scale. An empty result
 * becomes "".
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

public class ConcatFormat extends AbstractVariadicFunction {

    @Override
    public String getName() {
        return "concat";
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        if (args.length == 2){
            List<Object> list = mergeSequences(args[0].getValue(env), args[1].getValue(env));
            if (list != null) {
                return AviatorRuntimeJavaType.valueOf(list);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            Object value = args[i].getValue(env);
            // With scale 2, 2.675 becomes "2.68" under HALF_UP, or "2.67" when isNoHalfUp selects
            // DOWN. Non-numeric and null values are not rescaled.
            Integer decimalScale = ExpressUtil.getDecimalScale(env);
            if (decimalScale != null && value!= null && ExpressUtil.isNumeric(value.toString())){
                value = new BigDecimal(value.toString()).setScale(decimalScale.intValue(), ExpressUtil.isNoHalfUp(env) ? RoundingMode.DOWN : RoundingMode.HALF_UP).toPlainString();
            }
            // Object arrays are rendered with ExpressUtil.arrayToString. A null value is appended
            // by StringBuilder as the text "null".
            builder.append(value instanceof Object[] ? ExpressUtil.arrayToString(value) : value);
        }
        if (builder.length() > 0){
            String s = builder.toString();
            return AviatorRuntimeJavaType.valueOf(s);
        }
        return AviatorRuntimeJavaType.valueOf("");
    }

    /**
     * 两个参数都是集合/数组（或其一为null）时合并为一个列表，否则返回null
     */
    private static List<Object> mergeSequences(Object first, Object second) {
        boolean aSeq = first instanceof Collection || first instanceof Object[];
        boolean bSeq = second instanceof Collection || second instanceof Object[];
        // Returns null when neither value is a sequence, or when a non-null value is not one. So
        // (list, null) merges, while (list, "a") and (null, null) do not.
        if (!aSeq && !bSeq || !aSeq && first != null || !bSeq && second != null) {
            return null;
        } else {
            List<Object> list = new ArrayList<>();
            // Elements are copied in argument order, and a null side adds nothing.
            for (Object o : new Object[]{first, second}) {
                if (o instanceof Collection) {
                    list.addAll((Collection) o);
                } else if (o instanceof Object[]) {
                    list.addAll(Arrays.asList((Object[]) o));
                }
            }
            return list;
        }
    }

}
