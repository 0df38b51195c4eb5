/*
 * Converts a location field between sheet text shaped "title - address" and the JSON object with
 * title and address keys that the form stores. In either direction, a conversion that fails is
 * logged and the input is returned unchanged rather than raising an error.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定位控件
 *
 */
public class LocationConverter extends ForeseeConvert {

    private static final Logger log = LoggerFactory.getLogger(LocationConverter.class);

    /*
     * 导入文本到 value 的正则
     */
    static final Pattern IMPORT_PATTERN = Pattern.compile("^(.+)\\s*-\\s*(.+)$");

    public LocationConverter(DesformWidget widget) {
        this.model = widget.getKey();
    }

    @Override
    public Object converterToVal(String txt) {
        if (oConvertUtils.isEmpty(txt)) return null;
        try {
            // 预期格式：title-address
            Matcher matcher = IMPORT_PATTERN.matcher(txt);
            String title, address;

            if (matcher.matches()) {
                title = matcher.group(1);
                address = matcher.group(2);
            } else {
                // Text with no hyphen, or with nothing on one side of it, becomes the whole title
                // with an empty address.
                title = txt;
                address = "";
            }

            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("address", address);
            return data;
        } catch (Exception e) {
            log.error("导入 定位 转换异常, {}", txt);
            e.printStackTrace();
            return txt;
        }
    }

    @Override
    public Object converterToTxt(String val) {
        if (
            oConvertUtils.isEmpty(val)
        ) return null;
        try {
            // 输出格式：${title} - ${address}
            JSONObject data = JSONObject.parseObject(val);
            String title = data.getString("title");
            String address = data.getString("address");

            // A missing key prints as null, so {"title":"Home"} exports as "Home - null". Text
            // that is not a JSON object throws in parseObject and is returned as it is.
            return title + " - " + address;
        } catch (Exception e) {
            log.error("导出 定位 转换异常, {}", val);
            e.printStackTrace();
            return val;
        }
    }

}
