/*
 * Registers SUM, an Aviator function that adds any number of arguments as BigDecimal values.
 * Arguments that are null, blank or unparseable are skipped, so the running total starts at zero
 * and grows only by values that parse.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SUM求和计算
 */
public class Sum extends AbstractVariadicFunction {
    private static final Logger log = LoggerFactory.getLogger(Sum.class);

    public String getName() {
        return "SUM";
    }

    public AviatorObject variadicCall(Map<String, Object> env,AviatorObject... args) {
        BigDecimal total = new BigDecimal(0);
        for(int i=0;i<args.length;i++){
            //计算
            Object obj = args[i].getValue(env);
            // Null and blank arguments add nothing, so SUM over only such arguments yields 0.
            if(obj!=null && !"".equals(obj.toString())){
                BigDecimal tempBigDecimal = null;
                // An unparseable value is logged and leaves tempBigDecimal null, so it is skipped
                // instead of failing the sum: SUM("1.5","x","2") gives 3.5.
                try{
                    tempBigDecimal = new BigDecimal(obj.toString());
                }catch (Exception e) {
                    log.error("函数【SUM】数值运算异常",e);
                }
                if(tempBigDecimal!=null){
                    total = total.add(tempBigDecimal);
                }
            }
        }
        // The addition is exact decimal, so 0.1 plus 0.2 gives 0.3.
        return AviatorNumber.valueOf(total);
    }
}
