package org.jeecg.modules.online.desform.function.logic;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * AND函数  逻辑判断 所有值为TRUE , AND(...)就返回TRUE ; 否则就返回FALSE
 */
@Slf4j
public class AndFunction extends AbstractVariadicFunction{

	@Override
	public String getName() {
		return "AND";  //函数名称
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		// Starts true, so AND() with no arguments returns TRUE.
		boolean flag = true;
		boolean value;
		for(int i = 0, len = args.length; i < len; i++) {
			try{
				// Every argument is evaluated, even after one is false. An argument whose boolean
				// cannot be read is logged and counts as false.
				value = FunctionUtils.getBooleanValue(args[i], env);
				flag = value && flag;
			}catch (Exception e){
				log.error("AND函数 布尔值获取失败, 可能有值为空!",e);
				flag = false;
			}
		}
		return AviatorRuntimeJavaType.valueOf(flag);
	}
}
