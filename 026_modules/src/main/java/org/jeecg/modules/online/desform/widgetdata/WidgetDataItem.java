/*
 * Holds one translation entry: the widget's identity (type, key, model), how its values resolve
 * (customReturnField, dictCode, options) and the raw values, either as a flat dataList or as
 * per-model sets in dataMap. Collector code creates and merges these entries. getDataListJoin
 * flattens whichever store holds values into one comma-separated string. equals and hashCode
 * compare all eight fields by value.
 */
package org.jeecg.modules.online.desform.widgetdata;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * 组件翻译条目：翻译需要的数据
 */
public class WidgetDataItem {
    private WidgetTypes type;
    private String key;
    private String model;
    private String customReturnField;
    /**
     * 字典编码。除了字典请求，表单数据也可以使用该字段存储：<code>表名,key字段,value字段</code>
     */
    private String dictCode;
    private DesformOptions options;
    private List<String> dataList;
    /**
     * key为组件model，value为数据列表
     */
    private Map<String, HashSet<String>> dataMap;

    public void setType(String type) {
        // Maps the string form to the enum through WidgetTypes.getByValue.
        this.type = WidgetTypes.getByValue(type);
    }

    public void setType(WidgetTypes type) {
        this.type = type;
    }

    public String getDataListJoin() {
        // A non-empty dataList takes precedence and keeps its order and duplicates.
        if (dataList != null && dataList.size() > 0) {
            return String.join(",", dataList);
        }
        // Otherwise the per-model sets are merged into one set, so {m1:[1,2], m2:[2,3]} gives
        // "1,2,3" in HashSet order; with no values in either store the result is "".
        if (dataMap != null && dataMap.size() > 0) {
            HashSet<String> set = new HashSet<>();
            for (HashSet<String> value : dataMap.values()) {
                set.addAll(value);
            }
            return String.join(",", set);
        }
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

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WidgetDataItem)) return false;
        WidgetDataItem other = (WidgetDataItem) o;
        // canEqual lets a subclass refuse equality, which keeps the comparison symmetric.
        if (!other.canEqual((Object) this)) return false;
        Object this$type = this.getType();
        Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        Object this$key = this.getKey();
        Object other$key = other.getKey();
        if (this$key == null ? other$key != null : !this$key.equals(other$key)) return false;
        Object this$model = this.getModel();
        Object other$model = other.getModel();
        if (this$model == null ? other$model != null : !this$model.equals(other$model)) return false;
        Object this$customReturnField = this.getCustomReturnField();
        Object other$customReturnField = other.getCustomReturnField();
        if (this$customReturnField == null ? other$customReturnField != null : !this$customReturnField.equals(other$customReturnField))
            return false;
        Object this$dictCode = this.getDictCode();
        Object other$dictCode = other.getDictCode();
        if (this$dictCode == null ? other$dictCode != null : !this$dictCode.equals(other$dictCode)) return false;
        Object this$options = this.getOptions();
        Object other$options = other.getOptions();
        if (this$options == null ? other$options != null : !this$options.equals(other$options)) return false;
        Object this$dataList = this.getDataList();
        Object other$dataList = other.getDataList();
        if (this$dataList == null ? other$dataList != null : !this$dataList.equals(other$dataList)) return false;
        Object this$dataMap = this.getDataMap();
        Object other$dataMap = other.getDataMap();
        if (this$dataMap == null ? other$dataMap != null : !this$dataMap.equals(other$dataMap)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof WidgetDataItem;
    }

    @Override
    public int hashCode() {
        // Combines the field hashes with multiplier 59 and uses 43 for a null field.
        final int PRIME = 59;
        int result = 1;
        Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        Object $key = this.getKey();
        result = result * PRIME + ($key == null ? 43 : $key.hashCode());
        Object $model = this.getModel();
        result = result * PRIME + ($model == null ? 43 : $model.hashCode());
        Object $customReturnField = this.getCustomReturnField();
        result = result * PRIME + ($customReturnField == null ? 43 : $customReturnField.hashCode());
        Object $dictCode = this.getDictCode();
        result = result * PRIME + ($dictCode == null ? 43 : $dictCode.hashCode());
        Object $options = this.getOptions();
        result = result * PRIME + ($options == null ? 43 : $options.hashCode());
        Object $dataList = this.getDataList();
        result = result * PRIME + ($dataList == null ? 43 : $dataList.hashCode());
        Object $dataMap = this.getDataMap();
        result = result * PRIME + ($dataMap == null ? 43 : $dataMap.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, under the label TranslateItem rather than the class name.
        return "TranslateItem(type=" + this.getType() + ", key=" + this.getKey() + ", model=" + this.getModel() + ", customReturnField=" + this.getCustomReturnField() + ", dictCode=" + this.getDictCode() + ", options=" + this.getOptions() + ", dataList=" + this.getDataList() + ", dataMap=" + this.getDataMap() + ")";
    }
}
