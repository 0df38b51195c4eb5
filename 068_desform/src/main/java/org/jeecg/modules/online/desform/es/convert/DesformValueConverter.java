/*
 * Converts form field values into shapes that suit the search index. Comma-joined multi-select
 * values become string arrays, and date or time values become epoch milliseconds for range
 * queries. convertValue picks the conversion by widget type, and convertQueryValue reuses it for
 * advanced-query values by building options from the query item's format. Values that are empty,
 * belong to other widget types or fail to parse come back unchanged.
 */
package org.jeecg.modules.online.desform.es.convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * 值类型转换处理器
 *
 */
public class DesformValueConverter {

	public static Object convertValue(WidgetTypes type, Object value, DesformOptions options) {
		// Empty values are returned as given, so the conversions below never see null.
		if (oConvertUtils.isEmpty(value)) return value;

		switch (type) {
			// 多选类型（用逗号分隔），尝试转数组
			case SELECT_USER:
			case SELECT_DEPART:
			case TABLE_DICT:
			case SELECT_TREE:
				// options must be non-null for these widget types, or this call throws.
				if(options.isMultiple()) {
					// For example, "a,b" becomes ["a","b"].
					value = splitToArray(value);
				}
				break;
			// 日期
			case DATE:
			case TIME:
				// 解析为毫秒值（用于日期范围查询）
				value = parseDateToMillis(value, options.getFormat());
				break;
			default:
				break;
		}

		return value;
	}
	
	/**
	 * 转换高级查询的值类型
	 */
	public static String convertQueryValue(String type, String value, SuperQueryItem queryItem) {
		if (oConvertUtils.isEmpty(value)) {
			return value;
		}

		WidgetTypes widgetType = WidgetTypes.getByValue(type);
		if (widgetType != null) {
			DesformOptions desformOptions = new DesformOptions();
			desformOptions.setFormat(queryItem.getFormatStr());
			// A parsed date comes back as its epoch milliseconds written as text.
			value = convertValue(widgetType, value, desformOptions).toString();
		}
		return value;
	}



	/**
	 * 分隔为数组，用于多选的值
	 */
	public static Object splitToArray(Object value) {
		String splitStr = ",";
		return value.toString().split(splitStr);
	}

	/**
	 * 解析日期格式为毫秒值
	 *
	 * @return 解析成功：返回毫秒值（时间戳，例如：1702216362000），解析失败：返回原始值
	 */
	public static Object parseDateToMillis(Object value, String formatStr) {
		// Without a format the value cannot be parsed, so it passes through untouched.
		if (formatStr == null) {
			return value;
		}

		// 日期 => 解析成毫秒值（用于范围搜索）
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		try {
			return format.parse(value.toString()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// When parsing fails the original value is returned, so the index keeps the raw text.
		return value;
	}
}
