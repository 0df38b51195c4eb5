/*
 * Strips the configured unit text from imported number input values, and exports stored values
 * unchanged without adding the unit back.
 */
package org.jeecg.modules.online.desform.converter.widget;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 数字输入框 单位文本 转换
 */
@Slf4j
public class UnitTextConverter extends ListDictConverter {
    private final String unitText;
    private final boolean hasUnit;

    public UnitTextConverter(DesformWidget widget) {
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        unitText = options.getUnitText();
        // An empty or null unit disables stripping, so replace never sees an empty target.
        hasUnit = oConvertUtils.isNotEmpty(unitText);
    }

    @Override
    public Object toValue(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return txt;
        }
        if (!hasUnit) {
            return txt;
        }

        // Every occurrence is removed, not just a suffix: with unit "kg", "12kg" gives "12" and
        // "1kg2kg" gives "12".
        return txt.replace(unitText, "");
    }

    @Override
    public Object toText(String val) {
        return val;
    }
}
