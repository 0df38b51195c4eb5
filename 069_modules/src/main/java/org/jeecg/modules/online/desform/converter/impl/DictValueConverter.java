/*
 * Converts a select-style widget's stored dictionary values to display text and back, querying the
 * system dictionary API or an online report API according to the widget's query scope. toText and
 * toValue both run lookupDict, which normalizes the input with joinDataList, runs the query and
 * shapes the result by the multiple flag. Each query result is stored in the inherited dictList
 * field, which every call on the instance shares.
 */
package org.jeecg.modules.online.desform.converter.impl;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.base.DictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

public class DictValueConverter extends DictConverter {

    private final ISysBaseAPI sysBaseApi;

    private final IOnlineBaseExtApi onlineBaseExtApi;

    private final boolean selectStyle;

    private String queryScope = "";
    private boolean multiple = false;

    private String dictTable;

    private String dictCode;

    private String dictText;

    /**
     * Both service beans are fetched when the converter is built, so the Spring context must
     * already be running.
     */
    public DictValueConverter(DesformWidget widget) {
        this.sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        this.onlineBaseExtApi = SpringContextUtils.getBean(IOnlineBaseExtApi.class);
        DesformOptions options = widget.getOptions();
        this.selectStyle = "select".equals(options.getStyle());
        // Any other style leaves queryScope empty and the dictionary fields null, so every lookup
        // returns its input unchanged.
        if (this.selectStyle) {
            this.queryScope = options.getQueryScope() == null ? "" : options.getQueryScope();
            this.multiple = options.isMultiple();
            this.dictTable = options.getDictTable();
            this.dictCode = options.getDictCode();
            this.dictText = options.getDictText();
        }
    }

    @Override
    public Object toText(String val) {
        // toValue below swaps the text and code columns and sets toVal, so only toValue can yield
        // a List.
        return lookupDict(val, dictTable, dictText, dictCode, false);
    }

    @Override
    public Object toValue(String txt) {
        return lookupDict(txt, dictTable, dictCode, dictText, true);
    }

    /**
     * 查找字典数据，根据传入的字典文本或者字典值在指定的字典表中查找对应的字典项，
     * 多选时返回全部结果，否则只返回第一个
     *
     * @param val       字典文本或者字典值
     * @param dictTable 字典表
     * @param text      字典文本
     * @param code      字典值
     * @param toVal     多选时为 true 返回列表，否则返回逗号拼接的字符串
     * @return 返回字典项文本，或者字典项编码
     */
    private Object lookupDict(String val, String dictTable, String text, String code, boolean toVal) {
        if (!this.selectStyle) {
            return val;
        }
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        String dataListJoin = joinDataList(val);
        if (oConvertUtils.isEmpty(dataListJoin)) {
            return dataListJoin;
        }
        // Any scope other than these two, including the empty default, returns the input
        // unchanged.
        switch (queryScope) {
            case "database":
                // Example: table t, text name and code id give the key "t,name,id".
                String dictCode = dictTable + "," + text + "," + code;
                dictList = this.sysBaseApi.loadDictItemByKeyword(dictCode,
                        dataListJoin, null, null);
                break;
            case "cgreport":
                dictList = this.onlineBaseExtApi.cgreportGetDataPackage(dictTable, text,
                        code, dataListJoin);
                break;
            default:
                return val;
        }
        if (CollectionUtils.isEmpty(dictList)) {
            return val;
        }
        List<String> list = dictList.stream().map(DictModel::getText).collect(Collectors.toList());
        // Example: items with texts A and B give ["A","B"] for toValue and "A,B" for toText; when
        // multiple is false, only "A" is returned.
        if (this.multiple) {
            return toVal ? list : String.join(",", list);
        } else {
            return list.get(0);
        }
    }

    /**
     * Example: ["1","2"] becomes "1,2"; input that JSON.parseArray rejects with an exception is
     * split on commas and rejoined.
     */
    private String joinDataList(String raw) {
        List<String> dataList;
        try {
            dataList = JSON.parseArray(raw, String.class);
        } catch (Exception e) {
            dataList = Arrays.asList(raw.split(","));
        }
        return String.join(",", dataList);
    }
}
