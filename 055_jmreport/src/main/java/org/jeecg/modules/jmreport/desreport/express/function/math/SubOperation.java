package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

public class SubOperation extends AbstractFunction {

    @Override
    public String getName() {
        return OperatorType.SUB.getToken();
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, final AviatorObject arg1, final AviatorObject arg2) {
        String str1 = ExpressUtil.getArgString(arg1, env);
        String str2 = ExpressUtil.getArgString(arg2, env);
        //是否都是数字
        boolean isNumber = ExpressUtil.isNumeric(str1) && ExpressUtil.isNumeric(str2);
        if (isNumber){
            BigDecimal bd = new BigDecimal(str1);
            bd = bd.subtract(new BigDecimal(str2));
            return AviatorRuntimeJavaType.valueOf(bd);
        }
        return AviatorRuntimeJavaType.valueOf("NAN");
    }
}
