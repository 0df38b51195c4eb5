/*
 * Chooses, by widget type, the WidgetHandler that converts a form designer widget's stored value.
 * createHandlers collects these into a map keyed by each widget's model name. DesformDataConverter
 * uses that map to find the handler for each record field. A private helper can also resolve a
 * handler from a converter name, either as a class or as a Spring bean.
 */
package org.jeecg.modules.online.desform.dict.convert2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.MyClassLoader;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.dict.convert.AreaDictConverter;
import org.jeecg.modules.online.desform.dict.convert.ImageUploadConverter;
import org.jeecg.modules.online.desform.dict.convert.JsonArrayConverter;
import org.jeecg.modules.online.desform.dict.convert.IdentityConverter;
import org.jeecg.modules.online.desform.dict.convert.FileUploadConverter;
import org.jeecg.modules.online.desform.dict.convert.DepartDictConverter;
import org.jeecg.modules.online.desform.dict.convert.UserDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetHandlerFactory {

    private static final Logger log = LoggerFactory.getLogger(WidgetHandlerFactory.class);

    /**
     * 为表单设计器组件创建数据转换handler
     *
     * @param widget
     * @return
     */
    public static WidgetHandler createHandler(DesformWidget widget) {
        // Switching on a null enum would throw a NullPointerException, so widgets with no type get
        // no handler.
        if (widget.getType() == null) {
            return null;
        }
        WidgetHandler handler = null;
        switch (widget.getType()) {
            case SELECT_DEPART:
                handler = new DepartDictConverter(widget);
                break;
            case SELECT_USER:
                handler = new UserDictConverter(widget);
                break;
            case AREA_LINKAGE:
                handler = new AreaDictConverter(widget);
                break;
            case FILE_UPLOAD:
                handler = new FileUploadConverter(widget);
                break;
            case IMGUPLOAD:
                handler = new ImageUploadConverter(widget);
                break;
            // Checkbox and select share one converter, while radio gets an IdentityConverter built
            // without the widget.
            case CHECKBOX:
            case SELECT:
                handler = new JsonArrayConverter(widget);
                break;
            case RADIO:
                handler = new IdentityConverter();;
                break;
            // Any other type yields null, which createHandlers treats as needing no conversion.
            default:
                break;
        }

        return handler;
    }

    /**
     * 根据widget规则创建所需的handler
     *
     * @param widgets
     * @return
     */
    public static Map<String, WidgetHandler> createHandlers(List<DesformWidget> widgets) {
        Map<String, WidgetHandler> handlers = new HashMap<>();
        for (DesformWidget widget : widgets) {
            // 创建失败或不需要转换
            WidgetHandler handler = WidgetHandlerFactory.createHandler(widget);
            if (handler == null) {
                continue;
            }
            // Keyed by model name; if two widgets share a model, the later widget's handler
            // replaces the earlier one.
            handlers.put(widget.getModel(), handler);
        }
        // 返回
        return handlers;
    }

    /**
     * Resolves a converter name. A name with a dot after its first character is treated as a class
     * name and instantiated through its no-argument constructor; any other name is looked up as a
     * Spring bean. Instantiation errors are logged, and null is returned when there is no instance
     * or it does not implement WidgetHandler.
     */
    private static WidgetHandler loadHandler(String converter) {
        Object instance = null;
        // 根据配置 保存字段转换的handler
        if (converter.indexOf(".") > 0) {
            try {
                instance = MyClassLoader.getClassByScn(converter).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                log.error(e.getMessage(), e);
            }
        } else {
            instance = SpringContextUtils.getBean(converter);
        }
        if (instance instanceof WidgetHandler) {
            return (WidgetHandler) instance;
        }
        return null;
    }

}
