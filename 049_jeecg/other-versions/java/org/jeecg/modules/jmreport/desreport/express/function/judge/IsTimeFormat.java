/*
 * Registers istime, which reports whether a value's trimmed text fits HH:mm:ss as judged by
 * ApiUrlUtil.matchesFormat; empty input and a call with no argument yield false.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;

/**
 * 校验是否是时间格式
 */
public class IsTimeFormat extends AbstractFunction{

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String value = FunctionUtils.getStringValue(arg, env);
        if(OkConvertUtils.isEmpty(value)){
            return  AviatorRuntimeJavaType.valueOf(false);
        }else {
            // Trimming here keeps leading or trailing spaces out of the length passed to the
            // format check.
            value = value.trim();
        }
        return  AviatorRuntimeJavaType.valueOf(ApiUrlUtil.matchesFormat(value.length(),value,"HH:mm:ss"));
    }

    @Override
    public AviatorObject call(Map<String, Object> env){
        return  AviatorRuntimeJavaType.valueOf(false);
    }

    @Override
    public String getName() {
        return "istime";
    }
}
