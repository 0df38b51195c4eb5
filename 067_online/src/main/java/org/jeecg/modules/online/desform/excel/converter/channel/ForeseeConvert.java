/*
 * Translates a form field between its display text and its stored value using a list of text/value
 * pairs, and is the base the widget converters in this package extend. Import goes from text to
 * value and export from value to text. In both directions the input comes back unchanged when it
 * is empty, when the list is unset, or when no pair matches. The first matching pair wins.
 */
package org.jeecg.modules.online.desform.excel.converter.channel;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.excel.converter.FieldCommentConverter;

/**
 * 其它情况转换
 */
public class ForeseeConvert implements FieldCommentConverter {

    /**
     * 字段模型
     */
    protected String model;
    /**
     * 映射值
     */
    protected List<DictModel> dictList;

    /**
     * 获取字段模型
     */
    public String getModel() {
        return model;
    }

    /**
     * 接收字段模型
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * 获取映射值
     */
    public List<DictModel> getDictList() {
        return dictList;
    }

    /**
     * 接收映射值
     *
     * @param dictList 映射值
     */
    public void setDictList(List<DictModel> dictList) {
        this.dictList = dictList;
    }

    @Override
    public Object converterToVal(String txt) {
        // Matching is exact and case-sensitive, and every pair is expected to have non-null text,
        // since equals is called on it.
        if (oConvertUtils.isNotEmpty(txt) && dictList != null) {
            for (DictModel model : dictList) {
                if (model.getText().equals(txt)) {
                    return model.getValue();
                }
            }
        }
        return txt;
    }

    @Override
    public Object converterToTxt(String val) {
        if (oConvertUtils.isNotEmpty(val) && dictList != null) {
            for (DictModel model : dictList) {
                // Here the value side is null-guarded. With the pair (1, "Male"),
                // converterToTxt("1") gives "Male" and converterToTxt("3") gives "3".
                if (model.getValue() != null && model.getValue().equals(val)) {
                    return model.getText();
                }
            }
        }
        return val;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object checkVal(String txt) {
        return null;
    }

}
