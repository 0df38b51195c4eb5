/*
 * Represents one advanced-query condition, built either from a JSON object sent by the client or
 * from an explicit type, field, value and rule. Both constructors finish with handleSpecialFormat,
 * which rewrites the condition according to its type. For date and datetime it stores a format
 * string and turns a named date range into a millisecond range query. For area-linkage it turns a
 * LIKE_level_code value into a prefix match. originalJson keeps the source JSON, or one built from
 * the arguments, and getFormatStr, addFormatStr and setCustomSetTimestamp read or write keys on
 * it.
 */
package org.jeecg.modules.online.desform.vo.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;
import java.util.Date;

import org.jeecg.common.constant.enums.DateRangeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateRangeUtils;
import org.jeecg.common.util.oConvertUtils;

/**
 * 高级查询条件
 */
public class SuperQueryItem {
    private String type;
    private String field;
    /**
     * Held as a string; a list is comma-joined, and after date handling it can hold
     * "beginMillis,endMillis".
     */
    private String val;
    private LinkageVal linkageVal;
    private String beginVal;
    private String endVal;
    private QueryRuleEnum rule;
    private Boolean isSystemField;

    /**
     * Holds the very object passed to the JSON constructor, not a copy, so formatStr and timestamp
     * written later also show up in the caller's object.
     */
    private JSONObject originalJson;

    public SuperQueryItem(JSONObject item) {
        this.rule = QueryRuleEnum.getByValue(item.getString("rule"));
        this.type = item.getString("type");
        this.field = item.getString("field"); 
        
        // For a linkage rule, val is left as "" and the nested JSON object under "val" is passed
        // to LinkageVal.of together with the field name.
        if (this.rule == QueryRuleEnum.LINKAGE) {
            // 联动查询 特殊处理
            this.val = "";
            this.linkageVal = LinkageVal.of(this.field, item.getJSONObject("val"));
        }else {
            // A list is joined with commas. For example, ["a","b"] gives "a,b" and [] gives "".
            // Any other type goes through toString.
            Object val = item.get("val");
            if (val == null) {
                this.val = "";
            }else if(val instanceof List) {
                // 多选处理 注意：[] -> ""
                this.val = ((List<?>) val).stream().map(String::valueOf).collect(Collectors.joining(","));
            }else {
                this.val = val.toString();
            }
        }

        // A missing begin or end value becomes "" rather than null, and any other value is turned
        // into text, so the number 5 becomes "5".
        Object beginVal = item.get("beginVal");
        if (beginVal == null) {
            this.beginVal = "";
        }else {
            this.beginVal = beginVal.toString();
        }

        Object endVal = item.get("endVal");
        if (endVal == null) {
            this.endVal = "";
        }else {
            this.endVal = endVal.toString();
        }
        
        // Must be assigned before handleSpecialFormat runs, because addFormatStr writes into
        // originalJson and would fail on a null field.
        this.originalJson = item;
        
        //特殊格式处理
        this.handleSpecialFormat();
    }

    public SuperQueryItem(String type, String field, String val, QueryRuleEnum rule) {
        this.type = type;
        this.field = field;
        this.val = val;
        this.rule = rule;
        this.originalJson = new JSONObject();
        this.originalJson.put("type",type);
        this.originalJson.put("field",field);
        this.originalJson.put("val",val);
        // rule must not be null, because its value is read here to build the JSON.
        this.originalJson.put("rule",rule.getValue());
        // Runs after the JSON is built so that formatStr lands in it, while the JSON's val and
        // rule keep the values passed in.
        this.handleSpecialFormat();
    }

    public String getFormatStr(){
        // Returns the formatStr the JSON holds, whether set for date and datetime types, added
        // through addFormatStr, or already present in the incoming JSON; otherwise it returns
        // null.
        return this.originalJson.getString("formatStr");
    }

