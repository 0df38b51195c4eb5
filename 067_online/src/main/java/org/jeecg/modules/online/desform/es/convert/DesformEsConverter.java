/*
 * Converts raw form field values into the shapes stored in or queried against Elasticsearch, based
 * on the widget type and its options. Multi-select user, department, table-dictionary and tree
 * widgets split a comma-separated string into an array. Date and time widgets parse the text with
 * the configured pattern into epoch milliseconds. Other types and empty values pass through
 * unchanged, and the query variant applies the same rules to a string and turns the result back
 * into text.
 */
package org.jeecg.modules.online.desform.es.convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * Jeecg表单 - ES字段自动转换器
 */
public class DesformEsConverter {

	/**
	 * 自动转换字段类型
	 *
	 * @param type    控件类型
	 * @param value   接收值
	 * @param options 控件内的其他参数
	 */
	public static Object autoParse(WidgetTypes type, Object value, DesformOptions options) {
		// Empty values come back as the very same object, which lets callers detect "no
		// conversion" by reference.
		if (oConvertUtils.isEmpty(value)) {
			return value;
		}
		switch (type) {
			case SELECT_USER:
			case SELECT_DEPART:
			case TABLE_DICT:
			case SELECT_TREE:
				if (options.isMultiple()) {
					return parseMultiple(value);
				}
				// Single-select variants leave the switch and return the value unchanged.
				break;
			case DATE:
			case TIME:
				return parseDatetime(value, options.getFormat());
		}
		return value;
	}

	/**
	 * 自动转换字段类型，并返回ES字符串条件
	 */
	public static String autoParseBySuperQuery(String type, String value, SuperQueryItem queryItem) {
		if (oConvertUtils.isNotEmpty(value)) {
			WidgetTypes widgetType = WidgetTypes.getByValue(type);
			if (widgetType != null) {
				DesformOptions desformOptions = new DesformOptions();
				// Only the query item's format is copied, so the date branch parses with the
				// query's own pattern.
				desformOptions.setFormat(queryItem.getFormatStr());
				value = autoParse(widgetType, value, desformOptions).toString();
			}
		}
		return value;
	}

	public static Object parseMultiple(Object value) {
		String splitStr = ",";
		// Example: "a,b,c" becomes the array {"a","b","c"}; String.split drops trailing empty
		// strings, so "a,b," gives two elements.
		return value.toString().split(splitStr);
	}

	public static Object parseDatetime(Object value, String formatStr) {
		// Without a pattern the text cannot be parsed, so it is kept as it is.
		if (formatStr == null) {
			return value;
		}
		// A new formatter is made on each call because a SimpleDateFormat instance is not
		// thread-safe to share.
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		try {
			return format.parse(value.toString()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Text that does not match the pattern is returned unchanged after the stack trace is
			// printed.
			return value;
		}
	}

}
