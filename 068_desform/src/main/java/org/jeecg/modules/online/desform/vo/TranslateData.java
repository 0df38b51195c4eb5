/*
 * Carries the input for translating one form field's raw values: the widget type, field key, form
 * code, return field, dictionary code, options, and the values themselves, held either as a flat
 * list or as sets grouped by a key. getDataListJoin flattens whichever value source is filled into
 * one comma-separated string.
 */
package org.jeecg.modules.online.desform.vo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * @Description: 字段翻译数据对象
 */
@ToString
@Data
public class TranslateData {
    /**
     * 类型
     */
    private WidgetTypes type;
    /**
     * 字段key
     */
    private String key;
    /**
     * 设计器表单编码
     */
    private String model;
    /**
     * 映射的返回字段
     */
    private String customReturnField;
    /**
     * 字典code
     */
    private String dictCode;
    /**
     * 选项设定
     */
    private DesformOptions options;
    /**
     * 数据值list
     */
    private List<String> dataList;
    /**
     * 数据map
     */
    private Map<String, HashSet<String>> dataMap;


    /**
     * 类型设置
     *
     * @param type
     */
    public void setType(String type) {
        // The text is turned into the enum through WidgetTypes.getByValue, so getType returns a
        // WidgetTypes whichever setter was used.
        this.type = WidgetTypes.getByValue(type);
    }

    public void setType(WidgetTypes type) {
        this.type = type;
    }

    /**
     * 获取dataList转为string
     *
     * @return
     */
    public String getDataListJoin() {
        // A non-empty dataList takes precedence, and dataMap is then ignored; for example,
        // ["a","b"] gives "a,b".
        if (this.dataList != null && this.dataList.size() > 0) {
            return String.join(",", this.dataList);
        }
        if (this.dataMap != null && this.dataMap.size() > 0) {
            // Merging all sets into one HashSet removes values repeated under different keys, but
            // the join order is unspecified; for example, {k1:{x,y}, k2:{y}} yields "x,y" or
            // "y,x".
            HashSet<String> tmpSet = new HashSet<>();
            this.dataMap.values().forEach(values -> {
                tmpSet.addAll(values);
            });
            return String.join(",", tmpSet);
        }
        // When both sources are null or empty, the result is an empty string, never null.
        return "";
    }

    public WidgetTypes getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getModel() {
        return model;
    }

    public String getCustomReturnField() {
        return customReturnField;
    }

    public String getDictCode() {
        return dictCode;
    }

    public DesformOptions getOptions() {
        return options;
    }

    public List<String> getDataList() {
        return dataList;
    }

    public Map<String, HashSet<String>> getDataMap() {
        return dataMap;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCustomReturnField(String customReturnField) {
        this.customReturnField = customReturnField;
    }

    public void setDictCode(String dictCode) {
        this.dictCode = dictCode;
    }

    public void setOptions(DesformOptions options) {
        this.options = options;
    }

    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
    }

    public void setDataMap(Map<String, HashSet<String>> dataMap) {
        this.dataMap = dataMap;
    }
}
