/*
 * Adds display text beside raw values in design-form JSON. For a field k it reads k, applies
 * caller-supplied text and optional color functions, and writes k_dictText and k_dictColor into
 * the same object. A field is either a plain key or an array path that names a row index, a nested
 * array, an element index and a field, and the row index limits the write to one record.
 * fillWidgetDictText and fillDictTextByKeys drive this per widget and record, and fillListDictText
 * joins scalar lists. The remaining methods build WidgetDataItem nodes from widgets, merge their
 * value lists and match custom data sources to DictModel entries.
 */
package org.jeecg.modules.online.desform.dict.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.widgetdata.WidgetDataItem;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * Desform 字典工具类
 */
public class DesformDictHelper {

    /**
     * 填充指定索引、键的字典文本值和颜色值
     *
     * @param param   数据对象
     * @param index   数据索引
     * @param key     数据键
     * @param getText 获取字典文本值的函数
     * @param getColor 获取字典颜色值的函数，可为 null
     */
    public static void fillDictText(JSONObject param, int index, String key, Function<Object, String> getText,
                                    Function<Object, String> getColor) {
        // Reads the value untyped via Object.class, so getText and getColor receive whatever the
        // JSON holds.
        fillDictTextAt(param, index, key, getText, getColor, Object.class);
    }

    /**
     * 填充指定索引、键的字典文本值
     *
     * @param param   数据对象
     * @param index   数据索引
     * @param key     数据键
     * @param getText 获取字典文本值的函数
     */
    public static void fillDictText(JSONObject param, int index, String key, Function<Object, String> getText) {
        fillDictTextAt(param, index, key, getText, null, Object.class);
    }

    /**
     * 泛型方法，填充指定索引、键的字典文本值和颜色值
     *
     * @param <T>     数据类型
     * @param param   数据对象
     * @param index   数据索引
     * @param key     数据键
     * @param getText 获取字典文本值的函数
     * @param getColor 获取字典颜色值的函数，可为 null
     * @param type    数据类型的 Class 对象
     */
    public static <T> void fillDictTextAt(JSONObject param, int index, String key, Function<T, String> getText,
                                          Function<T, String> getColor, Class<T> type) {
        JSONObject data = param;
        String k = key;

        // When the key is an array path, group 1 is a row index, group 2 the array key, group 3
        // the element index and group 4 the field inside that element.
        Matcher matcher = DesformConstants.ARRAY_FIELD_PATTERN.matcher(key);
        if (matcher.matches()) {
            int idx = Integer.parseInt(matcher.group(1));
            // Only the call whose index equals the path's row index continues. With groups 0,
            // data, 1, phone, records 1 and later return here, and record 0 writes phone_dictText
            // into param.data[1].
            if (index != idx) {
                return;
            }

            String arrayKey = matcher.group(2);
            int arrayIndex = Integer.parseInt(matcher.group(3));
            k = matcher.group(4);

            JSONArray array = param.getJSONArray(arrayKey);
            // A missing array, or one too short for the element index, ends the call instead of
            // throwing. For example, data[1] needs a size of at least 2.
            if (array == null || array.size() <= arrayIndex) {
                return;
            }

            data = array.getJSONObject(arrayIndex);
        }

        // Covers a null element at that array position.
        if (data == null) {
            return;
        }

        // fastjson converts the stored value to type, and an empty value skips both lookups.
        T value = data.getObject(k, type);
        if (oConvertUtils.isNotEmpty(value)) {
            String text = getText.apply(value);
            // Text and color are written only when non-empty, so an empty lookup never replaces an
            // existing _dictText, but a non-empty one overwrites it.
            if (oConvertUtils.isNotEmpty(text)) {
                data.put(k + "_dictText", text);
            }

            if (getColor != null) {
                String color = getColor.apply(value);
                if (oConvertUtils.isNotEmpty(color)) {
                    data.put(k + "_dictColor", color);
                }
            }
        }
    }

