/*
 * Fills a link-field widget from the record chosen in its linked link-record widget. create wires
 * the field to that widget's LinkRecordConverter. convertData then reads the record widget's value
 * from a data row and asks that converter for the JSON property this field shows. The map passed
 * to create must already hold the LinkRecordConverter, keyed by the record widget's model.
 */
package org.jeecg.modules.online.desform.converter.widget;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.Converter;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

@Data
@Slf4j
public class LinkFieldConverter extends ListDictConverter {

    private String linkRecordModel;

    private LinkRecordConverter linkRecordConverter;

    /**
     * Returns null unless the widget is a link field with save type "save" and its link record key
     * names a widget whose converter in the map is a LinkRecordConverter. Only the first widget
     * carrying that key is checked.
     */
    public static LinkFieldConverter create(DesformWidget widget, List<DesformWidget> widgetList, Map<String, Converter> map){
        if(WidgetTypes.LINK_FIELD == widget.getType()) {
            DesformOptions linkOptions = widget.getOptions();
            if("save".equals(linkOptions.getSaveType())) {
                LinkFieldConverter converter = new LinkFieldConverter();
                converter.setModel(widget.getModel());
                String key = linkOptions.getLinkRecordKey();
                for(DesformWidget desformWidget : widgetList) {
                    if(desformWidget.getKey().equals(key)){
                        String model = desformWidget.getModel();
                        converter.setLinkRecordModel(model);
                        Converter linkRecordConverter = map.get(model);
                        if(linkRecordConverter == null || !(linkRecordConverter instanceof LinkRecordConverter)) {
                            return null;
                        }
                        converter.setLinkRecordConverter((LinkRecordConverter) linkRecordConverter);
                        return converter;
                    }
                }
            }
        }
        return null;

    }

    /**
     * Returns null when the converter lacks create's wiring or the row has no record value. For
     * example, a row whose record widget holds "T1" yields the show-field property of the linked
     * entry titled T1.
     */
    public Object convertData(Map<String, Object> dataMap) {
        if(linkRecordModel == null || linkRecordConverter == null){
            return null;
        }
        Object obj = dataMap.get(linkRecordModel);
        if(obj != null) {
            return linkRecordConverter.lookupJsonValue(model, obj.toString());
        }
        return null;
    }

}
