/*
 * Turns one advanced-query condition, given either as JSON or as separate type, field, value and
 * rule, into a normalised item. Both constructors fill the fields and then call
 * handleSpecialFormat. For date and datetime types it stores a default formatStr in originalJson
 * and turns a named date range into an epoch-millisecond interval. For area-linkage types it turns
 * a LIKE_level_code value into a prefix match. originalJson keeps the source condition plus extra
 * flags such as formatStr and timestamp.
 */
package org.jeecg.modules.online.desform.vo.query;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.jeecg.common.constant.enums.DateRangeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateRangeUtils;
import org.jeecg.common.util.oConvertUtils;

/**
 * 高级查询项
 */
@Data
public class SuperQueryItem {
    /**
     * 字段类型
     */
    private String type;
    /**
     * 字段
     */
    private String field;
    /**
     * 值-单值时用
     */
    private String val;
    /**
     * 联动值
     */
    private LinkageVal linkageVal;

    /**
     * 区间开始值
     */
    private String beginVal;
    /**
     * 区间结束值
     */
    private String endVal;
    /**
     * 匹配规则
     */
    private QueryRuleEnum rule;

    /**
     * 是否是系统字段
     */
    private Boolean isSystemField;

    /**
     * 原始json
     */
    private JSONObject originalJson;

    public SuperQueryItem(JSONObject condition) {
        // The rule is parsed first because the LINKAGE check below decides whether val is read as
        // a plain value or as a linkage object.
        this.rule = QueryRuleEnum.getByValue(condition.getString("rule"));
        this.type = condition.getString("type");
        this.field = condition.getString("field");
        if (this.rule == QueryRuleEnum.LINKAGE) {
            this.val = "";
            this.linkageVal = LinkageVal.of(this.field, condition.getJSONObject("val"));
        } else {
            Object temp = condition.get("val");
            if (temp == null) {
                this.val = "";
            } else if (temp instanceof List<?> l) {
                this.val = l.stream().map(String::valueOf).collect(Collectors.joining(","));
            } else {
                this.val = temp.toString();
            }
        }
        Object begin = condition.get("beginVal");
        if (begin == null) {
            this.beginVal = "";
        } else {
            this.beginVal = begin.toString();
        }
        Object end = condition.get("endVal");
        if (end == null) {
            this.endVal = "";
        } else {
            this.endVal = end.toString();
        }
        // The caller's JSON object is kept by reference, so the formatStr that handleSpecialFormat
        // adds next is written into that same object.
        this.originalJson = condition;

        // Must run after originalJson is set, because addFormatStr writes into it.
        handleSpecialFormat();
    }

    public SuperQueryItem(String type, String field, String val, QueryRuleEnum rule) {
        this.type = type;
        this.field = field;
        this.val = val;
        this.rule = rule;

        // rule must be non-null here, because its value is read into the JSON.
        this.originalJson = new JSONObject();
        this.originalJson.put("type", type);
        this.originalJson.put("field", field);
        this.originalJson.put("val", val);
        this.originalJson.put("rule", rule.getValue());

        handleSpecialFormat();
    }

    /**
     * Returns null unless the type was date or datetime, or the source JSON already carried a
     * formatStr.
     */
    public String getFormatStr() {
        return this.originalJson.getString("formatStr");
    }

    private void handleSpecialFormat() {
        if ("date".equalsIgnoreCase(this.type)) {
            // 日期默认加上格式化
            addFormatStr("yyyy-MM-dd");
            handleDateRange();
        } else if ("datetime".equalsIgnoreCase(this.type)) {
            // 日期默认加上格式化
            addFormatStr("yyyy-MM-dd HH:mm:ss");
            handleDateRange();
        } else if ("area-linkage".equalsIgnoreCase(type)) {
            // 地址联动
            handleAreaLinkage();
        }
    }

    private void handleDateRange() {
        if (oConvertUtils.isEmpty(this.val)) {
            return;
        }
        DateRangeEnum rangeEnum = null;
        try {
            // val must be the exact name of a DateRangeEnum constant; any other text leaves val
            // and rule untouched.
            rangeEnum = DateRangeEnum.valueOf(this.val);
        } catch (Exception e) {
            return;
        }
        Date[] ranges = DateRangeUtils.getDateRangeByEnum(rangeEnum);
        if (ranges == null) {
            return;
        }
        // EQ becomes RANGE; every other rule, null included, becomes NOT_RANGE. val then holds
        // "startMillis,endMillis".
        this.rule = QueryRuleEnum.EQ.equals(this.rule) ? QueryRuleEnum.RANGE : QueryRuleEnum.NOT_RANGE;
        this.val = ranges[0].getTime() + "," + ranges[1].getTime();
    }

    public void addFormatStr(String format) {
        this.originalJson.put("formatStr", format);
    }

    /**
     * 地址联动的情况，前端会传 LIKE_1_340000 或者 LIKE_2_340300 这类的值
     *
     * 如果是1，截取前2位；如果是2，截取前4位，
     * 然后改为右模糊查询。
     */
    private void handleAreaLinkage() {
        if (oConvertUtils.isEmpty(this.val)) {
            return;
        }
        if (this.val.startsWith("LIKE_")) {
            String[] vals = val.split("_");
            // Only the three-part form is handled. A level other than 1 or 2 gives -1 and leaves
            // the item unchanged, and so does a non-numeric level or a code shorter than the cut,
            // because that exception is swallowed.
            if (vals.length == 3) {
                try {
                    int level = Integer.parseInt(vals[1]);
                    int endIndex = level == 1 ? 2 : level == 2 ? 4 : -1;
                    if (endIndex != -1) {
                        this.val = vals[2].substring(0, endIndex);
                        // EQ becomes RIGHT_LIKE and any other rule becomes NOT_RIGHT_LIKE, so
                        // "LIKE_1_340000" under EQ ends as a RIGHT_LIKE on "34".
                        this.rule = QueryRuleEnum.EQ.equals(this.rule) ? QueryRuleEnum.RIGHT_LIKE : QueryRuleEnum.NOT_RIGHT_LIKE;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Marks the item with timestamp=true in originalJson, creating the object first if it is
     * absent.
     */
    public void setCustomSetTimestamp() {
        if (this.originalJson == null) {
            this.originalJson = new JSONObject();
        }
        this.originalJson.put("timestamp", true);
    }

}
