/*
 * Converts values of a tree or table picker widget between stored keys and display text by calling
 * the system API, either against category dictionaries or against a configured table. The
 * constructor fixes the mode and the column lists once. Both directions first turn the input into
 * a comma-joined key string with normalizeKeys, then query in the chosen mode.
 */
package org.jeecg.modules.online.desform.converter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.transfer.converter.base.ValueConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;
import org.springframework.util.CollectionUtils;

/**
 * 树表选择组件取值转化器
 */
public class DictCategoryConverter extends ValueConverter {
    private ISysBaseAPI sysBaseApi;
    /**
     * True only when the widget's dataFrom option is exactly category; any other value selects
     * table mode, which needs the conf table settings.
     */
    private boolean categoryMode = true;
    private String nameTextCodeFields;
    private String nameCodeTextFields;

    public DictCategoryConverter() {
    }

    public DictCategoryConverter(DesformWidget widget) {
        this.key = widget.getKey();
        categoryMode = "category".equals(widget.getOptions().getDataFrom());
        if (!categoryMode) {
            DesformConfItem table = widget.getOptions().getConf().getTable();
            // Both strings hold the same three names with the table first; the import path passes
            // code before text and the export path passes text before code.
            nameTextCodeFields = table.getName() + "," + table.getText() + "," + table.getCode();
            nameCodeTextFields = table.getName() + "," + table.getCode() + "," + table.getText();
        }
        this.sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
    }

    @Override
    public Object toValueList(String val) {
        List<String> textList = new ArrayList<>();
        // Empty input gives an empty list, not null.
        if (oConvertUtils.isEmpty(val)) {
            return textList;
        }
        // [id1, id2]
        val = normalizeKeys(val);

        if (categoryMode) {
            textList = sysBaseApi.loadCategoryDictItemByNames(val, false);
        } else {
            List<DictModel> items = sysBaseApi.loadDictItemByKeyword(nameCodeTextFields, val, null);
            if (!CollectionUtils.isEmpty(items)) {
                textList = items.stream().map(DictModel::getText).collect(Collectors.toList());
            }
        }

        return textList;
    }

    public String resolveText(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }

        // [id1, id2]
        String keys = normalizeKeys(val);

        List<String> vals;
        if (categoryMode) {
            vals = sysBaseApi.loadCategoryDictItem(keys);
        } else {
            List<DictModel> dictModels = sysBaseApi.loadDictItemByKeyword(nameTextCodeFields, keys, null);
            // When the lookup finds nothing, or yields an empty list, the original input is
            // returned so the raw keys still show.
            if (CollectionUtils.isEmpty(dictModels)) {
                return val;
            }
            vals = dictModels.stream().map(DictModel::getText).collect(Collectors.toList());
        }

        if (CollectionUtils.isEmpty(vals)) {
            return val;
        }
        return String.join(",", vals);
    }

    /**
     * Accepts a JSON array such as ["a","b"] and returns a,b; input that fails to parse as one is
     * split on commas and rejoined, so a,b comes back unchanged.
     */
    private String normalizeKeys(String val) {
        List<String> keys;
        try {
            keys = JSON.parseArray(val, String.class);
        } catch (Exception e) {
            // 不是 JSON 数组时按逗号分隔
            keys = Arrays.asList(val.split(","));
        }
        val = String.join(",", keys);
        return val;
    }

    @Override
    public Object toText(String value) {
        return resolveText(value);
    }
}
