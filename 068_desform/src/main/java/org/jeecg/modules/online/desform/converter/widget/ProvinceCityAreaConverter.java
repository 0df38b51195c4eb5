/*
 * Converts region cells between slash-separated names and region codes using the ProvinceCityArea
 * bean from the Spring context. Unlike the other widget converters, it uses the widget's model
 * rather than its key as its field.
 */
package org.jeecg.modules.online.desform.converter.widget;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class ProvinceCityAreaConverter extends ListDictConverter {

    ProvinceCityArea provinceCityArea;

    public ProvinceCityAreaConverter(DesformWidget widget){

        this.model = widget.getModel();
        this.provinceCityArea = (ProvinceCityArea) SpringContextUtils.getBean(ProvinceCityArea.class);

    }
    /**
     * 通过名称解析到编码
     * @param txt
     * @return
     */
    public String lookupCode(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return null;
        }
        // Each level of "A/B/C" is resolved, and the last code, for the most specific level, is
        // returned. When no codes come back, the text is returned as given.
        String[] texts = txt.split("/");
        String[] codes = this.provinceCityArea.getCode(texts);
        if (codes == null || codes.length <= 0) {
            return txt;
        }

        return codes[codes.length - 1];
    }

    /**
     * 通过字典的 code 取得text值
     * @param val
     * @return
     */
    public String lookupText(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return null;
        }
        // Empty input returns null before the bean is consulted.
        return this.provinceCityArea.getText(val);
    }

    @Override
    public Object toText(String val) {
        return lookupText(val);
    }

    @Override
    public Object toValue(String txt) {
        return lookupCode(txt);
    }
}
