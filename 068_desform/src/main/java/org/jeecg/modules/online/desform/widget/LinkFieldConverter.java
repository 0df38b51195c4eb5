/*
 * Builds a converter for a link-field widget, which shows one field of the record chosen in a
 * linked-record widget. create returns an instance only when the widget is LINK_FIELD with
 * saveType "save", its linkRecordKey matches a widget in all, and that widget's model already maps
 * to a LinkRecordConverter in widgetHandlerMap, so those converters must be registered first.
 * resolveLinked reads the linked widget's value from a row and asks that LinkRecordConverter for
 * this field. Lombok @Data generates the accessors.
 */
package org.jeecg.modules.online.desform.widget;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.ListDictConverter;
import org.jeecg.modules.online.desform.support.widget.WidgetHandler;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表单设计器 - 关联字段导入转换器
 * 指获取关联记录字段类型
 *
 **/
@Data
public class LinkFieldConverter extends ListDictConverter {
	private static final Logger logger = LoggerFactory.getLogger(LinkFieldConverter.class);
	private String linkRecordModel;
	private LinkRecordConverter linkRecordConverter;

	/**
	 * Returns null in every case that does not meet the rules above.
	 */
	public static LinkFieldConverter create(DesformWidget widget, List<DesformWidget> all, Map<String, WidgetHandler> widgetHandlerMap) {
		if (WidgetTypes.LINK_FIELD == widget.getType()) {
			DesformOptions options = widget.getOptions();
			if ("save".equals(options.getSaveType())) {
				LinkFieldConverter linkFieldConverter = new LinkFieldConverter();
				linkFieldConverter.setModel(widget.getModel());
				String linkRecordKey = options.getLinkRecordKey();
				for (DesformWidget item : all) {
					// The first widget whose key equals linkRecordKey decides the result; if its
					// handler is missing or of another type, null is returned without scanning
					// further.
					if (item.getKey().equals(linkRecordKey)) {
						String linkRecordModel = item.getModel();
						linkFieldConverter.setLinkRecordModel(linkRecordModel);
						WidgetHandler handler = widgetHandlerMap.get(linkRecordModel);
						if (handler != null && handler instanceof LinkRecordConverter) {
							linkFieldConverter.setLinkRecordConverter((LinkRecordConverter) handler);
							return linkFieldConverter;
						} else {
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	public Object resolveLinked(Map<String, Object> unresolvedLinkVal) {
		if (linkRecordModel == null || linkRecordConverter == null) {
			return null;
		}
		// The row map is keyed by widget model, so the linked-record widget's model selects its
		// raw value.
		Object v2 = unresolvedLinkVal.get(linkRecordModel);
		if (v2 == null) {
			return null;
		}
		String val2 = v2.toString();
		// This widget's own model is the key under which LinkRecordConverter stored the field to
		// show.
		return linkRecordConverter.resolveField(this.model, val2);
	}

}
