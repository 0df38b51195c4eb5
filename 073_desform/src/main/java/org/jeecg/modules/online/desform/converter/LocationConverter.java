/*
 * Converts a location widget value, a JSON object with title and address, to the text title -
 * address on export, and parses such text back into a JSON object on import.
 */
package org.jeecg.modules.online.desform.converter;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.transfer.converter.base.ValueConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定位组件取值转化器
 */
public class LocationConverter extends ValueConverter {
    private static final Logger log = LoggerFactory.getLogger(LocationConverter.class);
    /**
     * Both groups are greedy, so the text splits at the last hyphen that has a character after it;
     * text with no hyphen does not match.
     */
    static final Pattern locationPattern = Pattern.compile("^(.+)\\s*-\\s*(.+)$");

    public LocationConverter(DesformWidget widget) {
        this.key = widget.getKey();
    }

    @Override
    public Object toText(String locationObj) {
        // Empty input yields null here and in toValueList.
        if (oConvertUtils.isEmpty(locationObj)) {
            return null;
        }
        try {
            // A value that is not valid JSON is logged and returned unchanged.
            JSONObject obj = JSONObject.parseObject(locationObj);
            String address = obj.getString("address");
            String title = obj.getString("title");
            return title + " - " + address;
        } catch (Exception e) {
            log.error("导出 定位 转换异常, {}", locationObj);
            e.printStackTrace();
        }
        return locationObj;
    }

    @Override
    public Object toValueList(String text) {
        if (oConvertUtils.isEmpty(text)) {
            return null;
        }
        try {
            String address, title;
            Matcher matcher = locationPattern.matcher(text);
            if (matcher.matches()) {
                title = matcher.group(1);
                address = matcher.group(2);
            } else {
                title = text;
                address = "";
            }
            JSONObject obj = new JSONObject();
            obj.put("title", title);
            obj.put("address", address);
            return obj;
        } catch (Exception e) {
            log.error("导入 定位 转换异常, {}", text);
            e.printStackTrace();
        }
        return text;
    }
}
