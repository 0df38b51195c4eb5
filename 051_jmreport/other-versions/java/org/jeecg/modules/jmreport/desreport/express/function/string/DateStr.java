/*
 * Aviator function "date_str" formats a value with a pattern given as the second argument.
 * All-digit values are read as epoch milliseconds. Other values are parsed as a datetime or a date
 * and then formatted with the pattern. If either argument is empty, or parsing fails, the first
 * argument comes back unchanged.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.DateFormatUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期格式化函数
 */
public class DateStr extends AbstractFunction{
	private static final Logger logger = LoggerFactory.getLogger(DateStr.class);
	
	@SuppressWarnings("deprecation")
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
		Object orValue = arg1.getValue(env);
		Object fmt = arg2.getValue(env);
		if(ObjectUtil.isNotEmpty(orValue) && ObjectUtil.isNotEmpty(fmt)) {
			String source = orValue.toString();
			StringBuilder sbSource = new StringBuilder(); 
			sbSource.append(source);
			// The digit test sends timestamps down a separate path, so that a value such as
			// 1620000000 is not handed to the date parsers.
			if(source.matches("\\d+")) {
				// pad to a 13-digit millisecond timestamp
				int len = source.length();
				if(len<13) {
					// For a 10-digit seconds value such as 1620000000, decr is 3, so three zeros
					// are appended to give 1620000000000 ms. Values of 13 or more digits are used
					// as they are.
					int decr = 13-len;
					for (int i = 0; i < decr; i++) {
						sbSource.append("0");
					}
				}
				long longv = Long.parseLong(sbSource.toString());
				Date date = new Date(longv);
				String dateStr = DateFormatUtil.format(date, fmt.toString());
				return AviatorRuntimeJavaType.valueOf(dateStr);
			}
			SimpleDateFormat df2 = new SimpleDateFormat(fmt.toString());
			SimpleDateFormat dSdf = ExpressUtil.getDatetimeFormat();
			SimpleDateFormat datf = ExpressUtil.getDateFormat();
			// Strips a trailing fraction such as the one in "2021-05-07 10:20:30.0", so that the
			// plain datetime format can parse it. replace removes every ".0" in the string, not
			// only the last one.
			if(source.contains(".0")) {
				source = source.replace(".0", "");
			}
			Date date = null;
			try {
				
				// The length decides the parser, as in the day and hour functions: up to 10
				// characters ("2021-05-07") counts as a date, and anything longer counts as a
				// datetime.
				if(source.length()>10) {
					date = dSdf.parse(source);
					return AviatorRuntimeJavaType.valueOf(df2.format(date));
				}else {
					date = datf.parse(source);
					return AviatorRuntimeJavaType.valueOf(df2.format(date));
				}
			} catch (ParseException e) {
				logger.warn("日期格式化错误");
				// Returns the original object, not the stripped source string, so a failed parse
				// leaves the cell value untouched.
				return AviatorRuntimeJavaType.valueOf(orValue);
			}
		}
		return AviatorRuntimeJavaType.valueOf(orValue);
	}

	@Override
	public String getName() {
		return "date_str";
	}
	
}
