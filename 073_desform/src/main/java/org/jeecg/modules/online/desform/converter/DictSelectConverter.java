/*
 * Converts single-choice and dropdown widget values through a configured dictionary, but only when
 * the widget style is select; otherwise both directions hand the input back untouched. Export and
 * import share lookupLabels and differ only in the order of the two column names and in whether a
 * multiple selection comes back as a list or as a joined string.
 */
package org.jeecg.modules.online.desform.converter;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.transfer.converter.base.ValueConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

/**
 * 单选组件和下拉组件在样式为下拉时，按配置的字典表转换取值
 */
public class DictSelectConverter extends ValueConverter {

    private boolean multiple = false;
    /**
     * Stays empty unless the style is select, which sends lookupLabels to its default branch so
     * the input is returned.
     */
    private String queryScope = "";
    private final ISysBaseAPI sysBaseApi;
    private final IOnlineBaseExtApi onlineApi;
    private final boolean selectStyle;
    private String dictTable;
    private String dictCode;
    private String dictText;

    public DictSelectConverter(DesformWidget widget) {
        sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        onlineApi = SpringContextUtils.getBean(IOnlineBaseExtApi.class);
        DesformOptions op = widget.getOptions();
        selectStyle = "select".equals(op.getStyle());
        if (selectStyle) {
            queryScope = op.getQueryScope();
            multiple = op.isMultiple();
            dictTable = op.getDictTable();
            dictCode = op.getDictCode();
            dictText = op.getDictText();
        }
    }

    /**
     * 导出时按字典配置转换组件值
     */
    @Override
    public Object toText(String textValue) {
        return lookupLabels(textValue, dictTable, dictText, dictCode, false);
    }

    /**
     * 导入时按字典配置转换文本
     */
    @Override
    public Object toValueList(String keys) {
        return lookupLabels(keys, dictTable, dictCode, dictText, true);
    }


    /**
     * Each call overwrites the inherited models field with the latest query result, so that field
     * only reflects the most recent lookup.
     */
    private Object lookupLabels(final String value, final String table, final String keyCode, final String labelCode, boolean toList) {
        // 不对未配置取值方式该组件进行值转换处理
        if (!this.selectStyle) {
            return value;
        }
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        String keys = normalizeKeys(value);

        // cgreport queries through the online report API and database through the system
        // dictionary API; any other scope returns the input as is.
        switch (this.queryScope) {
            case "cgreport":
                super.models = onlineApi.cgreportGetDataPackage(table, keyCode, labelCode, keys);
                break;
            case "database":
                String columns = table + "," + keyCode + "," + labelCode;
                super.models = sysBaseApi.loadDictItemByKeyword(columns, keys, null);
                break;
            default:
                return value;
        }

        if (CollectionUtils.isEmpty(super.models)) {
            return value;

        } else {
            List<String> names = super.models.stream().map(DictModel::getText).collect(Collectors.toList());
            // Example: keys 1,2 matching labels A and B give [A, B] on import and A,B on export
            // when multiple is set; without it both directions give only A, the first label.
            return this.multiple ? (toList ? names : String.join(",", names)) : names.get(0);
        }
    }

    private String normalizeKeys(String value) {
        List<String> keysList;
        try {
            keysList = JSON.parseArray(value, String.class);
        } catch (Exception e) {
            keysList = Arrays.asList(value.split(","));
        }
        return String.join(",", keysList);
    }
}
