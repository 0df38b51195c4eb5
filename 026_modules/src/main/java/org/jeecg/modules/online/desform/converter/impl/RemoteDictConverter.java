/*
 * Converts select-style widget values by querying dictionary items on every call instead of at
 * construction. Depending on queryScope, the query goes to a database table through ISysBaseAPI or
 * to a report through IOnlineBaseExtApi. Widgets that are not select-style, and unknown scopes,
 * pass input through unchanged. Each lookup overwrites the inherited dictList with its latest
 * result.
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
import org.jeecg.modules.online.desform.converter.base.BaseDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

/**
 * desform下拉字段字典转换器，按数据库表或报表查询字典项
 */
public class RemoteDictConverter extends BaseDictConverter {

    private final ISysBaseAPI sysBaseApi;
    private final IOnlineBaseExtApi onlineExtApi;

    /**
     * Query settings are read only for the "select" style. Otherwise queryScope stays "", and
     * every lookup returns its input.
     */
    private final boolean selectStyle;

    private String queryScope = "";
    private boolean multiple = false;
    private String dictTable;
    private String dictCode;
    private String dictText;

    public RemoteDictConverter(DesformWidget widget) {
        this.sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        this.onlineExtApi = SpringContextUtils.getBean(IOnlineBaseExtApi.class);

        DesformOptions options = widget.getOptions();
        this.selectStyle = "select".equals(options.getStyle());
        if (this.selectStyle) {
            this.queryScope = options.getQueryScope();
            this.multiple = options.isMultiple();

            this.dictTable = options.getDictTable();
            this.dictCode = options.getDictCode();
            this.dictText = options.getDictText();
        }
    }

    @Override
    public Object valueToText(String value) {
        // Passes dictText as the text column and dictCode as the code column. textToValue swaps
        // the two, so the returned item texts then hold codes.
        return lookupDict(value, this.dictTable, this.dictText, this.dictCode, false);
    }

    @Override
    public Object textToValue(String text) {
        return lookupDict(text, this.dictTable, this.dictCode, this.dictText, true);
    }

    private Object lookupDict(String src, String dictTable, String text, String code, boolean isAddToList) {
        if (!this.selectStyle) {
            return src;
        }
        if (oConvertUtils.isEmpty(src)) {
            return src;
        }
        // A JSON array or a comma list both become comma-separated keywords, e.g. ["a","b"]
        // becomes a,b.
        String keywords = normalizeList(src);

        switch (this.queryScope) {
            case "database":
                String datasource = dictTable + "," + text+ "," + code;
                this.dictList = sysBaseApi.loadDictItemByKeyword(datasource, keywords, null, null);
                break;
            case "cgreport":
                this.dictList = onlineExtApi.cgreportGetDataPackage(dictTable, text, code, keywords);
                break;
            default:
                return src;
        }

        // With no items the original input is returned. Multi-select returns every text, as a list
        // for textToValue and comma-joined otherwise; single select returns only the first text.
        if (CollectionUtils.isEmpty(this.dictList)) {
            return src;
        }
        List<String> texts = this.dictList.stream()
                .map(DictModel::getText)
                .collect(Collectors.toList());

        if (this.multiple) {
            return isAddToList ? texts : String.join(",", texts);
        } else {
            return texts.get(0);
        }
    }

    /**
     * JSON parsing is tried first, and any parse failure falls back to splitting on commas.
     */
    private String normalizeList(String src) {
        List<String> srcList;
        try {
            srcList = JSON.parseArray(src, String.class);
        } catch (Exception e) {
            srcList = Arrays.asList(src.split(","));
        }
        return String.join(",", srcList);
    }
}
