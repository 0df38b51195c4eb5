package org.jeecg.modules.online.desform.dateformat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;

/**
 * The translation helpers of the form data that TranslateUtils does not hold: a linkage's labels are
 * written beside its field as {@code <model>_dictText}, dates and file lists are formatted, and rich
 * text images are pointed at the file service.
 */
public class ImageDataHelper {

    private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*?src=\")([^\"]+)(\")");

    private ImageDataHelper() {
    }

    /**
     * writes the labels of each item's dictionary (kept under the item's key) beside its field in every
     * record, a linkage's levels joined by "/" (the other dictionaries go through TranslateUtils.fillDictsForWidgets)
     */
    public static void applyLinkageTranslatedValues(List<TranslateItem> items, JSONObject storage, List<DesignFormData> records) {
        for (TranslateItem item : items) {
            JSONArray dict = storage.getJSONArray(item.getKey());
            for (int i = 0; i < records.size(); i++) {
                TranslateUtils.fillDictFields(records.get(i).getDesformData(), i, item.getModel(),
                        value -> DesformWidgetUtil.getDictTextWithSeparator(dict, value, "/"));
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
