/*
 * Converts select-type widget values between the comma-separated text used on pages and the JSON
 * array stored in the backend. A single-choice SELECT widget keeps its value as a plain string in
 * both directions. Blank input is returned as it is.
 */
package org.jeecg.modules.online.desform.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.support.widget.WidgetHandler;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class SelectValueConverter implements WidgetHandler {
    protected DesformWidget widget;

    public SelectValueConverter(DesformWidget widget) {
        this.widget = widget;
    }

    /**
     * 从页面传到后台的下拉字段的值，逗号分割字符串需要转化为jsonArray
     * @param unresolvedVal
     * @return
     */
    @Override
    public Object getValue2(String unresolvedVal) {
        if(StringUtils.isNotBlank(unresolvedVal)){
            // Only a SELECT that is not multiple keeps the raw text; any other type, or a multiple
            // select, turns "a,b" into ["a","b"].
            if(widget.getType()==WidgetTypes.SELECT && !widget.getOptions().isMultiple()){
                return unresolvedVal;
            }
            String[] vals = unresolvedVal.split(",");
            return new JSONArray(Arrays.asList(vals));
        }
        return unresolvedVal;
    }

    /**
     * 从后台传到页面的下拉字段的值，需要转化为逗号分割字符串
     * @param val2
     * @return
     */
    @Override
    public Object getDisplayText(String val2) {
        if(StringUtils.isNotBlank(val2)){
            if(widget.getType()==WidgetTypes.SELECT && !widget.getOptions().isMultiple()){
                return val2;
            }
            try{
                // Text that is not a JSON array, such as "a,b", lands in the catch block and is
                // returned unchanged.
                JSONArray jsonarray = JSON.parseArray(val2);
                List<String> list = jsonarray.toJavaList(String.class);
                return String.join(",", list);
            }catch (Exception exception){
                return val2;
            }
        }
        return val2;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object resolveValue(String unresolvedVal) {
        return null;
    }
}
