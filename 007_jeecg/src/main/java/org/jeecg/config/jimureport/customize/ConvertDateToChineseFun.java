/*
 * Aviator function called convertDateToChinese that turns a date argument into a Chinese-format
 * date string. It reads the argument as a string, parses it with Hutool and reduces it to
 * yyyy-MM-dd. That text is then passed to DateConvertorChineseUtils.formatStr. Any failure yields
 * an Aviator null.
 */
package org.jeecg.config.jimureport.customize;

import cn.hutool.core.date.DateUtil;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Date;
import java.util.Map;

import org.jeecg.common.util.DateConvertorChineseUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

public class ConvertDateToChineseFun extends AbstractFunction {

    @Override
    public String getName() {
        // JmExpressCustomImpl registers the function under this name, so expressions must use
        // exactly this spelling.
        return "convertDateToChinese";
    }


    /**
     * 方法入参解读：
     * @param env 执行环境，该环境由调用者传入，定义为Map<String,Object>
     * @param arg1 Aviator运行时对象体系下的值对象
     * */
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String dateStr = ExpressUtil.getArgString(arg1,env);
        try {
            Date date = DateUtil.parse(dateStr);
            // Formatting drops any time-of-day part, so only year, month and day reach the
            // converter.
            String dateFormat = DateUtil.format(date,"yyyy-MM-dd");
            String dateChinese = DateConvertorChineseUtils.formatStr(dateFormat);
            return AviatorRuntimeJavaType.valueOf(dateChinese);
        } catch (Exception e) {
            e.printStackTrace();
            // A parse or conversion error prints the stack trace and yields null instead of
            // failing the whole expression.
            return AviatorRuntimeJavaType.valueOf(null);
        }
    }

}
