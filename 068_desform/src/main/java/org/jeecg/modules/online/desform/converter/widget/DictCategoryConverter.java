/*
 * Converts linked-dictionary widget values through the system API, using either the category
 * dictionary or a dictionary table named in the widget's table config. Input is first normalised
 * to comma-separated text, whether it came as a JSON array or plain text, and then looked up in
 * one batch. toValue and toText share that normalisation but query with different keys, and toText
 * falls back to the original value when nothing is found.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;
import org.springframework.util.CollectionUtils;

/**
 * 【联动(dataFrom==category 是 字典分类、其他字典表 通用)】 值转换器
 */
public class DictCategoryConverter extends ListDictConverter {
    private ISysBaseAPI sysApi;
    private boolean categoryMode = true;
    /**
     * Hold "name,text,code" and "name,code,text" strings built from the table config; they are set
     * only outside category mode.
     */
    private String nameTextCodeKey, nameCodeTextKey;

    public DictCategoryConverter() {
    }

    public DictCategoryConverter(DesformWidget widget) {
        this.model = widget.getKey();
        String dataFrom = widget.getOptions().getDataFrom();
        // Any dataFrom other than exactly "category", including null, switches to table mode,
        // which then needs the table config to be present.
        categoryMode = "category".equals(dataFrom);
        if (!categoryMode) {
            DesformConfItem tableConf = widget.getOptions().getConf().getTable();
            this.nameTextCodeKey = tableConf.getName() + "," + tableConf.getText() + "," + tableConf.getCode();
            this.nameCodeTextKey = tableConf.getName() + "," + tableConf.getCode() + "," + tableConf.getText();
        }
        sysApi = SpringContextUtils.getBean(ISysBaseAPI.class);
    }

    /**
     * 码值转文本 <br/>
     * 导入 暂时错误导入 text 文本，无法回写 value
     */
    @Override
    public Object toValue(String txt) {
        List<String> result = new ArrayList<>();
        // Empty input yields an empty list, not null.
        if (oConvertUtils.isEmpty(txt)) {
            return result;
        }
        String names = splitToCsv(txt);
        if (categoryMode) {
            result = sysApi.loadCategoryDictItemByNames(names, false);
        } else {
            // Uses the name,code,text key; each matched item contributes its text, and no match
            // leaves the list empty.
            List<DictModel> dictList = sysApi.loadDictItemByKeyword(nameCodeTextKey, names, null, null);
            if (!CollectionUtils.isEmpty(dictList)) {
                result = dictList.stream().map(DictModel::getText).collect(Collectors.toList());
            }
        }
        return result;
    }

    /**
     * In table mode, "a,b" gives the matching items' texts joined by commas; an empty lookup in
     * either mode returns val unchanged.
     */
    public String toDictText(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        //结果集
        List<String> result;
        String dataListJoin = splitToCsv(val);
        //过滤返回text值
        if (categoryMode) {
            result = sysApi.loadCategoryDictItem(dataListJoin);
        } else {
            List<DictModel> dictList = sysApi.loadDictItemByKeyword(nameTextCodeKey, dataListJoin, null, null);
            if (CollectionUtils.isEmpty(dictList)) {
                return val;
            }
            result = dictList.stream().map(DictModel::getText).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(result)) {
            return val;
        }
        return String.join(",", result);
    }

    /**
     * 保证格式统一为字符串并以 “,” 分割
     *
     * @param str 原始格式未知
     * @return 以 “,” 分割的字符串
     */
    private String splitToCsv(String str) {
        // '["a","b"]' and "a,b" both give "a,b"; when JSON parsing throws, the text is split on
        // commas instead.
        List<String> dataList;
        try {
            dataList = JSON.parseArray(str, String.class);
        } catch (Exception e) {
            dataList = Arrays.asList(str.split(","));
        }
        return String.join(",", dataList);
    }

    /**
     * 码值转文本
     */
    @Override
    public Object toText(String val) {
        return toDictText(val);
    }

}
