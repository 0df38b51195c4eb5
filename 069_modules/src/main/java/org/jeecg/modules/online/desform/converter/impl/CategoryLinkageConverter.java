/*
 * Converts category-linkage values through ISysBaseAPI dictionary lookups on the table, text and
 * key columns named in the widget's category options. The constructor prepares two comma-joined
 * lookup specs in opposite column order. toValue splits a "/"-separated path, or a JSON array, and
 * resolves each name with its own keyword query. toText splits comma-separated values and resolves
 * them all in a single loadDictItem call, then joins the names with "/".
 */
package org.jeecg.modules.online.desform.converter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.base.DictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

public class CategoryLinkageConverter extends DictConverter {

    private static final String SEPARATOR = "/";
    private final ISysBaseAPI sysBaseApi;
    private final String textLookupFields;
    private final String valueLookupFields;


    public CategoryLinkageConverter(DesformWidget widget) {
        this(widget, SpringContextUtils.getBean(ISysBaseAPI.class));
    }

    /**
     * This constructor lets the API be passed in directly instead of being taken from the Spring
     * context. The spec strings become "table,txt,key" for text lookups and "table,key,txt" for
     * value lookups.
     */
    CategoryLinkageConverter(DesformWidget widget, ISysBaseAPI sysBaseApi) {
        final JSONObject category = widget.getOptions().getCategory();
        final String table = category.getString("table");
        final String text = category.getString("txt");
        final String key = category.getString("key");
        this.textLookupFields = String.join(",", table, text, key);
        this.valueLookupFields = String.join(",", table, key, text);
        this.sysBaseApi = sysBaseApi;
    }

    @Override
    public Object toValue(String txt) {
        // An empty input gives an empty list. The method always returns a List, never the raw
        // text.
        final List<String> names = splitValues(txt, SEPARATOR);
        final List<String> result = new ArrayList<>(names.size());

        for (String name : names) {
            final List<DictModel> dictList = sysBaseApi.loadDictItemByKeyword(
                    this.valueLookupFields, name, null, null);

            // A name is kept as it stands when no returned item's value equals it. For example,
            // "A/B" with only A found gives [A's text, "B"].
            final String value = findText(dictList, name);
            result.add(value == null ? name : value);
        }

        return result;
    }

    @Override
    public Object toText(String val) {
        final List<String> values = splitValues(val, ",");

        // An empty or blank input is returned unchanged, and no lookup is made.
        if (CollectionUtils.isEmpty(values)) {
            return val;
        }

        final List<String> names = sysBaseApi.loadDictItem(
                this.textLookupFields, String.join(",", values));

        // When the lookup returns nothing, the original comma string comes back. Otherwise, for
        // example, names [x, y] become "x/y".
        return CollectionUtils.isEmpty(names) ? val : String.join(SEPARATOR, names);
    }

    private static List<String> splitValues(String value, String separator) {
        if (oConvertUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        try {
            // A JSON array such as ["1","2"] is used as it stands. If parsing throws, the text is
            // split on the separator, each piece is trimmed, and empty pieces are dropped. For
            // example, " a / b /" gives [a, b], in an unmodifiable list.
            return JSON.parseArray(value, String.class);
        } catch (Exception ignored) {
            return Arrays.stream(value.split(separator))
                    .map(String::trim)
                    .filter(oConvertUtils::isNotEmpty)
                    .toList();
        }
    }

    private static String findText(List<DictModel> dictList, String name) {
        if (CollectionUtils.isEmpty(dictList)) {
            return null;
        }

        return dictList.stream()
                .filter(item -> name.equals(item.getValue()))
                .map(DictModel::getText)
                .findFirst()
                .orElse(null);
    }
}
