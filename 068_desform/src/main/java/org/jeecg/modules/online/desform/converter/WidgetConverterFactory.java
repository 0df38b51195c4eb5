/*
 * Picks a value converter for each designer widget from its widget type and assembles a per-form
 * map from widget model key to converter. createConverter is a plain switch: widget types without
 * a case, link-field widgets among them, get null and are left out of the map. createConverterMap
 * fills the map in two passes, because a link-field converter is built by
 * LinkFieldConverter.create from the map the first pass has already filled. The private loader
 * resolves a converter either by fully qualified class name or by Spring bean name.
 */
package org.jeecg.modules.online.desform.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.MyClassLoader;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.converter.widget.ArrayValueConverter;
import org.jeecg.modules.online.desform.converter.widget.DateConverter;
import org.jeecg.modules.online.desform.converter.widget.DefaultWidgetConverter;
import org.jeecg.modules.online.desform.converter.widget.DepartConverter;
import org.jeecg.modules.online.desform.converter.widget.DictConverter;
import org.jeecg.modules.online.desform.converter.widget.DictCategoryConverter;
import org.jeecg.modules.online.desform.converter.widget.ImageConverter;
import org.jeecg.modules.online.desform.converter.widget.LinkFieldConverter;
import org.jeecg.modules.online.desform.converter.widget.LinkRecordConverter;
import org.jeecg.modules.online.desform.converter.widget.LocationConverter;
import org.jeecg.modules.online.desform.converter.widget.OpinionConverter;
import org.jeecg.modules.online.desform.converter.widget.PassThroughConverter;
import org.jeecg.modules.online.desform.converter.widget.ProvinceCityAreaConverter;
import org.jeecg.modules.online.desform.converter.widget.RoleConverter;
import org.jeecg.modules.online.desform.converter.widget.SwitchConverter;
import org.jeecg.modules.online.desform.converter.widget.UnitTextConverter;
import org.jeecg.modules.online.desform.converter.widget.UserConverter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

@Slf4j
public class WidgetConverterFactory {

    /**
     * Returns a fresh converter for one widget, or null when the type is missing or has no case;
     * only link-record conversion gets the whole widget list.
     */
    public static Converter createConverter(DesformWidget widget, List<DesformWidget> widgetList) {
        // Switching on a null enum would throw NullPointerException, so a missing type is turned
        // into a null converter first.
        if (widget.getType() == null) {
            return null;
        }
        Converter converter = null;
        switch (widget.getType()) {
            case SWITCH:
                converter = new SwitchConverter(widget);
                break;
            case SELECT_DEPART:
                converter = new DepartConverter(widget);
                break;
            case SELECT_USER:
                converter = new UserConverter(widget);
                break;
            case AREA_LINKAGE:
                converter = new ProvinceCityAreaConverter(widget);
                break;
            case FILE_UPLOAD:
                converter = new DefaultWidgetConverter(widget);
                break;
            case IMGUPLOAD:
                converter = new ImageConverter(widget);
                break;
            // Checkbox and select share one converter because both can hold several values.
            case CHECKBOX:
            case SELECT:
                converter = new ArrayValueConverter(widget);
                break;
            case RADIO:
                // Radio, role and opinion converters are built without the widget, so their
                // behaviour cannot depend on its options.
                converter = new PassThroughConverter();
                break;
            case LINK_RECORD:
                converter = new LinkRecordConverter(widget, widgetList);
                break;
            case ORG_ROLE:
                converter = new RoleConverter();
                break;
            case DATE:
                converter = new DateConverter(widget);
                break;
            case LOCATION:
                converter = new LocationConverter(widget);
                break;
            case OA_APPROVAL_COMMENTS:
                converter = new OpinionConverter();
                break;
            case SELECT_TREE:
                converter = new DictCategoryConverter(widget);
                break;
            case TABLE_DICT:
                converter = new DictConverter(widget);
                break;
            // Money, number and integer widgets all go through the unit-text converter.
            case MONEY:
            case NUMBER:
            case INTEGER:
                converter = new UnitTextConverter(widget);
                break;
            default:
        }

        return converter;
    }

    /**
     * Returns a map keyed by widget model; widgets with no converter get no entry, and if two
     * widgets share a model the later one's converter replaces the earlier one.
     */
    public static Map<String, Converter> createConverterMap(List<DesformWidget> widgetList) {
        // Sized to the widget count as a capacity hint; a null list would fail here.
        Map<String, Converter> map = new HashMap<>(widgetList.size());
        for (DesformWidget widget : widgetList) {
            Converter converter = createConverter(widget, widgetList);
            if (converter == null) {
                continue;
            }
            map.put(widget.getModel(), converter);
        }

        // The second pass runs only after every other converter is in the map, so
        // LinkFieldConverter.create can look up the converters of the fields it links to.
        for (DesformWidget widget : widgetList) {
            if (widget.getType() == WidgetTypes.LINK_FIELD) {
                Converter converter = LinkFieldConverter.create(widget, widgetList, map);
                // A null result skips the widget, so a link field that cannot be resolved simply
                // has no converter.
                if (converter == null) {
                    continue;
                }
                map.put(widget.getModel(), converter);
            }
        }
        return map;
    }

    /**
     * 按类全名实例化转换器，否则按名称从Spring容器获取
     */
    private static Converter loadConverter(String converter) {
        Object obj = null;
        // A dot after the first character marks a class name: "a.b.MyConverter" is instantiated
        // reflectively, while "myConverter", or a string starting with ".", is looked up as a
        // Spring bean.
        if (converter.indexOf(".") > 0) {
            try {
                obj = MyClassLoader.getClassByScn(converter).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // Instantiation failures are only logged, leaving obj null so the method returns
                // null.
                log.error(e.getMessage(), e);
            }
        } else {
            obj = SpringContextUtils.getBean(converter);
        }
        // Also returns null when the object found is not a Converter, so callers get either a
        // usable converter or null.
        if (obj instanceof Converter) {
            return (Converter) obj;
        }
        return null;
    }
}
