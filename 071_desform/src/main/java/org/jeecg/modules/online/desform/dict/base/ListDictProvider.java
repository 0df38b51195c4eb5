/*
 * Converts between display text and stored values using an in-memory list of DictModel entries.
 * format maps a text to its value and parse maps a value to its text, each by a linear scan that
 * returns the first match. Empty input, or input with no match, comes back unchanged. Subclasses
 * fill model and dictList, or override format and parse.
 */
package org.jeecg.modules.online.desform.dict.base;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.dict.convert2.WidgetHandler;

/**
 * 固定数据源提供者
 */
public class ListDictProvider implements WidgetHandler {
    protected String model;

    /**
     * Must be non-null whenever format or parse gets non-empty input, because both loop over it
     * without a null check.
     */
    protected List<DictModel> dictList;

    /**
     * 获取Model
     * @return Model
     */
    public String getModel() {
        return model;
    }

    /**
     * 设置Model
     * @param model Model字段值
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * 获取字典列表
     * @return 字典列表
     */
    public List<DictModel> getDictList() {
        return dictList;
    }

    /**
     * 设置字典列表
     * @param dictList 字典列表
     */
    public void setDictList(List<DictModel> dictList) {
        this.dictList = dictList;
    }

    /**
     * 文本转字典值
     */
    @Override
    public Object format(String text) {
        // 为空或是空字符串直接返回
        if(StringUtils.isNotEmpty(text)){
            // 遍历字典项目(不支持多选)
            for(DictModel item:dictList){
                // 如果text与字典表属性字段匹配则返回相应值
                if(item.getText().equals(text)){
                    // The first entry whose text equals the input wins. If two entries share the
                    // text "A" with values "1" and "2", the result is "1". Matching is exact and
                    // case-sensitive, and the list supports only a single value, not comma-joined
                    // multi-values.
                    return item.getValue();
                }
            }
        }
        // text不匹配则返回传入text
        return text;
    }

    @Override
    public Object parse(String value) {
        // 为空或是空字符串直接返回
        if(StringUtils.isNotEmpty(value)){
            // 遍历字典项目(不支持多选)
            for(DictModel item:dictList){
                // 如果value与字典表值字段匹配则返回相应属性
                if(item.getValue().equals(value)){
                    // Reverse of format: the first entry whose value equals the input supplies its
                    // text.
                    return item.getText();
                }
            }
        }
        // value不匹配则返回传入value
        return value;
    }

    @Override
    public Map<String, String> getConfig() {
        // No extra widget configuration is provided.
        return null;
    }
}
