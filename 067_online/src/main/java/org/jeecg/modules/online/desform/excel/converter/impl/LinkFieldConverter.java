/*
 * On import, derives the value of a link field whose save type is "save" from the record chosen in
 * its linked-record widget. init pairs the link-field widget with the widget whose key equals its
 * linkRecordKey. It also takes that widget's LinkRecordConverter from converterMap, so link-record
 * converters must be registered first. getImportData then reads the linked record's title text
 * from the row data and asks that converter for the matching record's field.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.FieldCommentConverter;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关联字段转化器
 *
 */
@Data
public class LinkFieldConverter extends ForeseeConvert {

    private static final Logger log = LoggerFactory.getLogger(LinkFieldConverter.class);

    /**
     * 关联的记录组件
     */
    private String linkRecordModel;
    /**
     * 关联记录的导出转化器
     */
    private LinkRecordConverter linkRecordConverter;

    /**
     * 初始化关联字段转化器:
     * <br> 保存类型为save的关联字段，关联字段会被保存到数据库因此更新数据库时需要转化。
     *
     * @param widget       表单组件
     * @param widgetList   表单组件列表
     * @param converterMap 记录组件转化器
     */
    public static LinkFieldConverter init(DesformWidget widget, List<DesformWidget> widgetList, Map<String, FieldCommentConverter> converterMap) {
        // Returns null for any other widget type or save type, for a missing linked widget, and
        // for a linked converter that is absent or of another class. The loop stops at the first
        // widget with the key.
        if (WidgetTypes.LINK_FIELD == widget.getType()) {
            DesformOptions linkOptions = widget.getOptions();
            if ("save".equals(linkOptions.getSaveType())) {
                LinkFieldConverter converter = new LinkFieldConverter();
                converter.setModel(widget.getModel());
                String key = linkOptions.getLinkRecordKey();
                for (DesformWidget desformWidget : widgetList) {
                    if (desformWidget.getKey().equals(key)) {
                        String model = desformWidget.getModel();
                        converter.setLinkRecordModel(model);
                        FieldCommentConverter linkRecordConverter = converterMap.get(model);

                        if (linkRecordConverter != null && linkRecordConverter instanceof LinkRecordConverter) {
                            converter.setLinkRecordConverter((LinkRecordConverter) linkRecordConverter);
                            return converter;
                        }
                        break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 关联字段转化器-获取关联字段值
     *
     * @param dataMap 包含记录组件值的数据
     */
    public Object getImportData(Map<String, Object> dataMap) {
        // Without both fields, as after the no-argument constructor with nothing set, no value can
        // be derived.
        if (linkRecordModel == null || linkRecordConverter == null) {
            return null;
        }
        Object obj = dataMap.get(linkRecordModel);
        if (obj != null) {
            // The field's own model is the key under which LinkRecordConverter stored its show
            // field. The row value is the linked record's title text, which may hold several
            // comma-separated titles.
            return linkRecordConverter.getLinkFieldVal(model, obj.toString());
        }
        return null;
    }
}
