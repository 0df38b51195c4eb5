/*
 * Carries one form widget's translation settings and the values to translate, held either as a
 * list or as a map of value sets, and joins those values into one comma-separated string.
 */
package org.jeecg.modules.online.desform.vo.transl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

@Data
public class TranslateItem {
    //类型
    private WidgetTypes type;
    //组件key
    private String key;
    private String model;
    //自定义返回字段
    private String customReturnField;
    //字典code
    private String dictCode;
    private DesformOptions options;

    //接口查询用
    private List<String> dataList;
    //自定义查询用
    private Map<String, HashSet<String>> dataMap;

    /**
     * Turns the raw type string into a WidgetTypes value through getByValue.
     */
    public void setType(String type) {
        this.type = WidgetTypes.getByValue(type);
    }

    public void setType(WidgetTypes type) {
        this.type = type;
    }

    /**
     * A non-empty dataList wins; for example, ["a","b"] gives "a,b".
     */
    public String getDataListJoin() {
        if (this.dataList!=null && this.dataList.size()>0) {
            return String.join(",", dataList);
        }
        // Merging every set into one HashSet means a value repeated under several keys appears
        // once, in no fixed order.
        if (this.dataMap!=null && this.dataMap.size()>0) {
            HashSet<String> joinSet = new HashSet<>();
            for (HashSet<String> dataSet : this.dataMap.values()) {
                joinSet.addAll(dataSet);
            }
            return String.join(",", joinSet);
        }
        // Both sources null or empty give an empty string.
        return "";
    }
}