    /**
     * 使用字典键到组件键的映射填充字典文本值
     *
     * @param key2model 字典键到组件键的映射
     * @param dicts     字典数组
     * @param param     数据对象
     * @param index     数据索引
     */
    public static void fillDictTextByKeys(Map<String, HashSet<String>> key2model, JSONArray dicts, JSONObject param,
                                          int index) {
        // Any null argument makes the method do nothing.
        if (key2model == null || dicts == null || param == null) {
            return;
        }

        Set<String> keys = key2model.keySet();
        for (String key : keys) {
            // Every model under every key is filled from the same dicts array. The map key only
            // groups models and does not select a dictionary.
            for (String model : key2model.get(key)) {
                // Each widget model mapped from the dict key is used as a plain data key or as an array path.
                fillDictText(param, index, model, (v) -> DesformWidgetUtil.getDictLabel(dicts, v));
            }
        }
    }

    /**
     * 填充组件的字典文本值
     *
     * @param widgets  组件数据项列表
     * @param dicts    字典数组
     * @param dataList 设计表单数据列表
     */
    public static void fillWidgetDictText(List<WidgetDataItem> widgets, JSONObject dicts, List<DesignFormData> dataList) {
        if (dataList == null) {
            return;
        }

        for (WidgetDataItem dict : widgets) {
            for (int i = 0; i < dataList.size(); i++) {
                JSONObject it = dataList.get(i).getDesformData();
                // The dictionary array is chosen by widget key, while the value is read from each
                // record's widget model field.
                JSONArray arr = dicts.getJSONArray(dict.getKey());
                Function<Object, String> getText = (v) -> DesformWidgetUtil.getDictLabel(arr, v);
                Function<Object, String> getColor = null;
                // The color lookup is wired only when useColor is Boolean.TRUE, so a null setting
                // counts as off.
                if (Boolean.TRUE.equals(dict.getOptions().getUseColor())) {
                    getColor = (v) -> DesformWidgetUtil.getDictText(arr, v);
                }

                // Passing the record position i lets an array path that names a row index fill
                // only that record.
                DesformDictHelper.fillDictText(it, i, dict.getModel(), getText, getColor);
            }
        }
    }

    /**
     * 获取 SimpleDateFormat 实例，优先使用 DateUtils 中的预定义实例
     *
     * @param pattern 日期格式模式
     * @return SimpleDateFormat 实例
     */
    public static SimpleDateFormat getDateFormat(String pattern) {
        // Each DateUtils format is compared to pattern by its pattern text in turn. The first
        // match returns that DateUtils instance, and an unmatched pattern gets a new
        // SimpleDateFormat.
        if (DateUtils.date_sdf.get().toPattern().equals(pattern)) {
            return DateUtils.date_sdf.get();
        }
        if (DateUtils.date_sdf_wz.get().toPattern().equals(pattern)) {
            return DateUtils.date_sdf_wz.get();
        }
        if (DateUtils.time_sdf.get().toPattern().equals(pattern)) {
            return DateUtils.time_sdf.get();
        }
        if (DateUtils.short_time_sdf.get().toPattern().equals(pattern)) {
            return DateUtils.short_time_sdf.get();
        }
        if (DateUtils.datetimeFormat.get().toPattern().equals(pattern)) {
            return DateUtils.datetimeFormat.get();
        }
        if (DateUtils.yyyyMMdd.get().toPattern().equals(pattern)) {
            return DateUtils.yyyyMMdd.get();
        }
        if (DateUtils.yyyymmddhhmmss.get().toPattern().equals(pattern)) {
            return DateUtils.yyyymmddhhmmss.get();
        }
        return new SimpleDateFormat(pattern);
    }

    /**
     * 填充列表数据的字典文本值
     *
     * @param param 数据对象
     */
    public static void fillListDictText(JSONObject param) {
        if (param == null) {
            return;
        }

        // The keys are copied first because the loop adds _dictText entries to param, which would
        // otherwise change the key set being iterated.
        List<String> keys = new ArrayList<>(param.keySet());
        for (String key : keys) {
            Object value = param.get(key);
            if (oConvertUtils.isEmpty(value) || !(value instanceof List)) {
                continue;
            }

            JSONArray list_val = param.getJSONArray(key);
            if (list_val.isEmpty()) {
                continue;
            }

            Object val = list_val.get(0);
            // Only the first element is inspected, so a list that starts with a map or a list is
            // treated as structured data and left alone.
            if (val instanceof Map || val instanceof List) {
                continue;
            }

            // Scalars are joined with commas, so ["a","b"] becomes "a,b" under key_dictText.
            String text = list_val.stream().map(Object::toString).collect(Collectors.joining(","));
            key = key + "_dictText";
            // An existing _dictText, such as one written earlier by fillDictText, is kept.
            if (!param.containsKey(key)) {
                param.put(key, text);
            }
        }
    }

