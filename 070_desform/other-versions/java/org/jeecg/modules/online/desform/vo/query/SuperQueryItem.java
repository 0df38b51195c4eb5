/*
 * Turns one advanced-query condition into a typed field, value and rule, built either from a JSON
 * object or from four explicit values, and keeps a JSON form of it. Both constructors end with
 * handleDateFormat, so date and datetime items get a formatStr in that JSON. getFormatStr reads
 * that formatStr back.
 */
package org.jeecg.modules.online.desform.vo.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.jeecg.common.system.query.QueryRuleEnum;

/**
 * 高级查询对象
 */
@Data
public class SuperQueryItem {

    private String type;    // 字段类型
    private String field;   // 字段名称
    private String val;    // 查询值
    private QueryRuleEnum rule; // 查询规则枚举
    // 原始查询json，日期类型时附带 formatStr
    private JSONObject originalJson;

    public SuperQueryItem(JSONObject jsonObject) {
        this.type = jsonObject.getString("type");
        this.field = jsonObject.getString("field");
        Object objVal = jsonObject.get("val");
        // A missing val becomes the empty string. A list is joined with commas, e.g. [1, 2, 3]
        // becomes "1,2,3". Any other value is stored through toString.
        if(objVal == null){
            this.val = "";
        }else if (objVal instanceof List) {
            List<?> list = (List<?>)objVal;
            this.val = list.stream().map(String::valueOf).collect(Collectors.joining(","));
        } else {
            this.val = objVal.toString();
        }
        this.rule = QueryRuleEnum.getByValue(jsonObject.getString("rule"));
        // The caller's object is stored itself, not a copy, so the formatStr added next is written
        // into that same object.
        this.originalJson = jsonObject;
        handleDateFormat();
    }

    public SuperQueryItem(String type, String field, String val, QueryRuleEnum rule) {
        this.type = type;
        this.field = field;
        this.val = val;
        this.rule = rule;
        this.originalJson = new JSONObject();
        originalJson.put("type", type);
        originalJson.put("field", field);
        originalJson.put("val", val);
        // rule must not be null here, because its value is read to fill the JSON.
        originalJson.put("rule", rule.getValue());
        handleDateFormat();
    }

    public String getFormatStr(){
        return originalJson.getString("formatStr");
    }

    /**
     * The type check ignores case, so DATE and Date also get yyyy-MM-dd. Any other type leaves
     * formatStr unset.
     */
    private void handleDateFormat(){
        if("date".equalsIgnoreCase(this.type)) {
            this.addFormatStr("yyyy-MM-dd");
        }else if("datetime".equalsIgnoreCase(this.type)){
            this.addFormatStr("yyyy-MM-dd HH:mm:ss");
        }
    }

    public void addFormatStr(String format){
        this.originalJson.put("formatStr", format);
    }
}
