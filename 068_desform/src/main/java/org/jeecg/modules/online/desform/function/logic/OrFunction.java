/*
 * Registers an Aviator function named OR that takes any number of arguments and returns true once
 * one of them reads as true. With no arguments, or none true, it returns false.
 */
package org.jeecg.modules.online.desform.function.logic;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * OR函数 逻辑判断, 有一个值为TRUE, OR()函数就返回TRUE, 否则就返回FALSE
 */
@Slf4j
public class OrFunction extends AbstractVariadicFunction {

    @Override
    public String getName() {
        return "OR";  //函数名称
    }

    @Override
    public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
        boolean flag = false;
        for (int i = 0, len = args.length; i < len; i++) {
            try{
                boolean value = FunctionUtils.getBooleanValue(args[i], env);
                if (value == true) {
                    flag = true;
                    // Stopping at the first true argument means later arguments are never
                    // evaluated.
                    break;
                }
            }catch (Exception e){
                // An argument that cannot be read as a boolean is logged and skipped, so OR(bad,
                // true) still gives true.
                log.error("or函数 布尔值获取失败, 可能有值为空!" , e);
            }
        }

        return AviatorRuntimeJavaType.valueOf(flag);
    }
}
