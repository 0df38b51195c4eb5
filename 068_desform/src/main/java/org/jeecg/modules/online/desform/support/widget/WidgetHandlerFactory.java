/*
 * Builds a WidgetHandler for each form widget according to its type. createHandlerMap makes two
 * passes over the widget list. The first keys the handlers chosen by createHandler under each
 * widget's model. The second builds handlers for LINK_FIELD widgets through LinkFieldConverter,
 * which is handed the map from the first pass, so that pass must run first. loadHandler resolves a
 * handler from a class name or a Spring bean name.
 */
package org.jeecg.modules.online.desform.support.widget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.MyClassLoader;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.widget.AreaConverter;
import org.jeecg.modules.online.desform.widget.DateConverter;
import org.jeecg.modules.online.desform.widget.ImageUploadHandler;
import org.jeecg.modules.online.desform.widget.LinkFieldConverter;
import org.jeecg.modules.online.desform.widget.LinkRecordConverter;
import org.jeecg.modules.online.desform.widget.LocationConverter;
import org.jeecg.modules.online.desform.widget.OrgRoleHandler;
import org.jeecg.modules.online.desform.widget.RadioHandler;
import org.jeecg.modules.online.desform.widget.SelectDepartHandler;
import org.jeecg.modules.online.desform.widget.SelectUserHandler;
import org.jeecg.modules.online.desform.widget.SelectValueConverter;
import org.jeecg.modules.online.desform.widget.SwitchHandler;
import org.jeecg.modules.online.desform.widget.WidgetConverter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 组件处理器的工厂类
 */
public class WidgetHandlerFactory {
	
	private static final Logger log = LoggerFactory.getLogger(WidgetHandlerFactory.class);
	
	/**
	 * 创建一个组件处理器
	 * @param widget 请求组件
	 * @param widgetList 相关组件列表（资助处理器需要引用另外一个组件时用到） 
	 */
	public static WidgetHandler createHandler(DesformWidget widget, List<DesformWidget> widgetList) {
		// 组件类型不能为空
		if(null==widget.getType()) return null;
		WidgetHandler handler = null;
		// Any type without a case here, LINK_FIELD included, reaches default and leaves handler
		// null; createHandlerMap skips such widgets.
		switch (widget.getType()) {
		case AREA_LINKAGE:
			handler = new AreaConverter(widget);
			break;
		case CHECKBOX:
		case SELECT: // 功能类似的组件，可以使用同一个处理器
			handler = new SelectValueConverter(widget);
			break;
		case RADIO:
			handler = new RadioHandler();
			break;
		case DATE:
			handler = new DateConverter(widget);
			break;
		case FILE_UPLOAD:
			handler = new WidgetConverter(widget);
			break;
		case LOCATION:
			handler = new LocationConverter(widget);
			break;
		case LINK_RECORD:
			handler = new LinkRecordConverter(widget, widgetList);
			break;
		case IMGUPLOAD:
			handler = new ImageUploadHandler(widget);
			break;
		case SELECT_DEPART:
			handler = new SelectDepartHandler(widget);
			break;
		case SELECT_USER:
			handler = new SelectUserHandler(widget);
			break;
        case ORG_ROLE:
            handler = new OrgRoleHandler();
            break;
		case SWITCH:
		    handler = new SwitchHandler(widget);
			break;
		default:
			break;
		}
		return handler;
	}

	/**
	 * 将组件转化为处理器
	 * @param widgetList 原始的组件信息
	 * @return
	 */
	public static Map<String, WidgetHandler> createHandlerMap(List<DesformWidget> widgetList) {
		// The map is sized to the widget count, so a null list throws before any widget is read.
		Map<String, WidgetHandler> map = new HashMap<String, WidgetHandler>(widgetList.size());
		WidgetHandler handler;
		for (DesformWidget dw : widgetList) {
			handler = createHandler(dw, widgetList);
			if(null==handler) continue;
			// The model is the key, so when two widgets share a model the later one's handler
			// replaces the earlier one.
			map.put(dw.getModel(), handler);
		}
		// 组件的处理流程，需要按照一定的顺序实行
		// 关联字段的处理
		for (DesformWidget dw : widgetList) {
			// The enum constant is compared by identity. LINK_FIELD widgets get no handler in the
			// first loop, so this is where their handlers are added.
			if(dw.getType()==WidgetTypes.LINK_FIELD) {
				handler = LinkFieldConverter.create(dw, widgetList, map);
				if(null==handler) continue;
				map.put(dw.getModel(), handler);
			}
		}
		
		return map;
	}
	
	private static WidgetHandler loadHandler(String className) {
		Object instance = null;
		// 含包名时按类名加载，否则按Spring bean名称获取
		if(className.indexOf(".")>0) {
			try {
				instance = MyClassLoader.getClassByScn(className).newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				// After a logged failure, instance stays null and the method returns null.
				log.error(e.getMessage(), e);
			}
		} else {
			instance = SpringContextUtils.getBean(className);
		}
		// A null instance, or a class or bean that is not a WidgetHandler, fails this test and
		// yields null.
		if(instance instanceof WidgetHandler) {
			return (WidgetHandler) instance;
		}
		return null;
	}

}
