/*
 * Translates between display text and stored values for a form widget using an in-memory list of
 * dictionary entries. getValue2 maps text to value and getDisplayText maps value to text; both
 * return the input unchanged when nothing matches. Subclasses fill model and dictList and reuse
 * these two lookups. getConfig and resolveValue return null here.
 */
package org.jeecg.modules.online.desform.dict;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.support.widget.WidgetHandler;

/**
 * <p>
 * DesForm和手动填写字典转换工具类
 * </P>
 */
public class ListDictConverter implements WidgetHandler {
    /**
     * Widget field name this converter serves; subclasses set it from the widget's model or key.
     */
    protected String model;
    /**
     * Entries searched in order by both lookups; may be null until a subclass or setter fills it.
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
    public Object getValue2(String unresolvedVal) {

        // The first entry whose text equals the input wins, so with [{value "1", text "Male"}] the
        // input "Male" gives "1", while "Other" comes back as "Other".
        if (oConvertUtils.isNotEmpty(unresolvedVal)) {
            for (DictModel dictModel : dictList) {
                if (dictModel.getText().equals(unresolvedVal)) {
                    return dictModel.getValue();
                }
            }
        }

        return unresolvedVal;
    }

    @Override
    public Object getDisplayText(String val2) {
        // A null dictList is skipped here, so the raw value is returned as it came in.
        if (oConvertUtils.isNotEmpty(val2) && dictList != null) {
            for (DictModel dictModel : dictList) {
                if (dictModel.getValue().equals(val2)) {
                    return dictModel.getText();
                }
            }
        }
        return val2;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object resolveValue(String val2) {
        return null;
    }
}
