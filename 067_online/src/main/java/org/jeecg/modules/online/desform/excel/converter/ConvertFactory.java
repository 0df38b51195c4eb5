/*
 * Builds the per-field converters used when design-form data is imported from or exported to
 * Excel, choosing a FieldCommentConverter implementation by widget type.
 * getAllConverterByFieldConfig maps each widget's model name to its converter in two passes.
 * Ordinary widgets are handled first. Link-field widgets come second, because their converter is
 * built from the map of converters already created. Widgets with no type, or with a type that has
 * no case, get no converter and are absent from the map. getConverterByString resolves a converter
 * either from a class name or from a Spring bean name.
 */
package org.jeecg.modules.online.desform.excel.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.MyClassLoader;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.impl.AreaLinkageConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.DateConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.FileConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.LinkFieldConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.LinkRecordConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.LocationConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.MultipleConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.NormalConvert;
import org.jeecg.modules.online.desform.excel.converter.impl.PictureConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.SelectDepartConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.SelectRoleConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.SelectTreeConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.SelectUserConverter;
import org.jeecg.modules.online.desform.excel.converter.impl.SwitchConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertFactory {
	
	private static final Logger log = LoggerFactory.getLogger(ConvertFactory.class);
	
	/**
	 * Returns null when the type is missing or not listed; callers treat null as "no conversion
	 * for this field". The full widget list is passed so that the link-record converter can see
	 * the other fields.
	 */
	public static FieldCommentConverter createConverter(DesformWidget widget, List<DesformWidget> widgetList) {
		if (widget.getType() == null) {
			return null;
		}
		FieldCommentConverter converter = null;
		switch (widget.getType()) {
			case SWITCH:
				converter = new SwitchConverter(widget);
				break;
			case SELECT_DEPART:
				converter = new SelectDepartConverter(widget);
				break;
			case SELECT_USER:
				converter = new SelectUserConverter(widget);
				break;
			case AREA_LINKAGE:
				converter = new AreaLinkageConverter(widget);
				break;
			case FILE_UPLOAD:
				converter = new FileConverter(widget);
				break;
			case IMGUPLOAD:
				converter = new PictureConverter(widget);
				break;
			// Checkbox and select share the same converter class.
			case CHECKBOX:
			case SELECT:
				converter = new MultipleConverter(widget);
				break;
			case RADIO:
				converter = new NormalConvert();
				break;
			case LINK_RECORD:
				converter = new LinkRecordConverter(widget, widgetList);
				break;
			case ORG_ROLE:
				converter = new SelectRoleConverter();
				break;
			case DATE:
				converter = new DateConverter(widget);
				break;
			case LOCATION:
				converter = new LocationConverter(widget);
				break;
			case SELECT_TREE:
				converter = new SelectTreeConverter(widget);
				break;
			// LINK_FIELD also ends up here and gets its converter in the second pass of
			// getAllConverterByFieldConfig.
			default:
				break;
		}
		return converter;
	}

	/**
	 * 获取所有转换器
	 * @param widgetList 主表字段属性
	 * @return
	 */
	public static Map<String, FieldCommentConverter> getAllConverterByFieldConfig(List<DesformWidget> widgetList) {
		// Sized to the widget count, which is the most entries the map can hold.
		Map<String, FieldCommentConverter> map = new HashMap<>(widgetList.size());
		for (DesformWidget widget: widgetList) {
			FieldCommentConverter converter = createConverter(widget, widgetList);
			if (converter == null) {
				continue;
			}
			// Keyed by model name, so if two widgets share a model, only the later converter is
			// kept.
			map.put(widget.getModel(), converter);
		}
		
		// 联动字段的转换器在其他转换器创建完成后再单独初始化
		for (DesformWidget widget: widgetList) {
			// This runs after the first loop so that LinkFieldConverter.init can find the
			// converters of the fields it links to in the map; LINK_FIELD widgets got nothing in
			// the first pass.
			if (widget.getType() == WidgetTypes.LINK_FIELD) {
				FieldCommentConverter converter = LinkFieldConverter.init(widget, widgetList, map);
				if (converter == null) {
					continue;
				}
				// A null from init leaves the link field without a converter.
				map.put(widget.getModel(), converter);
			}
		}
		
		return map;
	}
	
    /**
     * 获取字段注释转换器
     * @param converter 标签内容 
     *      转换器bean 
     *      或者 class
     * @return
     */
    private static FieldCommentConverter getConverterByString(String converter) {
        Object obj = null;
        // A dot after the first character marks a fully qualified class name, which is
        // instantiated; a string without one is looked up as a bean name.
        if (converter.indexOf(".") > 0) {
            try {
                obj = MyClassLoader.getClassByScn(converter).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // Instantiation failures are only logged, leaving obj null so that the method
                // returns null.
                log.error(e.getMessage(),e);
            } 
        } else {
            obj = SpringContextUtils.getBean(converter);
        }
        // Anything that is not a FieldCommentConverter, null included, gives null.
        if (obj instanceof FieldCommentConverter) {
            return (FieldCommentConverter) obj;
        }
        return null;
    }
}