    /**
     * 合并自定义数据源标识值
     *
     * @param dictList    组件数据项列表
     * @param customValue 自定义返回字段名
     * @return 合并后的标识值字符串
     */
    public static String joinCustomReturnValues(List<WidgetDataItem> dictList, String customValue) {
        List<String> mk_vals = new ArrayList<>();

        for (WidgetDataItem dictModel : dictList) {
            // Items whose customReturnField equals customValue contribute their whole data lists.
            // For example, lists [1,2] and [3] give "1,2,3". Duplicates are kept, and no match
            // gives an empty string.
            if (customValue.equals(dictModel.getCustomReturnField())) {
                mk_vals.addAll(dictModel.getDataList());
            }
        }

        if (mk_vals.isEmpty()) {
            return "";
        }

        return StringUtils.join(mk_vals, ",");
    }

    /**
     * 收集自定义数据源字典值
     *
     * @param mk_dicts      按组件键分组的字典值映射
     * @param dictList      组件数据项列表
     * @param dict_options  自定义数据列表
     * @param custom_return 自定义显示字段名
     */
    public static void collectDictModels(Map<String, List<DictModel>> mk_dicts, List<WidgetDataItem> dictList,
                                         List<JSONObject> dict_options, String custom_return) {
        for (WidgetDataItem it : dictList) {
            for (String val : it.getDataList()) {
                for (JSONObject options : dict_options) {
                    // Each value is matched against the options by the item's customReturnField.
                    // The break keeps only the first matching option, and a value with no match
                    // adds nothing. For example, if the field is id and custom_return is name, the
                    // value "2" with option {id:"2", name:"B"} adds DictModel("2","B") under the
                    // item's key.
                    String key = options.getString(it.getCustomReturnField());
                    if (key != null && key.equals(val)) {
                        String text = options.getString(custom_return);
                        mk_dicts.computeIfAbsent(it.getKey(), k -> new ArrayList<>()).add(new DictModel(key, text));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 从设计表单组件创建组件数据项
     *
     * @param it 设计表单组件
     * @return 组件数据项
     */
    public static WidgetDataItem fromWidget(DesformWidget it) {
        // Copies only type, key, model and options; the data list is left to fromWidgetWithData or
        // the caller.
        WidgetDataItem node = new WidgetDataItem();
        node.setType(it.getType());
        node.setKey(it.getKey());
        node.setModel(it.getModel());
        node.setOptions(it.getOptions());
        return node;
    }

    /**
     * 从设计表单组件创建组件数据项，并合并数据列表
     *
     * @param widget 设计表单组件
     * @param data   额外数据字符串
     * @return 组件数据项
     */
    public static WidgetDataItem fromWidgetWithData(DesformWidget widget, String data) {
        WidgetDataItem node = fromWidget(widget);
        node.setDataList(mergeDataList(node.getDataList(), data));
        return node;
    }

    /**
     * 合并数据列表
     *
     * @param dataList 原始数据列表
     * @param data     额外数据字符串
     * @return 合并后的数据列表
     */
    public static List<String> mergeDataList(List<String> dataList, String data) {
        // A null list counts as empty. The HashSet drops duplicates and does not keep order, so
        // the order of the returned list is unspecified.
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        Set<String> set = new HashSet<>(dataList);
        if (data == null) {
            return new ArrayList<>(set);
        }

        try {
            // data is read first as a JSON string array. If that throws, it is split on commas
            // instead, so an existing ["a"] plus a string such as "b,a" that fails to parse yields
            // a and b.
            set.addAll(JSONArray.parseArray(data, String.class));
        } catch (Exception e) {
            set.addAll(new ArrayList<>(Arrays.asList(data.split(","))));
        }
        return new ArrayList<>(set);
    }
}
