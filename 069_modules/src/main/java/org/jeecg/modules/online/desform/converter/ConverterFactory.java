/*
 * Builds a converter for each widget of a form, keyed by the widget's model, so that field values
 * can be translated between stored values and display text. createConverters makes two passes over
 * the same widget list. The first pass calls createConverter, which picks a converter class from
 * the widget type. The second pass builds link-field converters, which need the link-record
 * converters already placed in the map by the first pass.
 */
package org.jeecg.modules.online.desform.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.MyClassLoader;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.impl.AreaLinkageConverter;
import org.jeecg.modules.online.desform.converter.impl.ApprovalCommentsConverter;
import org.jeecg.modules.online.desform.converter.impl.CategoryLinkageConverter;
import org.jeecg.modules.online.desform.converter.impl.DateConverter;
import org.jeecg.modules.online.desform.converter.impl.DepartConverter;
import org.jeecg.modules.online.desform.converter.impl.DictValueConverter;
import org.jeecg.modules.online.desform.converter.impl.FileUploadConverter;
import org.jeecg.modules.online.desform.converter.impl.ImageUploadConverter;
import org.jeecg.modules.online.desform.converter.impl.LinkFieldConverter;
import org.jeecg.modules.online.desform.converter.impl.LinkRecordConverter;
import org.jeecg.modules.online.desform.converter.impl.LocationConverter;
import org.jeecg.modules.online.desform.converter.impl.NumberConverter;
import org.jeecg.modules.online.desform.converter.impl.OrgRoleConverter;
import org.jeecg.modules.online.desform.converter.impl.RadioConverter;
import org.jeecg.modules.online.desform.converter.impl.SelectConverter;
import org.jeecg.modules.online.desform.converter.impl.SignHolidayConverter;
import org.jeecg.modules.online.desform.converter.impl.SwitchValueConverter;
import org.jeecg.modules.online.desform.converter.impl.TreeConverter;
import org.jeecg.modules.online.desform.converter.impl.UserConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverterFactory {

	private static final Logger logger = LoggerFactory.getLogger(ConverterFactory.class);

	/**
	 * Returns null when the widget has no type or its type has no case below, so callers must
	 * handle null. LINK_FIELD lands in the default branch here because it is built only in the
	 * second pass of createConverters. LINK_RECORD is the only type that also receives the whole
	 * widget list.
	 */
	public static Converter createConverter(DesformWidget widget, List<DesformWidget> widgetList) {
		if (widget.getType() == null) {
			return null;
		}
		Converter converter = null;

		switch (widget.getType()) {
		case SWITCH:
			converter = new SwitchValueConverter(widget);
			break;
		case SELECT_DEPART:
		// Department and department-post widgets share one converter, just as checkbox and select
		// do below, and date and leave-date do.
		case SELECT_DEPART_POST:
			converter = new DepartConverter(widget);
			break;
		case SELECT_USER:
			converter = new UserConverter(widget);
			break;
		case AREA_LINKAGE:
			converter = new AreaLinkageConverter(widget);
			break;
		case CATEGORY_LINKAGE:
			converter = new CategoryLinkageConverter(widget);
			break;
		case FILE_UPLOAD:
			converter = new FileUploadConverter(widget);
			break;
		case IMGUPLOAD:
			converter = new ImageUploadConverter(widget);
			break;
		case CHECKBOX:
		case SELECT:
			converter = new SelectConverter(widget);
			break;
		case RADIO:
			converter = new RadioConverter();
			break;
		case LINK_RECORD:
			converter = new LinkRecordConverter(widget, widgetList);
			break;
		case ORG_ROLE:
			converter = new OrgRoleConverter();
			break;
		case DATE:
		case OA_LEAVE_DATE_SELECT:
			converter = new DateConverter(widget);
			break;
		case LOCATION:
			converter = new LocationConverter(widget);
			break;
		case OA_APPROVAL_COMMENTS:
			converter = new ApprovalCommentsConverter();
			break;
		case SELECT_TREE:
			converter = new TreeConverter(widget);
			break;
		case TABLE_DICT:
			converter = new DictValueConverter(widget);
			break;
		case OA_SIGN_HOLIDAY_SELECT:
			converter = new SignHolidayConverter();
			break;
		case MONEY:
		case NUMBER:
		case INTEGER:
			converter = new NumberConverter(widget);
			break;
		default:
			break;

		}

		return converter;
	}

	public static Map<String, Converter> createConverters(List<DesformWidget> widgetList) {
		// A HashMap is keyed by widget model, and the map is sized to the list. If two widgets
		// share a model, the later one overwrites the earlier. An empty list yields an empty map.
		Map<String, Converter> map = new HashMap<>(widgetList.size());
		for (DesformWidget widget : widgetList) {
			Converter converter = createConverter(widget, widgetList);
			// Widgets without a converter are left out, so every value in the map is non-null.
			if (converter == null) {
				continue;
			}
			map.put(widget.getModel(), converter);
		}

		// 关联字段依赖已创建的关联记录转换器，需在第二轮创建
		for (DesformWidget widget : widgetList) {
			// Enum identity check. A widget with a null type simply fails it.
			if (widget.getType() == WidgetTypes.LINK_FIELD) {
				// This returns null unless the linked record's converter is already in the map,
				// which is why this pass must run after the first loop finishes.
				Converter converter = LinkFieldConverter.createConverter(widget, widgetList, map);
				if (converter == null) {
					continue;
				}
				map.put(widget.getModel(), converter);
			}
		}

		return map;

	}

	private static Converter loadConverter(String converter) {
		Object obj = null;
		if (converter.indexOf(".") > 0) {
			try {
				obj = MyClassLoader.getClassByScn(converter).newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			obj = SpringContextUtils.getBean(converter);
		}
		if (obj instanceof Converter) {
			return (Converter) obj;
		}

		return null;
	}
}
