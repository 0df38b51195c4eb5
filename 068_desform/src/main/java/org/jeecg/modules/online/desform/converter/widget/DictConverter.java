/*
 * Converts select-style dictionary widget values to and from their texts by querying either a
 * report data source or a database dictionary, chosen by the widget's queryScope. Configuration is
 * read once in the constructor. Widgets of any other style, or with an unrecognised scope, pass
 * values through unchanged. Each conversion overwrites the inherited dictList with its latest
 * lookup result.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

public class DictConverter extends ListDictConverter {
    private final ISysBaseAPI sysApi;
    private final IOnlineBaseExtApi onlineApi;
    /**
     * True only when the options style is exactly "select"; otherwise none of the dict fields
     * below are set.
     */
    private final boolean selectStyle;
    /**
     * Null is replaced by "", so the switch below never sees null and falls to the pass-through
     * default.
     */
    private String queryScope = "";
    private boolean multiple = false;
    private String dictTable, dictCode, dictText;

    public DictConverter(DesformWidget widget) {
        sysApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        onlineApi = SpringContextUtils.getBean(IOnlineBaseExtApi.class);
        DesformOptions options = widget.getOptions();
        selectStyle = "select".equals(options.getStyle());
        if (selectStyle) {
            queryScope = options.getQueryScope() == null ? "" : options.getQueryScope();
            multiple = options.isMultiple();
            dictTable = options.getDictTable();
            dictCode = options.getDictCode();
            dictText = options.getDictText();
        }
    }

    @Override
    public Object toText(String val) {
        return convert(val, dictTable, dictText, dictCode, false);
    }

    /**
     * toValue passes dictCode and dictText to convert in the reverse order from toText, so the
     * second and third columns of the lookup key are swapped.
     */
    @Override
    public Object toValue(String txt) {
        return convert(txt, dictTable, dictCode, dictText, true);
    }

    /**
     * 按字典配置查询并返回匹配项的文本
     */
    private Object convert(String val, String table, String text, String code, boolean toVal) {
        if (!selectStyle) {
            return val;
        }
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        //结果集
        List<String> list;
        String dataListJoin = parseList(val);
        switch (queryScope) {
            case "cgreport":
                dictList = onlineApi.cgreportGetDataPackage(table, text, code, dataListJoin);
                break;
            case "database":
                // This local shadows the dictCode field and holds the combined "table,text,code"
                // key.
                String dictCode = table + "," + text + "," + code;
                dictList = sysApi.loadDictItemByKeyword(dictCode, dataListJoin, null, null);
                break;
            default:
                return val;
        }
        if (CollectionUtils.isEmpty(dictList)) {
            return val;
        }
        list = dictList.stream().map(DictModel::getText).collect(Collectors.toList());
        // With multiple set, toValue gets the list and toText the comma-joined string; otherwise
        // only the first match's text is returned.
        if (multiple) {
            return toVal ? list : String.join(",", list);
        } else {
            return list.get(0);
        }
    }

    /**
     * '["a","b"]' and "a,b" both give "a,b"; a JSON parse failure falls back to a comma split.
     */
    private String parseList(String str){
        List<String> dataList;
        try {
            dataList = JSON.parseArray(str, String.class);
        } catch (Exception e) {
            dataList = Arrays.asList(str.split(","));
        }
        return String.join(",", dataList);
    }
}
