/*
 * Describes one widget whose stored values need translating: its type, key, storage model,
 * dictionary code, options and the raw values to look up, either as a flat list or grouped by
 * model. getDataListJoin flattens those values into one comma-separated string.
 */
package org.jeecg.modules.online.desform.translate.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

@Data
public class TranslateItem {
    /**
     * widget类型
     */
    private WidgetTypes type;

    /**
     * 唯一id
     */
    private String key;

    /**
     * 存储数据的key
     */
    private String model;

    /**
     * 自定义返回值
     */
    private String customReturnField;

    /**
     * 字典code
     */
    private String dictCode;

    private DesformOptions options;

    /**
     * 需要翻译的值列表
     */
    private List<String> dataList;

    /**
     * 按模型分组的需要翻译的值
     */
    private Map<String, HashSet<String>> dataMap;

    /**
     * These two overloads take the place of a single generated setter; the String form maps the
     * text through WidgetTypes.getByValue.
     */
    public void setType(String type) {
        this.type = WidgetTypes.getByValue(type);
    }

    public void setType(WidgetTypes type) {
        this.type = type;
    }

    /**
     * 拼接 dataList 的值, dataList 为空时拼接 dataMap 中的所有值
     */
    public String getDataListJoin() {
        // The flat list wins whenever it has entries; dataMap is read only when dataList is null
        // or empty.
        if (dataList != null && dataList.size() > 0) {
            return String.join(",", dataList);
        } else if (dataMap != null && dataMap.size() > 0) {
            // Merging into a set drops values repeated across models, e.g. {a:[x,y], b:[y]} gives
            // x and y once each, in HashSet order rather than insertion order.
            HashSet<String> allValue = new HashSet<>();
            for (HashSet<String> value : dataMap.values()) {
                allValue.addAll(value);
            }

            return String.join(",", allValue);
        }

        // Returned when both sources are null or empty.
        return "";
    }
}
