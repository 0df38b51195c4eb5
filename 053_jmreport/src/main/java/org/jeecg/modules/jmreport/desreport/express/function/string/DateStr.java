/*
 * Aviator function "date_str" formats its first argument with the pattern given as its second
 * argument. Numeric text is treated as epoch milliseconds. Other text is parsed as a datetime, a
 * date, or an ISO-style T-separated datetime, in that order. If either argument is empty, or if
 * every parse fails, the first argument's raw value is returned.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

@Slf4j
public class DateStr extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
		Object dateValue1 = arg1.getValue(env);
		Object dateValue2 = arg2.getValue(env);
		if (OkConvertUtils.isNotEmpty(dateValue1) && OkConvertUtils.isNotEmpty(dateValue2)) {
			String stringValue = dateValue1.toString();
			StringBuilder dateBuilder = new StringBuilder();
			dateBuilder.append(stringValue);
			// The numeric branch applies when ExpressUtil.isNumeric accepts the text.
			if (ExpressUtil.isNumeric(stringValue)) {
				int length = stringValue.length();
				//一般时间戳是13位，补齐13位
				if (length < 13) {
					// Shorter values are right-padded with zeros to 13 digits, so a 10-digit
					// seconds value gains three zeros and is multiplied by 1000. Values of 13 or
					// more digits are used unchanged.
					int i = 13 -  length;
					for (int j = 0; j < i; j++) {
						dateBuilder.append("0");
					}
				}
				long aLong = Long.parseLong(dateBuilder.toString());
				Date date = new Date(aLong);
				String dateformat = DateUtils.formatDateWith(date, dateValue2.toString());
				return AviatorRuntimeJavaType.valueOf(dateformat);
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat(dateValue2.toString());
				SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
				SimpleDateFormat sdf2 = ExpressUtil.getDateFormat();
				SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// Every ".0" is removed, for example a trailing fraction such as the one in
				// Timestamp.toString output, before the length test picks a parser.
				if (stringValue.contains(".0")) {
					stringValue = stringValue.replace(".0", "");
				}
				try {
					Date parse = null;
					// Text longer than 10 characters is parsed as a datetime, and shorter text as
					// a date; both results are re-rendered with the caller's pattern.
					if (stringValue.length() > 10) {
						//yyyy-MM-dd HH:mm:ss
						parse = sdf1.parse(stringValue);
						String formatValue = dateFormat.format(parse);
						return AviatorRuntimeJavaType.valueOf(formatValue);
					} else {
						//yyyy-MM-dd
						parse = sdf2.parse(stringValue);
						String formatValue = dateFormat.format(parse);
						return AviatorRuntimeJavaType.valueOf(formatValue);
					}
				} catch (ParseException e) {
					log.warn("日期格式化错误");
					// This second attempt reads the text as yyyy-MM-dd'T'HH:mm:ss. It runs only
					// after the first parser has failed.
					try {
						Date parse = sdf3.parse(stringValue);
						String formatValue = dateFormat.format(parse);
						return AviatorRuntimeJavaType.valueOf(formatValue);
					} catch (ParseException ex) {
						log.warn("日期格式化错误,原日期文本：" + stringValue);
						log.error(ex.getMessage(), ex);
					}
				}
			}
		}
		// The value is reached when an argument is empty or both parses fail, and returns the
		// first argument's raw value.
		return AviatorRuntimeJavaType.valueOf(dateValue1);
	}

	@Override
	public String getName() {
		return "date_str";
	}

}
