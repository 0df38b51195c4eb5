/*
 * Converts region paths such as "province/city/district" into the code of the deepest level, and
 * codes back into text, using the ProvinceCityArea bean from Spring. Both lookups are overridden,
 * so they go through that bean instead of dictList.
 */
package org.jeecg.modules.online.desform.widget;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 省市区
 */
public class AreaConverter extends ListDictConverter {
    ProvinceCityArea provinceCityArea;

    public AreaConverter(DesformWidget widget) {
        model = widget.getModel();
        provinceCityArea = SpringContextUtils.getBean(ProvinceCityArea.class);
    }


    public String codeFromPath(String path) {
        if (oConvertUtils.isEmpty(path))
            return null;
        // A path "A/B/C" splits into three names; the last element of the returned codes is the
        // deepest region's code, and the original path is returned when no codes come back.
        String[] values = path.split("/");
        String[] codes = provinceCityArea.getCode(values);
        if (codes != null && codes.length > 0)
            return codes[codes.length - 1];
        return path;
    }

    public String textFromCode(String code) {
        if (oConvertUtils.isEmpty(code))
            return null;
        // Text for a code comes straight from the ProvinceCityArea bean.
        return provinceCityArea.getText(code);
    }

    @Override
    public Object getDisplayText(String val2) {
        return textFromCode(val2);
    }

    @Override
    public Object getValue2(String unresolvedVal) {
        return codeFromPath(unresolvedVal);
    }
}
