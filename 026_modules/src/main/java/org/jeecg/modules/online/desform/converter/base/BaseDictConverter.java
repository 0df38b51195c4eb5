/*
 * Converts between stored dictionary values and display texts by a linear search over the
 * value/text pairs in dictList, with the widget key kept in model. textToValue and valueToText
 * return the first matching entry and otherwise return the input unchanged, so unknown entries
 * pass through instead of failing. Subclasses fill dictList in their constructors before any
 * conversion call.
 */
package org.jeecg.modules.online.desform.converter.base;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.query.dict.DictConverter;

public class BaseDictConverter implements DictConverter {

    protected String model;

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
    public Object textToValue(String text) {
        // Empty text is returned as is. Otherwise the first entry whose text equals the input
        // wins: with pairs (1,"Male") and (2,"Female"), "Female" yields "2".
        if (oConvertUtils.isNotEmpty(text)) {
            for (DictModel dictModel : dictList) {
                if (dictModel.getText().equals(text)) {
                    return dictModel.getValue();
                }
            }
        }
        return text;
    }

    @Override
    public Object valueToText(String value) {
        if (oConvertUtils.isNotEmpty(value)) {
            // Entries with a null value are skipped, so a partly filled list does not throw here.
            if (dictList != null) {
                for (DictModel dictModel : dictList) {
                    if (dictModel.getValue() != null && dictModel.getValue().equals(value)) {
                        return dictModel.getText();
                    }
                }
            }
        }
        return value;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object matchValues(String values) {
        return null;
    }
}
