/*
 * Static helpers that turn raw form values into display text. The dictionary helpers write a
 * model_dictText key, and optionally model_dictColor, beside a stored value. A model that matches
 * the sub-table pattern is first resolved to a field inside one row of a nested array.
 * fillDictsForWidgets and fillDictsFromMap drive fillDictValues across rows, using lookups built
 * from widget dictionary arrays. Other helpers build and merge TranslateItem value lists, collect
 * value/text DictModel pairs keyed by widget key from queried rows, pick reusable date formats,
 * and parse upload values into name/url items for display.
 */
package org.jeecg.modules.online.desform.translate.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class TranslateUtils {

    /**
     * 填充字典文本和字典颜色
     *
     * @param desformData
     *            表单数据
     * @param dataIdx
     *            数据索引
     * @param model
     *            模型
     * @param getDictValueFun
     *            获取字典选项
     * @param getDictColorFun
     *            获取字典颜色
     */
    public static void fillDictText(JSONObject desformData, int dataIdx, String model, Function<Object, String> getDictValueFun,
        Function<Object, String> getDictColorFun) {
        // Object.class reads the stored value as a plain Object, so the lookups receive whatever
        // type the JSON holds.
        fillDictValues(desformData, dataIdx, model, getDictValueFun, getDictColorFun, Object.class);
    }

    /**
     * 填充字典文本
     *
     * @param desformData
     *            表单数据
     * @param dataIdx
     *            数据索引
     * @param model
     *            模型
     * @param getDictValueFun
     *            获取字典选项
     */
    public static void fillDictFields(JSONObject desformData, int dataIdx, String model, Function<Object, String> getDictValueFun) {
        // No color function is passed, so only _dictText is written.
        fillDictValues(desformData, dataIdx, model, getDictValueFun, null, Object.class);
    }

    /**
     *
     * @param desformData
     *            表单数据
     * @param dataIdx
     *            数据索引
     * @param model
     *            模型
     * @param getDictValueFun
     *            获取字典选项
     * @param getDictColorFun
     *            获取字典颜色
     * @param valueClazz
     *            值类型
     * @param <T>
     *            值类型
     */
    public static <T> void fillDictValues(JSONObject desformData, int dataIdx, String model, Function<T, String> getDictValueFun,
        Function<T, String> getDictColorFun, Class<T> valueClazz) {
        // Without a sub-table match, the model is read directly from the top-level form object.
        String realModel = model;
        JSONObject realData = desformData;

        // When the model matches ARRAY_FIELD_PATTERN, it points to a field in a sub-table row. Group
        // 1 is the main row index, group 2 the sub-table key, group 3 the row index within that
        // list, and group 4 the field in that row.
        Matcher matcher = DesformConstants.ARRAY_FIELD_PATTERN.matcher(model);
        // 子表相关字段
        if (matcher.matches()) {
            // 获取主表索引
            int mainIdx = Integer.parseInt(matcher.group(1));
            // A sub-table model names one main row, so calls for any other row return untouched;
            // e.g. a model whose group 1 is 2 acts only when dataIdx is 2.
            if (dataIdx != mainIdx) {
                return;
            }

            String subModel = matcher.group(2);
            int subIdx = Integer.parseInt(matcher.group(3));
            String subWidgetModel = matcher.group(4);

            realModel = subWidgetModel;
            JSONArray subDataList = desformData.getJSONArray(subModel);
            // A missing sub-table, or an index past its end, returns quietly; e.g. subIdx 3 with a
            // 3-element array stops here.
            if (subDataList == null || subDataList.size() <= subIdx) {
                return;
            }

            realData = subDataList.getJSONObject(subIdx);
        }

        // Covers a null form object on the top-level path and a null row in the sub-table array.
        if (realData == null) {
            return;
        }

        // Results are put into the same object that holds the value, so a sub-table field gets its
        // name_dictText inside its own row, not on the main form.
        Object modelData = realData.getObject(realModel, valueClazz);
        if (oConvertUtils.isNotEmpty(modelData)) {
            String _dict = getDictValueFun.apply((T)modelData);
            // An empty lookup result writes nothing, so any earlier _dictText or _dictColor stays
            // in place.
            if (oConvertUtils.isNotEmpty(_dict)) {
                realData.put(realModel + "_dictText", _dict);
            }

            if (getDictColorFun != null) {
                String _color = getDictColorFun.apply((T)modelData);
                if (oConvertUtils.isNotEmpty(_color)) {
                    realData.put(realModel + "_dictColor", _color);
                }
            }
        }
    }

    /**
     * 填充表单数据中的字典选项, 为每个模型添加 ${model}_dictText 字段
     *
     * @param dataMap
     *            包含 模型(model) 和 模型数据(modelData) 实际值的map
     * @param dictArray
     *            widget的字典选项
     * @param desformData
     *            表单数据
     * @param dataIdx
     *            数据索引
     */
    @SuppressWarnings("unchecked")
    public static void fillDictsFromMap(Map<String, HashSet<String>> dataMap, JSONArray dictArray, JSONObject desformData, int dataIdx) {
        if (dataMap == null || dictArray == null || desformData == null) {
            return;
        }

        // Only the keys are used here; each model's own stored value is looked up again in
        // dictArray, and the value sets are not read.
        for (String model : dataMap.keySet()) {
            TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> DesformUtils.getDictText(dictArray, modelData));
        }
    }

    /**
     * 填充字典选项
     *
     * @param translateDataList
     *            综合模型信息数据
     * @param transDictDataStorage
     *            字典选项数据
     * @param desformDataList
     *            表单数据
     */
    public static void fillDictsForWidgets(List<TranslateItem> translateDataList, JSONObject transDictDataStorage,
        List<DesignFormData> desformDataList) {
        if (desformDataList == null) {
            return;
        }

        // Widgets form the outer loop and rows the inner one, and the row index i becomes dataIdx,
        // so sub-table models fire only on the main row they name.
        for (TranslateItem widget : translateDataList) {
            for (int i = 0; i < desformDataList.size(); i++) {
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject desformData = designFormData.getDesformData();
                // Each widget's options are found under its key in transDictDataStorage, and both
                // lambdas capture that array.
                JSONArray dictArray = transDictDataStorage.getJSONArray(widget.getKey());

                Function<Object, String> getValue = modelData -> DesformUtils.getDictText(dictArray, modelData);
                // 是否需要返回颜色字段
                Function<Object, String> getColor = null;
                // Boolean.TRUE.equals treats a null useColor as false, but getOptions itself must
                // not be null.
                if (Boolean.TRUE.equals(widget.getOptions().getUseColor())) {
                    getColor = modelData -> DesformUtils.getDictColor(dictArray, modelData);
                }

                TranslateUtils.fillDictText(desformData, i, widget.getModel(), getValue, getColor);
            }
        }
    }

    /**
     * format通用处理
     */
    public static SimpleDateFormat getDateFormat(String format) {
        // When format equals one of the DateUtils patterns exactly, the instance from that holder
        // is reused. Checks run in order and the first match wins; any other pattern builds a new
        // SimpleDateFormat on each call, and a null format makes that constructor throw
        // NullPointerException.
        if (DateUtils.date_sdf.get().toPattern().equals(format)) {
            return DateUtils.date_sdf.get();
        }
        if (DateUtils.date_sdf_wz.get().toPattern().equals(format)) {
            return DateUtils.date_sdf_wz.get();
        }
        if (DateUtils.time_sdf.get().toPattern().equals(format)) {
            return DateUtils.time_sdf.get();
        }
        if (DateUtils.short_time_sdf.get().toPattern().equals(format)) {
            return DateUtils.short_time_sdf.get();
        }
        if (DateUtils.datetimeFormat.get().toPattern().equals(format)) {
            return DateUtils.datetimeFormat.get();
        }
        if (DateUtils.yyyyMMdd.get().toPattern().equals(format)) {
            return DateUtils.yyyyMMdd.get();
        }
        if (DateUtils.yyyymmddhhmmss.get().toPattern().equals(format)) {
            return DateUtils.yyyymmddhhmmss.get();
        }
        return new SimpleDateFormat(format);
    }

    /**
     * 给不是 [{"label":"测试", "value": "ceshi"}] 格式的多选数据添加 ${model}_dictText 字段, 如数据为 ["选项a", "选项b"]
     *
     * @param desformData
     *            表单数据
     */
    public static void addArrayDictText(JSONObject desformData) {
        if (desformData == null) {
            return;
        }

        // Iterates over a copy of the keys because the put below adds _dictText keys to the same
        // object during the loop.
        for (final String model : new ArrayList<>(desformData.keySet())) {
            Object value = desformData.get(model);
            // Only non-empty list values go on; strings, numbers and empty lists are skipped.
            if (oConvertUtils.isEmpty(value) || value instanceof List == false) {
                continue;
            }

            JSONArray array = desformData.getJSONArray(model);
            if (array.isEmpty()) {
                continue;
            }

            // Only the first element is checked: an array whose first item is an object or a list
            // counts as structured and is skipped as a whole.
            Object first = array.get(0);
            // 如果是 [{"label":"测试", "value": "ceshi"}] 多层结构则跳过
            if (first instanceof Map || first instanceof List) {
                continue;
            }

            // ["a","b"] becomes "a,b".
            String arrayStr = array.stream().map(Object::toString).collect(Collectors.joining(","));

            String dictKey = model + "_dictText";
            // An existing _dictText is kept, so text from a dictionary fill that ran earlier is
            // not overwritten.
            if (!desformData.containsKey(dictKey)) {
                desformData.put(dictKey, arrayStr);
            }
        }
    }

    /**
     * 组合自定义返回值
     *
     * @param transDataList
     *            翻译数据
     * @param customReturnField
     *            自定义返回值
     */
    public static String joinCustomReturnValues(List<TranslateItem> transDataList, String customReturnField) {
        List<String> values = new ArrayList<>();

        for (TranslateItem transItem : transDataList) {
            // customReturnField must be non-null because it is the receiver of equals; items whose
            // field is null never match.
            if (customReturnField.equals(transItem.getCustomReturnField())) {
                // Each matching item must have a non-null dataList. Duplicates across items are
                // kept, e.g. lists [1,2] and [2] give "1,2,2".
                values.addAll(transItem.getDataList());
            }
        }

        if (values.isEmpty()) {
            return "";
        }

        return StringUtils.join(values, ",");
    }

    /**
     * 收集字典模型
     * 
     * @param translateMap
     *            翻译字典数据
     * @param translateDataList
     *            翻译数据
     * @param queryDataList
     *            查询数据
     * @param getTextFn
     *            获取字典文本值
     */
    public static void collectDictModels(Map<String, List<DictModel>> translateMap, List<TranslateItem> translateDataList,
        List<JSONObject> queryDataList, Function<JSONObject, String> getTextFn) {
        // For each wanted value of each item, scans queryDataList for the first row whose
        // customReturnField column equals that value as a string. It then records a (value, text)
        // pair under the item's key. The cost grows as items × values × rows.
        for (TranslateItem transItem : translateDataList) {
            for (String data : transItem.getDataList()) {

                // 查找数据
                for (JSONObject queryData : queryDataList) {
                    String value = queryData.getString(transItem.getCustomReturnField());
                    if (value != null && value.equals(data)) {
                        String text = getTextFn.apply(queryData);
                        // With no text, the value itself is shown as its own label.
                        if (oConvertUtils.isEmpty(text)) {
                            text = value;
                        }

                        List<DictModel> list = translateMap.computeIfAbsent(transItem.getKey(), k -> new ArrayList<>());
                        list.add(new DictModel(value, text));
                        // Only the first matching row counts; a value with no matching row adds
                        // nothing, so a key's list can be shorter than its dataList.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 收集字典模型
     * 
     * @param translateMap
     *            翻译字典数据
     * @param translateDataList
     *            翻译数据
     * @param queryDataList
     *            查询数据
     * @param textLabel
     *            文本的键
     */
    public static void collectDictModelsByLabel(Map<String, List<DictModel>> translateMap, List<TranslateItem> translateDataList,
        List<JSONObject> queryDataList, String textLabel) {
        // The display text is read from the column named by textLabel in each matched row.
        collectDictModels(translateMap, translateDataList, queryDataList, queryData -> queryData.getString(textLabel));
    }

    /**
     * 创建翻译数据
     *
     * @param widget
     *            Desform Widget
     * @return 翻译数据
     */
    public static TranslateItem createTranslateItem(DesformWidget widget) {
        // dataList is left null here; createTranslateItemWithData fills it.
        TranslateItem item = new TranslateItem();
        item.setType(widget.getType());
        item.setKey(widget.getKey());
        item.setModel(widget.getModel());
        item.setOptions(widget.getOptions());

        return item;
    }

    /**
     * 创建翻译数据
     *
     * @param widget
     *            Desform Widget
     * @param modelData
     *            模型数据
     * @return 翻译数据
     */
    public static TranslateItem createTranslateItemWithData(DesformWidget widget, String modelData) {
        TranslateItem item = createTranslateItem(widget);
        // A fresh item's dataList is always null, so this only parses modelData.
        List<String> dataList = mergeDataValues(item.getDataList(), modelData);
        item.setDataList(dataList);
        return item;
    }

    /**
     * 合并数据值
     *
     * @param dataList
     *            数据列表
     * @param modelData
     *            模型数据
     * @return 合并后的数据列表
     */
    public static List<String> mergeDataValues(List<String> dataList, String modelData) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        // Passing through a HashSet removes duplicates and drops the original order.
        Set<String> set = new HashSet<>(dataList);
        if (modelData == null) {
            // A null modelData returns a deduplicated copy of dataList, or an empty list if
            // dataList was null too.
            return new ArrayList<>(set);
        }
        try {
            // modelData is first read as a JSON array of strings, e.g. ["a","b"]; any parse
            // failure falls back to splitting on commas, so a,b also gives a and b.
            set.addAll(JSONArray.parseArray(modelData, String.class));
        } catch (Exception e) {
            set.addAll(new ArrayList<>(Arrays.asList(modelData.split(","))));
        }
        return new ArrayList<>(set);
    }

    @Data
    public static class UrlItem {
        private String name;
        private String url;

        public UrlItem(String url) {
            this(url, null);
        }

        public UrlItem(String url, String name) {
            this.url = url;
            if (name == null) {
                // With no name, the text after the last slash becomes the name, e.g.
                // /files/report.pdf gives report.pdf. A url without a slash is used whole, since
                // lastIndexOf returns -1 and the substring starts at 0.
                name = this.url.substring(this.url.lastIndexOf("/") + 1);
            }
            this.name = name;
        }
    }

    /**
     * 处理url
     */
    public static List<UrlItem> parseUrlItems(Object data) {
        List<UrlItem> urls = new ArrayList<>();
        if (data != null) {
            // A JSONArray is read as objects with name and url fields; entries without a url are
            // dropped, and a missing name falls back to the url's last segment.
            if (data instanceof JSONArray) {
                JSONArray arr = (JSONArray)data;
                if (!arr.isEmpty()) {
                    for (int i = 0; i < arr.size(); i++) {

                        JSONObject item = arr.getJSONObject(i);
                        String name = item.getString("name");
                        String url = item.getString("url");
                        if (oConvertUtils.isNotEmpty(url)) {
                            urls.add(new UrlItem(url, name));
                        }
                    }
                }
            } else {
                // Any other value is turned into a string and split on commas, and each non-empty
                // part becomes a url; e.g. a/x.png,b/y.png gives the names x.png and y.png.
                urls.addAll(Arrays.stream(data.toString().split(",")).filter(oConvertUtils::isNotEmpty).map(UrlItem::new).toList());
            }
        }

        // Returns null rather than an empty list when nothing usable was found; joinUrlNames turns
        // that null into "".
        if (CollectionUtils.isEmpty(urls)) {
            return null;
        }

        return urls;
    }

    /**
     * 返回url名称
     */
    public static String urlNamesText(Object value) {
        List<UrlItem> urls = parseUrlItems(value);

        // Names are separated by newlines, so two uploads give x.png and y.png on separate lines;
        // no data gives "".
        return joinUrlNames(urls, "\n");
    }

    /**
     * 组合url名称
     * 
     * @param urls URL
     * @param symbol 分隔符
     */
    public static String joinUrlNames(List<UrlItem> urls, String symbol) {
        // A null or empty list gives "".
        if (CollectionUtils.isEmpty(urls)) {
            return "";
        }

        List<String> nameList = urls.stream().map(UrlItem::getName).toList();

        return String.join(symbol, nameList);
    }

}
