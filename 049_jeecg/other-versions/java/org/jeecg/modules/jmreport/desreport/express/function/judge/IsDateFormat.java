/*
 * Registers the Aviator function isdate, which answers whether a value's trimmed text fits either
 * yyyy-MM-dd HH:mm:ss or yyyy-MM-dd, leaving the pattern test itself to ApiUrlUtil.matchesFormat.
 * Empty input and a call with no argument both give false.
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
 * 校验是否是日期格式
 */
public class IsDateFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String value = FunctionUtils.getStringValue(arg, env);
        if(OkConvertUtils.isEmpty(value)){
            return  AviatorRuntimeJavaType.valueOf(false);
        }
        // Surrounding whitespace is dropped before both checks, so only the inner text's length
        // and characters are tested.
        String trimmed = value.trim();
        int length = trimmed.length();
        //匹配YYYY-MM-DD hh:mm:ss或YYYY-MM-DD
        boolean result1 = ApiUrlUtil.matchesFormat(trimmed.length(),trimmed,"yyyy-MM-dd HH:mm:ss");
        // Accepts either full date-time or date only. The date-time check uses the trimmed text;
        // the date-only check uses the trimmed text as well.
        boolean result2 = ApiUrlUtil.matchesFormat(length,trimmed,"yyyy-MM-dd");
        // False only when neither pattern fits; a match on either one is enough.
        if(!result1&&!result2){
            return  AviatorRuntimeJavaType.valueOf(false);
        }
        return AviatorRuntimeJavaType.valueOf(true);
    }

    @Override
    public AviatorObject call(Map<String, Object> env){
        return  AviatorRuntimeJavaType.valueOf(false);
    }


    @Override
    public String getName() {
        return "isdate";
    }
}
