/*
 * Converts a switch widget between its stored active and inactive values and the texts 是 and 否.
 * The constructor builds a two-entry dictionary, and toValue scans it by text.
 */
package org.jeecg.modules.online.desform.converter.impl;

import java.util.ArrayList;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 开关控件：把“是/否”文本与开关的激活值、未激活值互相转换
 */
public class SwitchValueConverter extends DictTableConverter {

    public SwitchValueConverter(DesformWidget widget) {
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        String activeValue = options.getActiveValue();
        String inactiveValue = options.getInactiveValue();
        // dictList is replaced with exactly two entries, active first, so 是 maps to the active
        // value and 否 to the inactive one.
        dictList = new ArrayList<>();
        this.dictList.add(new DictModel(activeValue, "是"));
        this.dictList.add(new DictModel(inactiveValue, "否"));
    }

    @Override
    public Object toValue(String txt) {
        // Empty input, and any text other than 是 or 否, is returned unchanged.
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