    /**
     * 特殊格式处理
     */
    private void handleSpecialFormat() {
        // The type is matched ignoring case, and any other type leaves the condition untouched.
        if ("date".equalsIgnoreCase(this.type)) {
            this.addFormatStr("yyyy-MM-dd");
            // 处理日期选择规则
            this.handleDateRange();
        }else if("datetime".equalsIgnoreCase(this.type)) {
            this.addFormatStr("yyyy-MM-dd HH:mm:ss");
            // 处理日期选择规则
            this.handleDateRange();
        }else if("area-linkage".equalsIgnoreCase(this.type)){
            // 处理地区规则
            this.handleAreaLinkage();
        }
    }

    /**
     * 处理日期选择规则（日期选择规则转换为范围查询）
     */
    private void handleDateRange() {
        if (oConvertUtils.isEmpty(this.val)) {
            return;
        }

        DateRangeEnum dre;
        try {
            // valueOf needs the exact name of a DateRangeEnum constant, so a plain date value
            // throws here and the condition stays as it is.
            dre = DateRangeEnum.valueOf(this.val);
        } catch (Exception ignored) {
            return;
        }

        Date[] dateRange = DateRangeUtils.getDateRangeByEnum(dre);
        // A null range from DateRangeUtils also leaves val and rule unchanged.
        if (dateRange == null) {
            return;
        }

        // EQ becomes RANGE, and every other rule becomes NOT_RANGE, so a negated condition
        // excludes the range.
        this.rule = QueryRuleEnum.EQ.equals(this.rule) ? QueryRuleEnum.RANGE : QueryRuleEnum.NOT_RANGE;
        // The new val is the two range ends in epoch milliseconds joined by a comma; this assumes
        // the range array holds at least two dates.
        this.val = dateRange[0].getTime() + "," + dateRange[1].getTime();
    }

    public void addFormatStr(String str) {
        this.originalJson.put("formatStr",str);
    }

