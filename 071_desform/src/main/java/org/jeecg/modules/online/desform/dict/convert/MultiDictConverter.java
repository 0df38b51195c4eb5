/*
 * Converts comma-separated multi-values against a dictionary that is loaded from a database table
 * when the converter is built. The constructor picks the value column from valueFields by matching
 * the widget's custom return field. format and parse then map each element through
 * ListDictProvider's single-item lookup and join the results with commas.
 */
package org.jeecg.modules.online.desform.dict.convert;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.dict.base.ListDictProvider;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class MultiDictConverter extends ListDictProvider {

    public MultiDictConverter(DesformWidget model, String table, String labelField, List<String> valueFields){
        super();
        // The widget key is kept as the model here, not the widget's model name.
        this.model = model.getKey();
        String returnField = model.getOptions().getCustomReturnField();
        String dictField = null;
        for(String field:valueFields){
            // The match ignores case, so a return field of "orgcode" matches "orgCode". That field
            // is passed through camelToUnderline and upper-cased, and any other match is used as
            // listed. A null return field matches nothing.
            if(field.equalsIgnoreCase(returnField)){
                if("orgCode".equalsIgnoreCase(field)){
                    dictField = oConvertUtils.camelToUnderline(field).toUpperCase();
                }else {
                    dictField = field;
                }
                break;
            }
        }

        // With no matching return field, the dictionary is empty, so each element is returned
        // unchanged by the inherited lookup.
        if(dictField == null){
            this.dictList = new ArrayList<>();
        }else {
            // 从数据库表中查询字典项
            ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
            this.dictList = sysBaseAPI.queryTableDictItemsByCode(table, labelField, dictField);
        }
    }

    public String toStoredValues(String valueString){
        if(oConvertUtils.isEmpty(valueString)){
            return valueString;
        }
        List<String> storedValues = new ArrayList<>();
        // For example, "u1,u2" is looked up element by element and rejoined in the same order.
        String[] values = valueString.split(",");
        for (String value : values) {
            Object storedValue = super.format(value);
            // Elements whose lookup yields null are dropped, so the output may have fewer items
            // than the input.
            if(storedValue != null){
                storedValues.add(storedValue.toString());
            }
        }
        return String.join(",",storedValues);
    }

    public String toDisplayValues(String storedValues){
        if(oConvertUtils.isEmpty(storedValues)){
            return storedValues;
        }
        List<String> displayValues = new ArrayList<>();
        String[] values = storedValues.split(",");
        for (String value : values) {
            // The same per-element rule applies in reverse: each stored value is mapped to its
            // label.
            Object displayValue = super.parse(value);
            if(displayValue != null){
                displayValues.add(displayValue.toString());
            }
        }
        return String.join(",",displayValues);
    }

    @Override
    public Object parse(String code) {
        return toDisplayValues(code);
    }

    @Override
    public Object format(String text) {
        return toStoredValues(text);
    }
}
