/*
 * Registers a three-argument Aviator function named IF that returns the second argument's value
 * when the first reads as true, and the third argument's value otherwise.
 */
package org.jeecg.modules.online.desform.function.logic;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * IF函数 逻辑判断, 当判断值为TRUE则返回 第2个参数的值; 否则返回第三个参数的值
 */
@Slf4j
public class IfFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "IF";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {
        // Both branch values are evaluated before the condition, so any errors or side effects in
        // either branch happen whichever value is returned.
        Object value2 = arg3.getValue(env);
        Object value1 = arg2.getValue(env);
        boolean ifTrue;
        try {
            ifTrue = FunctionUtils.getBooleanValue(arg1, env);
            if(ifTrue == true){
                return AviatorRuntimeJavaType.valueOf(value1);
            }
        }catch (Exception e){
            // A condition that cannot be read as a boolean is logged and treated as false, so the
            // third argument's value is returned.
            log.error("if函数 布尔值获取失败, 可能有值为空!" , e);
        }
        return AviatorRuntimeJavaType.valueOf(value2);
    }
}
