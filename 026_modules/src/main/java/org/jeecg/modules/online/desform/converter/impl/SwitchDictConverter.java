/*
 * Builds a two-entry dictionary for a switch widget, mapping the configured active value to "是"
 * and the inactive value to "否". textToValue is overridden with a single-value search, so "是"
 * yields the active value. valueToText keeps the inherited comma-separated handling.
 */
package org.jeecg.modules.online.desform.converter.impl;

import java.util.ArrayList;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class SwitchDictConverter extends MultiDictConverter {

    public SwitchDictConverter(DesformWidget widget) {
        this.model = widget.getKey();

        DesformOptions options = widget.getOptions();
        String activeValue = options.getActiveValue();
        String inactiveValue = options.getInactiveValue();

        this.dictList = new ArrayList<>();
        this.dictList.add(new DictModel(activeValue, "是"));
        this.dictList.add(new DictModel(inactiveValue, "否"));
    }

    @Override
    public Object textToValue(String text) {
        // Text that matches neither entry is returned unchanged.
        if (oConvertUtils.isNotEmpty(text)) {
            for (DictModel dictModel : dictList) {
                if (dictModel.getText().equals(text)) {
                    return dictModel.getValue();
                }
            }
        }
        return text;
    }
}
