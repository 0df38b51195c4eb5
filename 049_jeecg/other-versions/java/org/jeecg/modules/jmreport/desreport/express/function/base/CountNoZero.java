/*
 * Aviator variadic function registered as countnz that counts arguments whose value is empty,
 * equals the string "nil", or does not match ReportPatternUtil.VALUE_PATTERN. Variable arguments
 * whose names are in the environment's ignore list are left out of the count.
 */
package org.jeecg.modules.jmreport.desreport.express.function.base;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportPatternUtil;

/**
 * 自定义统计函数：统计为空、nil 或格式不匹配的参数个数
 *
 */
public class CountNoZero extends AbstractVariadicFunction {

	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		int sum = 0;
		// 需要忽略的表达式
		List<String> ignoreExp = ExpressUtil.getIgnoreExpressions(env);
		for (int i = 0; i < args.length; i++) {
			// Only variable references carry a name, so the ignore check applies to them alone;
			// literals and computed values always go on to the value test.
			if (args[i].getAviatorType().equals(AviatorType.JavaType)) {
				String expStr = ((AviatorJavaType) args[i]).getName();
				if (ignoreExp != null && ignoreExp.contains(expStr.toString())) {
					continue;
				}
			}

			Object value = args[i].getValue(env);
			// An argument is skipped only when all three checks pass; e.g. an empty value, "nil"
			// and a matching value give a result of 2.
			if (OkConvertUtils.isNotEmpty(value) && !"nil".equals(value) && ReportPatternUtil.VALUE_PATTERN.matcher(value.toString()).matches()) {
				continue;
			}
			sum += 1;
		}
		return AviatorRuntimeJavaType.valueOf(sum);
	}

	public String getName() {
		return "countnz";
	}

}
