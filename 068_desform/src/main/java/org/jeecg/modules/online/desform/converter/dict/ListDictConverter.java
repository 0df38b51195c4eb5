/*
 * Converts between values and texts using an in-memory list of dictionary entries supplied through
 * setDictList, and serves as the base for the widget converters. Both directions scan the list in
 * order and take the first match. An empty input, an unset list or an input with no match is
 * returned unchanged rather than null.
 */
package org.jeecg.modules.online.desform.converter.dict;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.Converter;

public class ListDictConverter implements Converter {

    /**
     * 字段
     */
    protected String model;
    /**
     * 字典集
     */
    protected List<DictModel> dictList;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<DictModel> getDictList() {
        return dictList;
    }

    public void setDictList(List<DictModel> dictList) {
        this.dictList = dictList;
    }

    @Override
    public Object toValue(String txt) {
        // Compares against each entry's text, so entries sharing a text resolve to the first one
        // in the list.
        if(oConvertUtils.isNotEmpty(txt) && dictList != null) {
            for(DictModel model : dictList) {
                if(model.getText().equals(txt)) {
                    return model.getValue();
                }
            }
        }
        return txt;
    }

    @Override
    public Object toText(String val) {
        if(oConvertUtils.isNotEmpty(val) && dictList != null) {
            for(DictModel model : dictList) {
                // Entries without a value are skipped, so they can never be matched.
                if(model.getValue() != null) {
                    if (model.getValue().equals(val)) {
                        return model.getText();
                    }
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
    public Object filterValues(String txt) {
        return null;
    }


}
