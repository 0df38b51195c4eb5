/*
 * Models one superquery condition, built either from a JSON object or from a type, field, value
 * and rule. The JSON constructor turns values into strings: null becomes empty and a list is
 * joined with commas. Each item keeps a JSON object, and later options such as a date format or
 * the timestamp flag are written into it. Both constructors set a default date format for date and
 * datetime types.
 */
package org.jeecg.modules.online.desform.vo.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.jeecg.common.system.query.QueryRuleEnum;

@Data
public class SuperQueryItem {

    private String type;

    private String field;

    private String val;

    /** A linkage rule's details (the rule LINKAGE leaves val empty). */
    private LinkageVal linkageVal;

    private String beginVal;

    private String endVal;

    private QueryRuleEnum rule;

    private Boolean isSystemField;

    private JSONObject originalJson;

    public SuperQueryItem(JSONObject originalJson) {
        this.type = originalJson.getString("type");
        this.field = originalJson.getString("field");
        Object rawVal = originalJson.get("val");
        // A linkage rule reads val as a JSON object and leaves the string value empty.
        if (QueryRuleEnum.LINKAGE == QueryRuleEnum.getByValue(originalJson.getString("rule"))) {
            this.val = "";
            this.linkageVal = LinkageVal.of(this.field, originalJson.getJSONObject("val"));
        } else if (rawVal == null) {
            this.val = "";
        } else if (rawVal instanceof List) {
            List<?> list = (List<?>) rawVal;
            // Example: [1, "a"] becomes "1,a".
            this.val = list.stream().map(String::valueOf).collect(Collectors.joining(","));
        } else {
            this.val = rawVal.toString();
        }

        Object begin = originalJson.get("beginVal");
        if (begin == null) {
            this.beginVal = "";
        } else {
            this.beginVal = begin.toString();
        }

        Object end = originalJson.get("endVal");
        if (end == null) {
            this.endVal = "";
        } else {
            this.endVal = end.toString();
        }

        this.rule = QueryRuleEnum.getByValue(originalJson.getString("rule"));
        this.originalJson = originalJson;

        handleDateFormat();
    }

    public SuperQueryItem(String type, String field, String val,  QueryRuleEnum rule) {
        this.type = type;
        this.field = field;
        this.val = val;
        this.rule = rule;

        // Builds the JSON from the arguments so that getFormatStr and addFormatStr also work here;
        // rule must be non-null for getValue.
        originalJson = new JSONObject();
        originalJson.put("type", type);
        originalJson.put("field", field);
        originalJson.put("val", val);
        originalJson.put("rule", rule.getValue());

        handleDateFormat();
    }

    public String getFormatStr() {
        // Null unless a date type or addFormatStr has set a format.
        return originalJson.getString("formatStr");
    }

    /**
     * 处理时间格式
     */
    private void handleDateFormat() {
        // The type check ignores case, so "DATE" also gets yyyy-MM-dd.
        if ("date".equalsIgnoreCase(type)) {
            addFormatStr("yyyy-MM-dd");
        } else if ("datetime".equalsIgnoreCase(type)) {
            addFormatStr("yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * 手动添加时间格式
     */
    public void addFormatStr(String format) {
        // Replaces any format set earlier, including the default from handleDateFormat.
        this.originalJson.put("formatStr", format);
    }

    /**
     * 设置时间比较时将时间类型转为时间戳
     */
    public void setCustomSetTimestamp() {
        if (originalJson == null) {
            originalJson = new JSONObject();
        }
        originalJson.put("timestamp", true);
    }

}
