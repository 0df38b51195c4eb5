/*
 * Converts province/city/area values with the ProvinceCityArea bean. format turns a
 * slash-separated path of names into a single stored code, and parse turns a stored code back into
 * its text. Empty input becomes null in both directions.
 */
package org.jeecg.modules.online.desform.dict.convert;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.dict.base.ListDictProvider;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 省市区字典转换类
 */
public class AreaDictConverter extends ListDictProvider {
    ProvinceCityArea areaUtil;

    public AreaDictConverter(DesformWidget model) {
        this.model = model.getModel();
        // The bean is fetched per instance from the Spring context, so construction requires the
        // context to be ready.
        areaUtil = SpringContextUtils.getBean(ProvinceCityArea.class);
    }

    /**
     * pca文本转编码
     * @param text 文本
     * @return 文本在表单存储的值：编码
     */
    public String toAreaCode(String text){
        if(oConvertUtils.isEmpty(text)){
            return null;
        } else {
            // A text such as "X/Y/Z" is split into three parts and resolved together. Only the
            // last element of the returned code array is stored. If no codes come back, the
            // original text is kept as the stored value.
            String[] codes = areaUtil.getCode(text.split("/"));
            if(codes != null && codes.length > 0){
                return codes[codes.length - 1];
            } else {
                return text;
            }
        }
    }

    /**
     * pca编码转文本
     * @param code 编码
     * @return 编码的文本形式
     */
    public String toAreaText(String code){
        if(oConvertUtils.isEmpty(code)){
            return null;
        }else{
            // The whole text for the code comes from getText. No splitting is done here.
            return areaUtil.getText(code);
        }
    }

    @Override
    public Object parse(String code) {
        return toAreaText(code);
    }

    @Override
    public Object format(String text) {
        return toAreaCode(text);
    }
}
