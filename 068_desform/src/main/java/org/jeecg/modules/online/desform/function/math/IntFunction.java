/*
 * Registers an Aviator function named INT that parses its one argument as a BigDecimal and returns
 * its integer part. Null, blank or non-numeric input gives an empty string.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 函数INT
 * 取整数(截去小数部分)
 *  =INT(8.9)	=8
 * =INT(-8.9)	=-8
 */
@Slf4j
public class IntFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "INT";  //函数名称
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        Object obj = arg1.getValue(env);
        if (obj == null || "".equals(obj.toString())) {
            return AviatorRuntimeJavaType.valueOf("");
        }
        try {
            BigDecimal decimal = new BigDecimal(obj.toString());
            // intValue drops the fraction toward zero, giving 8 for 8.9 and -8 for -8.9; a value
            // outside the int range keeps only its low 32 bits instead of throwing.
            int val = decimal.intValue();
            return AviatorNumber.valueOf(val);
        }catch (Exception e){
            log.error("函数【INT】数值运算异常", e);
        }
        return AviatorRuntimeJavaType.valueOf("");
    }
}
