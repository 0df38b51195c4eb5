/*
 * Fills a link field from the record chosen in its sibling link-record widget. createConverter
 * builds one only for LINK_FIELD widgets whose saveType is "save" and whose linkRecordKey names a
 * widget that already has a LinkRecordConverter in the given map. convert then reads that widget's
 * value from a data row and asks the link-record converter for this field's value, passing this
 * field's model. Lombok @Data supplies the setters used here.
 */
package org.jeecg.modules.online.desform.converter.impl;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.Converter;
import org.jeecg.modules.online.desform.converter.base.DictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 关联字段转化器
 */
@Data
@Slf4j
public class LinkFieldConverter extends DictConverter {

	private String linkRecordModel;
	private LinkRecordConverter linkRecordConverter;

	public static LinkFieldConverter createConverter(DesformWidget widget, List<DesformWidget> widgetList,
													 Map<String, Converter> map) {
		if (WidgetTypes.LINK_FIELD != widget.getType()) {

			return null;
		}

		DesformOptions linkOptions = widget.getOptions();
		if (!"save".equals(linkOptions.getSaveType())) {

			return null;
		}

		LinkFieldConverter converter = new LinkFieldConverter();

		converter.setModel(widget.getModel());

		String key = linkOptions.getLinkRecordKey();
		// Only the first widget whose key equals linkRecordKey is considered. If its converter is
		// missing or is not a LinkRecordConverter, the result is null, and so is the result when
		// no key matches.
		for (DesformWidget desformWidget : widgetList) {
			if (desformWidget.getKey().equals(key)) {
				String model = desformWidget.getModel();

				converter.setLinkRecordModel(model);
				Converter linkRecorConverter = map.get(model);
				if (linkRecorConverter != null && linkRecorConverter instanceof LinkRecordConverter) {
					converter.setLinkRecordConverter((LinkRecordConverter) linkRecorConverter);

					return converter;

				} else {

					return null;
				}
			}
		}

		return null;
	}

	public Object convert(Map<String, Object> dataMap) {
		// A converter built through the default constructor without both setters returns null
		// here.
		if (linkRecordModel == null || linkRecordConverter == null) {
			return null;
		}

		Object obj = dataMap.get(linkRecordModel);
		// A null value in the row gives null. Otherwise the value is passed on as a string.
		if (obj == null) {
			return null;
		} else {
			return linkRecordConverter.getLinkFieldValue(model, obj.toString());
		}
	}
}
