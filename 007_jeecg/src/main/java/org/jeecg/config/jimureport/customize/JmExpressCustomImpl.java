/*
 * Extends the report expression engine by adding ConvertDateToChineseFun to the Aviator instance
 * it is given.
 */
package org.jeecg.config.jimureport.customize;

import com.googlecode.aviator.AviatorEvaluatorInstance;

import org.jeecg.modules.jmreport.desreport.express.enhance.IJmExpressCustom;
import org.springframework.stereotype.Component;

@Component
public class JmExpressCustomImpl implements IJmExpressCustom {

    @Override
    public void addFunction(AviatorEvaluatorInstance instance) {
        // 注册日期转换函数
        ConvertDateToChineseFun fun = new ConvertDateToChineseFun();
        // Registering under getName() keeps the expression name and the function's own name the
        // same.
        instance.addFunction(fun.getName(),fun);
    }
}
