/*
 * Maps a switch widget's configured active and inactive values to the fixed texts "是" and "否",
 * checking the active entry first.
 */
package org.jeecg.modules.online.desform.converter.widget;

import java.util.ArrayList;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * switch 转换器
 */
public class SwitchConverter extends MultiDictConverter {

    public SwitchConverter(DesformWidget widget) {
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        String activeValue = options.getActiveValue();
        String inactiveValue = options.getInactiveValue();
        // If the active and inactive values are equal, both texts map to that same value.
        this.dictList = new ArrayList<>();
        this.dictList.add(new DictModel(activeValue, "是"));
        this.dictList.add(new DictModel(inactiveValue, "否"));
    }

    @Override
    public Object toValue(String txt) {
        // Only an exact text match converts: "是" gives the active value, and anything else,
        // including empty text, is returned unchanged.
        if (oConvertUtils.isNotEmpty(txt)) {
            for (DictModel model : this.dictList) {
                if (model.getText().equals(txt)) {
                    return model.getValue();
                }
            }
        }
        return txt;
    }

}
