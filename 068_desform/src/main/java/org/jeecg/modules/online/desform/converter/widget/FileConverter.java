/*
 * Turns comma-separated file URLs into the JSON file list an upload widget stores, and turns such
 * a list back into comma-separated URLs. The widget type captured at construction decides which
 * extra fields each file entry gets. ImageConverter reuses this logic unchanged.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 附件、图片
 */
public class FileConverter extends ListDictConverter {

    private WidgetTypes widgetType;

    public FileConverter(DesformWidget widget) {
        this.widgetType = widget.getType();
        this.model = widget.getModel();
    }

    /**
     * 单图 a 转文件列表 [{"key":"a","url":"a","percent":100,"status":"success"}]
     */
    @Override
    public Object toValue(String text) {
        if (StringUtils.isNotBlank(text)) {
            // Each piece becomes one entry; "x/a.png" gives url "x/a.png" and file name "a.png"
            // via FilenameUtils.getName.
            String[] urls = text.split(",");
            JSONArray files = new JSONArray(urls.length);
            for (String url : urls) {
                JSONObject file = new JSONObject();
                file.put("url", url);
                String fileName = FilenameUtils.getName(url);
                // Image entries get key, percent 100 and status success; file entries get a
                // millisecond uid and a name; any other type keeps only url.
                if (widgetType == WidgetTypes.IMGUPLOAD) {
                    file.put("key", fileName);
                    file.put("percent", 100);
                    file.put("status", "success");
                } else if (widgetType == WidgetTypes.FILE_UPLOAD) {
                    file.put("uid", System.currentTimeMillis());
                    file.put("name", fileName);
                }
                files.add(file);
            }
            return files;
        }
        return text;
    }

    /**
     * 文件数组转 逗号分割的 url 字符串
     * a,b,c
     */
    public String toUrlString(String value) {
        if (StringUtils.isNotBlank(value)) {
            String returnStr = "";
            // Any value containing "[" is parsed as an array of objects with a url field, so
            // '[{"url":"a"},{"url":"b"}]' gives "a,b", while text without "[" is returned as is.
            // There is no catch here, so a parse failure reaches the caller.
            if (value.contains("[")) {
                JSONArray files = JSON.parseArray(value);
                List<String> urls = files.stream()
                        .map(obj -> (JSONObject) obj)
                        .map(file -> file.getString("url"))
                        .collect(Collectors.toList());
                returnStr = String.join(",", urls);
            } else {
                returnStr = value;
            }
            return returnStr;
        }
        return value;
    }

    @Override
    public Object toText(String value) {
        return toUrlString(value);
    }

}
