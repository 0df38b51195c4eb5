package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

public class IntValFormat  extends AbstractVariadicFunction {
    @Override
    public AviatorObject variadicCall(Map<String, Object> map, AviatorObject... args) {
        if(args.length == 0){
            return AviatorRuntimeJavaType.valueOf(0);
        }
        Object arg = args[0].getValue(map);
        if(oConvertUtils.isEmpty(arg)){
            return AviatorRuntimeJavaType.valueOf(0);
        }
        // The value is converted to an integer; text that is not numeric is returned as it is.
        // Only a missing or empty argument becomes 0.
        try {
            return AviatorRuntimeJavaType.valueOf(new BigDecimal(arg.toString().trim()).longValue());
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(arg);
        }
    }

    @Override
    public String getName() {
        return "intval";
    }
}
