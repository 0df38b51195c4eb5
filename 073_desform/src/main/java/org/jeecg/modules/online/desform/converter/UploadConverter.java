/*
 * Converts upload widget values between a JSON array of file entries and a comma-separated list of
 * URLs. Import builds one entry per URL, shaped by widget type, and export reads back the url of
 * each entry.
 */
package org.jeecg.modules.online.desform.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.transfer.converter.base.ValueConverter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 上传组件取值转化器
 */
public class UploadConverter extends ValueConverter {
    private WidgetTypes widgetType;

    public UploadConverter(DesformWidget widget) {
        widgetType = widget.getType();
        // The key comes from the widget's model name, not from its key.
        this.key = widget.getModel();
    }

    /**
     * txt 转为组件url格式
     * 示例：[{url:'/xxxx/1.jpg'},{url:'/xxxx/2.jpg'}]
     *
     * @param txt txt
     * @return entries
     */
    @Override
    public Object toValueList(String txt) {
        if (StringUtils.isNotBlank(txt)) {
            String[] arr = txt.split(",");
            JSONArray entries = new JSONArray(arr.length);
            for (String url : arr) {
                JSONObject entry = new JSONObject();
                entry.put("url", url);
                String fileName = FilenameUtils.getName(url);
                // Image uploads get the file name as key plus a finished status; file uploads get
                // a timestamp uid and the name; any other type keeps only the url. Example:
                // /a/1.jpg,/b/2.png on an image widget gives entries keyed 1.jpg and 2.png.
                if (widgetType == WidgetTypes.IMGUPLOAD) {
                    entry.put("key", fileName);
                    entry.put("percent", 100);
                    entry.put("status", "success");
                } else if (widgetType == WidgetTypes.FILE_UPLOAD) {
                    entry.put("uid", System.currentTimeMillis());
                    entry.put("name", fileName);
                }
                entries.add(entry);
            }
            return entries;
        }
        return txt;
    }

    /**
     * 组件值 转为 txt
     *
     * @param value 组件值
     * @return txt
     */
    public String extractUrls(String value) {
        if (StringUtils.isNotBlank(value)) {
            // Only text containing a bracket is parsed as JSON, and each element must be an
            // object; other text is returned as is. Example: [{url:/a/1.jpg},{url:/a/2.jpg}] gives
            // /a/1.jpg,/a/2.jpg.
            if (value.contains("[")) {
                JSONArray arr = JSON.parseArray(value);
                return String.join(",", arr.stream().map(v -> (JSONObject) v)
                        .map(o -> o.getString("url")).collect(Collectors.toList()));
            }
            return value;
        }
        return value;
    }

    @Override
    public Object toText(String values) {
        return extractUrls(values);
    }
}
