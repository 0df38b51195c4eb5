package org.jeecg.modules.online.desform.dateformat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * The translation helpers of the form data: a translated value is written beside the field as
 * {@code <model>_dictText} (and a colour as {@code <model>_dictColor}), dates and file lists are
 * formatted, and the translation items are built from the widgets.
 */
public class ImageDataHelper {

    private static final String DICT_TEXT = "_dictText";
    private static final String DICT_COLOR = "_dictColor";
    private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*?src=\")([^\"]+)(\")");

    private ImageDataHelper() {
    }

    /** an item of the widget with no values yet */
    public static TranslateItem createBaseItem(DesformWidget widget) {
        TranslateItem item = new TranslateItem();
        item.setType(widget.getType());
        item.setKey(widget.getKey());
        item.setModel(widget.getModel());
        item.setOptions(widget.getOptions());
        if (widget.getOptions() != null) {
            item.setDictCode(widget.getOptions().getDictCode());
        }
        return item;
    }

    /** an item of the widget holding the values of {@code data} (comma separated) */
    public static TranslateItem createItem(DesformWidget widget, String data) {
        TranslateItem item = createBaseItem(widget);
        item.setDataList(mergeData(null, data));
        return item;
    }

    /** the list with the comma separated values of data added, each once */
    public static List<String> mergeData(List<String> dataList, String data) {
        List<String> list = dataList == null ? new ArrayList<>() : dataList;
        if (oConvertUtils.isEmpty(data)) {
            return list;
        }
        for (String value : data.split(",")) {
            if (oConvertUtils.isNotEmpty(value) && !list.contains(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /** the values of the items that return the given field (id, username, orgCode), joined by commas */
    public static String joinFieldValues(List<TranslateItem> items, String returnField) {
        Set<String> values = new LinkedHashSet<>();
        for (TranslateItem item : items) {
            if (returnField.equals(item.getCustomReturnField()) && item.getDataList() != null) {
                values.addAll(item.getDataList());
            }
        }
        return String.join(",", values);
    }

    /** the dictionary of each item: its values paired with the label field of the rows found */
    public static void fillDictMapByField(Map<String, List<DictModel>> translateMap, List<TranslateItem> items,
                                          List<JSONObject> rows, String labelField) {
        fillDictMapByFunction(translateMap, items, rows, row -> row.getString(labelField));
    }

    /** the dictionary of each item: its values paired with the label the function gives each row found */
    public static void fillDictMapByFunction(Map<String, List<DictModel>> translateMap, List<TranslateItem> items,
                                             List<JSONObject> rows, Function<JSONObject, String> getLabel) {
        for (TranslateItem item : items) {
            String returnField = item.getCustomReturnField();
            List<DictModel> dictList = translateMap.computeIfAbsent(item.getKey(), k -> new ArrayList<>());
            for (JSONObject row : rows) {
                String value = row.getString(returnField);
                if (value != null && item.getDataList() != null && item.getDataList().contains(value)) {
                    DesformWidgetUtil.addDistinctDict(dictList, new DictModel(value, getLabel.apply(row)));
                }
            }
        }
    }

    /** writes the labels of each item's dictionary (kept under the item's key) beside its field in every record */
    public static void applyTranslatedValues(List<TranslateItem> items, JSONObject storage, List<DesignFormData> records) {
        applyDictionaries(items, storage, records, ",");
    }

    /** as {@link #applyTranslatedValues}, the labels of a linkage's levels joined by "/" */
    public static void applyLinkageTranslatedValues(List<TranslateItem> items, JSONObject storage, List<DesignFormData> records) {
        applyDictionaries(items, storage, records, "/");
    }

    private static void applyDictionaries(List<TranslateItem> items, JSONObject storage, List<DesignFormData> records, String separator) {
        for (TranslateItem item : items) {
            JSONArray dict = storage.getJSONArray(item.getKey());
            if (dict == null || dict.isEmpty()) {
                continue;
            }
            for (DesignFormData record : records) {
                JSONObject data = record.getDesformData();
                if (data == null) {
                    continue;
                }
                Object value = data.get(item.getModel());
                if (oConvertUtils.isNotEmpty(value)) {
                    data.put(item.getModel() + DICT_TEXT, DesformWidgetUtil.getDictTextWithSeparator(dict, value, separator));
                }
            }
        }
    }

    /** writes the role labels of each model's value beside it */
    public static void translateOrgRoleValues(Map<String, ? extends Collection<String>> dataMap, JSONArray dict, JSONObject data, int dataIdx) {
        for (String model : dataMap.keySet()) {
            translateFieldValue(data, dataIdx, model, value -> DesformWidgetUtil.getDictLabel(dict, value));
        }
    }

    /** writes the text the function gives the field's value beside it (nothing for an empty value or a null text) */
    public static void translateFieldValue(JSONObject data, int dataIdx, String model, Function<Object, String> getValue) {
        translateFieldWithType(data, dataIdx, model, getValue, null, Object.class);
    }

    /** writes the label and the colour of the field's value beside it */
    public static void translateDictValues(JSONObject data, int dataIdx, String model,
                                           Function<Object, String> getValue, Function<Object, String> getColor) {
        translateFieldWithType(data, dataIdx, model, getValue, getColor, Object.class);
    }

    /** as {@link #translateDictValues}, for a value of the given type only */
    public static <T> void translateFieldWithType(JSONObject data, int dataIdx, String model, Function<T, String> getValue,
                                                  Function<T, String> getColor, Class<T> type) {
        if (data == null || model == null) {
            return;
        }
        Object value = data.get(model);
        if (oConvertUtils.isEmpty(value) || !type.isInstance(value)) {
            return;
        }
        T typed = type.cast(value);
        String text = getValue.apply(typed);
        if (text != null) {
            data.put(model + DICT_TEXT, text);
        }
        if (getColor != null) {
            String color = getColor.apply(typed);
            if (oConvertUtils.isNotEmpty(color)) {
                data.put(model + DICT_COLOR, color);
            }
        }
    }

    /** the value of the field's sibling (model + suffix) as text, or null */
    public static String getSiblingValue(JSONObject data, String model, String suffix) {
        return data == null ? null : data.getString(model + suffix);
    }

    /** a value as text: a file list gives the files' names joined by commas */
    public static String formatValueText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray) {
            List<String> names = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                if (item instanceof JSONObject) {
                    JSONObject file = (JSONObject) item;
                    names.add(oConvertUtils.getString(file.getString("name"), file.getString("url")));
                } else if (item != null) {
                    names.add(item.toString());
                }
            }
            return String.join(",", names);
        }
        return value.toString();
    }

    /** formats the "text" of a link record's shown value (a file list gives its names) */
    public static void formatFileText(JSONObject textObject) {
        Object text = textObject.get("text");
        if (text instanceof JSONArray) {
            textObject.put("text", formatValueText(text));
        }
    }

    /** a formatter of the designer's date pattern (YYYY-MM-DD HH:mm:ss) */
    public static SimpleDateFormat createDateFormat(String format) {
        return new SimpleDateFormat(format.replace("Y", "y").replace("D", "d"));
    }

    /** a date value as text: a time stamp is formatted, any other value is kept as it is */
    public static String formatDateValue(SimpleDateFormat sdf, Object value, String format) {
        if (value == null) {
            return "";
        }
        if (sdf != null && value instanceof Number) {
            return sdf.format(new Date(((Number) value).longValue()));
        }
        if (sdf != null && value instanceof Date) {
            return sdf.format((Date) value);
        }
        return value.toString();
    }

    /** points the relative image addresses of rich text values at the file service */
    public static void resolveImages(JSONObject data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!(entry.getValue() instanceof String) || !((String) entry.getValue()).contains("<img")) {
                continue;
            }
            Matcher matcher = IMG_SRC.matcher((String) entry.getValue());
            StringBuffer html = new StringBuffer();
            while (matcher.find()) {
                String src = matcher.group(2);
                String url = src.startsWith("http") || src.startsWith("data:") ? src : DesformWidgetUtil.resolveFileUrl(src);
                matcher.appendReplacement(html, Matcher.quoteReplacement(matcher.group(1) + url + matcher.group(3)));
            }
            matcher.appendTail(html);
            entry.setValue(html.toString());
        }
    }
}
