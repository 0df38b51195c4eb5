/*
 * Converts a location between export text of the form "title - address" and a stored JSON object
 * with title and address keys. Empty input gives null in both directions. Any conversion error is
 * logged and the input is returned unchanged.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 定位转换器（导入导出）
 */
@Slf4j
public class LocationConverter extends ListDictConverter {
    /**
     * The greedy first group splits at the last hyphen: "A-B - C" gives title "A-B " and address
     * "C", keeping the space before the hyphen.
     */
    static final Pattern titlePattern = Pattern.compile("^(.+)\\s*-\\s*(.+)$");

    public LocationConverter(DesformWidget widget) {
        this.model = widget.getKey();
    }

    /**
     * 文本 “标题 - 地址” 转为 存储格式
     *
     * @param txt 行记录设置的值
     * @return 存储对象
     */
    @Override
    public Object toValue(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return null;
        }

        try {
            Matcher matcher = titlePattern.matcher(txt);
            String title, address;
            if (matcher.matches()) {
                title = matcher.group(1);
                address = matcher.group(2);
            } else {
                // Text that does not match, such as text with no hyphen, becomes the whole title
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

    /**
     * 从存储格式 {@code {"title": "标题", "address": "地址"} } 转为 “标题 - 地址”
     *
     * @param val 数据库格式
     * @return 导出格式
     */
    @Override
    public Object toText(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return null;
        }
        try {
            JSONObject data = JSONObject.parseObject(val);
            String title = data.getString("title");
            String address = data.getString("address");
            // A missing key prints as "null", so {"title":"T"} exports as "T - null".
            return title + " - " + address;
        } catch (Exception e) {
            log.error("导出 定位 转换异常, {}", val);
            e.printStackTrace();
            return val;
        }
    }

}
