/*
 * Converts an area-linkage field between a slash-separated path of area names and one stored code.
 * Both lookups go through the ProvinceCityArea bean, which is fetched from the Spring context at
 * construction.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 地区联动转化器
 */
public class AreaLinkageConverter extends ForeseeConvert {


    ProvinceCityArea provinceCityArea;

    public AreaLinkageConverter(DesformWidget widget) {
        // The field is keyed by the widget's model, whereas most sibling converters use its key.
        this.model = widget.getModel();
        this.provinceCityArea = SpringContextUtils.getBean(ProvinceCityArea.class);
    }

    @Override
    public String converterToVal(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return null;
        }
        // Example: "A/B/C" is split into three names that are looked up together. Only the last
        // returned code is stored, and with no codes the text is kept as it is.
        String[] texts = txt.split("/");
        String[] codes = provinceCityArea.getCode(texts);
        if (codes != null && codes.length > 0) {
            // 取最后一个
            return codes[codes.length - 1];
        }
        return txt;
    }

    @Override
    public String converterToTxt(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return null;
        }
        return provinceCityArea.getText(val);
    }
}
