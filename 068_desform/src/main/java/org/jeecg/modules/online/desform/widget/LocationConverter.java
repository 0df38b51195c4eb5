/*
 * Converts between a stored JSON location {title, address} and the text "title - address" used for
 * import and export. Import splits the text with a regular expression and export joins the two
 * fields. Any exception is logged and the input is returned unchanged.
 */
package org.jeecg.modules.online.desform.widget;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 定位控件：JSON {title, address} 与 "title - address" 文本互转
 * </P>
 */
public class LocationConverter extends ListDictConverter {
    private static final Logger logger = LoggerFactory.getLogger(LocationConverter.class);
    /**
     * The first group is greedy, so the split happens at the last hyphen: "Home - Street 1" gives
     * title "Home " with its trailing space kept and address "Street 1".
     */
    static final Pattern addressPattern = Pattern.compile("^(.+)\\s*-\\s*(.+)$");

    public LocationConverter(DesformWidget widget) {
        model = widget.getKey();
    }

    @Override
    public Object getValue2(String unresolvedVal) {
        if (oConvertUtils.isEmpty(unresolvedVal)) return null;
        try {
            Matcher matcher = addressPattern.matcher(unresolvedVal);
            String title = "", address = "";
            // Text with no hyphen becomes the whole title with an empty address.
            if (matcher.matches()) {
                title = matcher.group(1);
                address = matcher.group(2);
            } else {
                title = unresolvedVal;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("address", address);
            return jsonObject;
        } catch (Exception e) {
            logger.error("导入 定位 转换异常, {}", unresolvedVal);
            e.printStackTrace();
        }
        return unresolvedVal;
    }

    @Override
    public Object getDisplayText(String val2) {
        if (oConvertUtils.isEmpty(val2)) return null;
        try {
            JSONObject jsonObject = JSONObject.parseObject(val2);
            String title = jsonObject.getString("title");
            String address = jsonObject.getString("address");
            // A missing key yields null from getString, which string concatenation prints as
            // "null".
            return title + " - " + address;
        } catch (Exception e) {
            logger.error("导出 定位 转换异常, {}", val2);
            e.printStackTrace();
        }
        return val2;
    }

}
