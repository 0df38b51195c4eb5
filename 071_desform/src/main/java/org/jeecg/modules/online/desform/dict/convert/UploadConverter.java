/*
 * Converts between the comma-separated URL string stored in form data and the JSON file list that
 * upload widgets use. format builds one JSONObject per URL, and the fields it adds depend on the
 * widget type captured at construction. parse extracts the url fields back into a comma-separated
 * string.
 */
package org.jeecg.modules.online.desform.dict.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.base.ListDictProvider;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 字段合并渲染的 上传组件 数据转换类
 */
public class UploadConverter extends ListDictProvider {
    /**
     * Captured from the widget so that format can choose the entry shape.
     */
    private WidgetTypes type;

    public UploadConverter(DesformWidget model){
        this.type = model.getType();
        this.model = model.getModel();
    }

    @Override
    public Object format(String text) {
        if(StringUtils.isNotBlank(text)){
            String[] files = text.split(",");
            JSONArray fileList = new JSONArray(files.length);

            for (String file : files) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", file);
                // The last path segment becomes the name: "upload/a/b.png" gives "b.png".
                String fileName = FilenameUtils.getName(file);
                // IMGUPLOAD entries get key, percent and status. FILE_UPLOAD entries get uid and
                // name. Any other type keeps only url.
                if(type == WidgetTypes.IMGUPLOAD){
                    jsonObject.put("key",fileName);
                    jsonObject.put("percent",100);
                    jsonObject.put("status","success");
                }else if(type == WidgetTypes.FILE_UPLOAD){
                    // The uid is the current time in milliseconds, so entries built within the
                    // same millisecond share a uid.
                    jsonObject.put("uid",System.currentTimeMillis());
                    jsonObject.put("name", fileName);
                }
                fileList.add(jsonObject);
            }
            return fileList;
        }
        return text;
    }

    public String extractUrls(String code){
        if(StringUtils.isNotBlank(code)){
            String result = "";
            // Any "[" in the input selects JSON parsing. Each item is read as a JSONObject and its
            // url is taken, so '[{"url":"a.png"},{"url":"b.pdf"}]' becomes "a.png,b.pdf".
            if(code.contains("[")){
                List<String> urls = JSON.parseArray(code).stream()
                        .map(item -> (JSONObject) item)
                        .map(obj -> obj.getString("url"))
                        .collect(Collectors.toList());
                result = String.join(",", urls);
            }else{
                // Input without "[" is treated as an already stored comma-separated string.
                result = code;
            }
            return result;
        }
        return code;
    }

    @Override
    public Object parse(String code) {
        return extractUrls(code);
    }
}
