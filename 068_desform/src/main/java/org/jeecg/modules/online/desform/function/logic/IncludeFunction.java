/*
 * Registers an Aviator function named INCLUDE that evaluates both arguments against the
 * environment and returns a boolean from a substring test on their string forms.
 */
package org.jeecg.modules.online.desform.function.logic;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * Include：包含功能函数（表达式设计：INCLUDE(字符串1,字符串2),如果字符串1包含字符串2，返回true，否则返回false）
 */
public class IncludeFunction extends AbstractFunction {

    public String getName() {
        return "INCLUDE";
    }

	@Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
        Object p1 = arg1.getValue(env);
        Object p2 = arg2.getValue(env);
        // A null on either side gives false, while an empty second argument matches any non-null
        // first one, e.g. INCLUDE("abc","") is true.
        if (p1 != null && p2 != null && p1.toString().indexOf(p2.toString()) >= 0) {
            return AviatorBoolean.valueOf(true);
        }
        return AviatorBoolean.valueOf(false);
    }

}
