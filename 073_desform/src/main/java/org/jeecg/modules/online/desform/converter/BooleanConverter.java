/*
 * Maps a switch widget's stored values to the labels 是 and 否 and back, using the active and
 * inactive values from the widget options as the two entries of the inherited models list.
 */
package org.jeecg.modules.online.desform.converter;

import java.util.ArrayList;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 开关组件取值转化器
 */
public class BooleanConverter extends ModelListConverter {

    public BooleanConverter(DesformWidget widget) {
        this.key = widget.getKey();

        DesformOptions desformOptions = widget.getOptions();
        String a_val = desformOptions.getActiveValue();
        String b_val = desformOptions.getInactiveValue();

        super.models = new ArrayList<>();
        super.models.add(new DictModel(a_val, "是"));
        super.models.add(new DictModel(b_val, "否"));
    }

    /**
     * 组件值按 text 获取 value
     *
     * @param text 值显示文本
     * @return value
     */
    @Override
    public Object toValueList(String text) {
        // Looks up by label: 是 returns the active value and 否 the inactive one; any other text,
        // and empty or null input, is returned unchanged.
        if (oConvertUtils.isNotEmpty(text)) {
            for (DictModel model : super.models) {
                if (model.getText().equals(text)) {
                    return model.getValue();
                }
            }
        }
        return text;
    }
}
