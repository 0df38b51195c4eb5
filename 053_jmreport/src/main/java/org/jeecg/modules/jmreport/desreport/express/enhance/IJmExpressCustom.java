package org.jeecg.modules.jmreport.desreport.express.enhance;

import com.googlecode.aviator.AviatorEvaluatorInstance;

/**
 * 自定义表达式函数：实现类作为 Bean 注册后，ExpressUtil 在创建表达式引擎时调用 addFunction 登记其函数
 */
public interface IJmExpressCustom {

    void addFunction(AviatorEvaluatorInstance instance);
}