    /**
     * 处理地区规则（LIKE_级别_编码 转换为右模糊查询）
     */
    private void handleAreaLinkage() {
        if (oConvertUtils.isEmpty(this.val)) {
            return;
        }
        // 级别 1、2 分别对应截取编码前 2 位、4 位
        String rule = "LIKE";
        if(this.val.startsWith(rule +"_")){
            String[] arr = this.val.split("_");
            // A value with more or fewer than three parts, such as a code that itself contains
            // "_", is left unchanged.
            if(arr.length==3){
                try {
                    int length = Integer.parseInt(arr[1]);
                    if(length==1){
                        length = 2;
                    }else if(length == 2){
                        length = 4;
                    }else{
                        // Any level other than 1 or 2 maps to -1, which leaves val and rule
                        // unchanged.
                        length = -1;
                    }
                    if(length!=-1){
                        // A code shorter than the prefix length makes substring throw, and a
                        // non-numeric level makes parseInt throw; both are caught, so val and rule
                        // stay as they were.
                        this.val = arr[2].substring(0,length);
                        // Only EQ becomes RIGHT_LIKE, and any other rule becomes NOT_RIGHT_LIKE.
                        this.rule = QueryRuleEnum.EQ.equals(this.rule)? QueryRuleEnum.RIGHT_LIKE : QueryRuleEnum.NOT_RIGHT_LIKE;
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 自定义添加一个timestamp=true的标记
     */
    public void setCustomSetTimestamp() {
        // Creates a JSON object if there is none, for example after setOriginalJson(null), so the
        // flag can always be stored.
        if (this.originalJson == null) {
            this.originalJson = new JSONObject();
        }

        this.originalJson.put("timestamp",true);
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getVal() {
        return val;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public QueryRuleEnum getRule() {
        return rule;
    }

    public void setRule(QueryRuleEnum rule) {
        this.rule = rule;
    }

    public LinkageVal getLinkageVal() {
        return linkageVal;
    }

    public void setLinkageVal(LinkageVal linkageVal) {
        this.linkageVal = linkageVal;
    }

    public Boolean getIsSystemField() {
        return isSystemField;
    }

    public void setIsSystemField(Boolean isSystemField) {
        this.isSystemField = isSystemField;
    }

    // getter and setter for beginVal and endVal
    public String getBeginVal() {
        return beginVal;
    }

    public void setBeginVal(String beginVal) {
        this.beginVal = beginVal;
    }

    public String getEndVal() {
        return endVal;
    }

    public void setEndVal(String endVal) {
        this.endVal = endVal;
    }

    public JSONObject getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(JSONObject originalJson) {
        this.originalJson = originalJson;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SuperQueryItem)) return false;
        final SuperQueryItem other = (SuperQueryItem) o;
        // Compares all nine fields, including the whole originalJson, so two items with equal
        // rewritten values but different source JSON are not equal.
        if (!other.canEqual((Object) this)) return false;
        final Object this$isSystemField = this.getIsSystemField();
        final Object other$isSystemField = other.getIsSystemField();
        if (this$isSystemField == null ? other$isSystemField != null : !this$isSystemField.equals(other$isSystemField))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$field = this.getField();
        final Object other$field = other.getField();
        if (this$field == null ? other$field != null : !this$field.equals(other$field)) return false;
        final Object this$val = this.getVal();
        final Object other$val = other.getVal();
        if (this$val == null ? other$val != null : !this$val.equals(other$val)) return false;
        final Object this$linkageVal = this.getLinkageVal();
        final Object other$linkageVal = other.getLinkageVal();
        if (this$linkageVal == null ? other$linkageVal != null : !this$linkageVal.equals(other$linkageVal))
            return false;
        final Object this$beginVal = this.getBeginVal();
        final Object other$beginVal = other.getBeginVal();
        if (this$beginVal == null ? other$beginVal != null : !this$beginVal.equals(other$beginVal)) return false;
        final Object this$endVal = this.getEndVal();
        final Object other$endVal = other.getEndVal();
        if (this$endVal == null ? other$endVal != null : !this$endVal.equals(other$endVal)) return false;
        final Object this$rule = this.getRule();
        final Object other$rule = other.getRule();
        if (this$rule == null ? other$rule != null : !this$rule.equals(other$rule)) return false;
        final Object this$originalJson = this.getOriginalJson();
        final Object other$originalJson = other.getOriginalJson();
        if (this$originalJson == null ? other$originalJson != null : !this$originalJson.equals(other$originalJson))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SuperQueryItem;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Folds in the same nine fields in the same order as equals, each with a multiplier of 59
        // and 43 for null.
        int result = 1;
        final Object $isSystemField = this.getIsSystemField();
        result = result * PRIME + ($isSystemField == null ? 43 : $isSystemField.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $field = this.getField();
        result = result * PRIME + ($field == null ? 43 : $field.hashCode());
        final Object $val = this.getVal();
        result = result * PRIME + ($val == null ? 43 : $val.hashCode());
        final Object $linkageVal = this.getLinkageVal();
        result = result * PRIME + ($linkageVal == null ? 43 : $linkageVal.hashCode());
        final Object $beginVal = this.getBeginVal();
        result = result * PRIME + ($beginVal == null ? 43 : $beginVal.hashCode());
        final Object $endVal = this.getEndVal();
        result = result * PRIME + ($endVal == null ? 43 : $endVal.hashCode());
        final Object $rule = this.getRule();
        result = result * PRIME + ($rule == null ? 43 : $rule.hashCode());
        final Object $originalJson = this.getOriginalJson();
        result = result * PRIME + ($originalJson == null ? 43 : $originalJson.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SuperQueryItem(type=" + this.getType() + ", field=" + this.getField() + ", val=" + this.getVal() + ", linkageVal=" + this.getLinkageVal() + ", beginVal=" + this.getBeginVal() + ", endVal=" + this.getEndVal() + ", rule=" + this.getRule() + ", isSystemField=" + this.getIsSystemField() + ", originalJson=" + this.getOriginalJson() + ")";
    }
}
