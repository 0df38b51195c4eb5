/*
 * Registers an Aviator function named ISBLANK that returns true when its one argument evaluates to
 * null or to empty text.
 */
package org.jeecg.modules.online.desform.function.logic;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * ISBLANK函数， 判断值是否为空
 */
@Slf4j
public class IsBlankFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "ISBLANK";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object obj = arg1.getValue(env);
        // Only null and empty text count as blank: a single space, zero or false each give false.
        if (obj == null || "".equals(obj.toString())) {
            return AviatorBoolean.valueOf(true);
        }
        return AviatorBoolean.valueOf(false);
    }
}
