/*
 * Turns one advanced-query condition, given as JSON or as separate values, into a uniform type,
 * field, val and rule. Both constructors fill the fields, keep a JSON copy in originalJson, and
 * then call handleSpecialFormat. For date-like types, that call stores a date pattern and turns a
 * named date range into a pair of epoch-millisecond bounds. For area-linkage, it turns area codes
 * into prefix matches. originalJson also carries backend-only extras, such as formatStr and the
 * timestamp flag.
 */
package org.jeecg.modules.online.desform.vo.query;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

import org.jeecg.common.constant.enums.DateRangeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateRangeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.util.FormCodePrefixUtil;

/**
 * 高级查询 item
 */
@Data
public class SuperQueryItem {
    /**
     * 字段类型
     */
    private String type;
    /**
     * 字段名
     */
    private String field;
    /**
     * 字段值
     */
    private String val;
    
    /**
     * 字段值(仅联动查询用到)
     */
    private LinkageVal linkageVal;
    /**
     * 时间组件区间开始值(仅组件type为时间的组件用到)
     */
    private String beginVal;
    /**
     * 时间组件区间结束值(仅组件type为时间的组件用到)
     */
    private String endVal;
    /**
     * 查询规则
     */
    private QueryRuleEnum rule;


    private Boolean isSystemField;

    /**
     * 输入的原始 json
     */
    private JSONObject originalJson;


    /**
     * 特殊情况 比如 日期时间范围
     * 转换成统一后结构
     *
     * @param json 输入 json
     */
    public SuperQueryItem(JSONObject json) {
        // 从json中解析获取 rule、field 等基础字段
        this.rule = QueryRuleEnum.getByValue(json.getString("rule"));
        this.type = json.getString("type");
        this.field = json.getString("field");

        // For linkage, val is set to empty and the nested "val" object is parsed into linkageVal
        // together with the field name.
        if (this.rule == QueryRuleEnum.LINKAGE) {
            // 联动查询 实体模型解析
            this.val = "";
            this.linkageVal = LinkageVal.of(this.field, json.getJSONObject("val"));
        } else {
            Object temp = json.get("val");
            if (temp == null) {
                this.val = "";
            } else if (temp instanceof Collection) {
                // 集合转成 1,2,3 这种逗号分隔字符串
                Collection<?> list = (Collection<?>) temp;
                // A JSON array such as ["1","2",3] becomes the string "1,2,3".
                this.val = String.join(",", list.stream().map(Object::toString).toArray(CharSequence[]::new));
            } else {
                this.val = temp.toString();
            }
        }
        // A missing beginVal or endVal becomes an empty string, not null.
        Object begin = json.get("beginVal");
        if (begin == null) {
            this.beginVal = "";
        } else {
            this.beginVal = begin.toString();
        }

        Object end = json.get("endVal");
        if (end == null) {
            this.endVal = "";
        } else {
            this.endVal = end.toString();
        }


        // The caller's JSON object is stored itself, so later addFormatStr or
        // setCustomSetTimestamp calls write into that same object.
        this.originalJson = json;

        // 处理特殊格式
        this.handleSpecialFormat();
    }

    public SuperQueryItem(String type, String field, String val, QueryRuleEnum rule) {
        this.type = type;
        this.field = field;
        this.val = val;
        this.rule = rule;

        this.originalJson = new JSONObject();
        this.originalJson.put("type", type);
        this.originalJson.put("field", field);
        this.originalJson.put("val", val);
        // rule must not be null here, because getValue is called on it.
        this.originalJson.put("rule", rule.getValue());

        this.handleSpecialFormat();
    }

    /**
     * 获取格式化字符串 外部用
     */
    public String getFormatStr() {
        return this.originalJson.getString("formatStr");
    }

    private void handleSpecialFormat() {
        // The type is matched ignoring case. Month and year only get range handling, with no
        // format string.
        if ("date".equalsIgnoreCase(this.type)) {
            this.addFormatStr("yyyy-MM-dd");
            handleDateRange();
        } else if ("datetime".equalsIgnoreCase(this.type)) {
            this.addFormatStr("yyyy-MM-dd HH:mm:ss");
            handleDateRange();
        } else if ("datetime_s".equalsIgnoreCase(this.type) ||
                "datetime_sf".equalsIgnoreCase(this.type)) {
            // datetime_s stores an hour-precision pattern, and datetime_sf a minute-precision one.
            this.addFormatStr(this.type.equals("datetime_s") ? "yyyy-MM-dd HH" : "yyyy-MM-dd HH:mm");
            handleDateRange();
        } else if ("month".equalsIgnoreCase(this.type) || "year".equalsIgnoreCase(this.type)) {
            handleDateRange();
        } else if ("area-linkage".equalsIgnoreCase(this.type)) {
            handleAreaLinkage();
        }
    }

    /**
     * 处理时间范围
     */
    private void handleDateRange() {
        if (oConvertUtils.isEmpty(this.val)) {
            return;
        }
        // 如果是日期范围 转时间戳
        DateRangeEnum rangeEnum;
        try {
            // A val that is not a DateRangeEnum constant name is left as it is and treated as a
            // literal value.
            rangeEnum = DateRangeEnum.valueOf(this.val);
        } catch (Exception e) {
            return;
        }

        Date[] ranges = DateRangeUtils.getDateRangeByEnum(rangeEnum);
        if (ranges == null) {
            return;
        }

        // EQ becomes RANGE, and every other rule becomes NOT_RANGE.
        this.rule = QueryRuleEnum.EQ.equals(this.rule) ?
                QueryRuleEnum.RANGE : QueryRuleEnum.NOT_RANGE;

        // val becomes "start,end" in milliseconds since the epoch, taken from the two dates of the
        // range.
        this.val = ranges[0].getTime() + "," + ranges[1].getTime();
    }

    /**
     * 添加附加值(后端额外属性放到字段)
     */
    public void addFormatStr(String format) {
        this.originalJson.put("formatStr", format);
    }

    /**
     * 处理地区联动
     */
    private void handleAreaLinkage() {
        if (oConvertUtils.isEmpty(this.val)) {
            return;
        }

        // 获取编码前缀长度
        int prefixLength = FormCodePrefixUtil.detectPrefixLength(this.val);
        boolean inRule = QueryRuleEnum.IN.equals(this.rule);
        boolean notInRule = QueryRuleEnum.NOT_IN.equals(this.rule);
        // If a code prefix is found under IN or NOT_IN, only the prefix is kept and matched by
        // right-hand LIKE. The LIKE_ form below is then not checked.
        if (prefixLength > 0 && (inRule || notInRule)) {
            // 有前缀时 截取前缀 替换高级查询规则为右模糊
            this.val = this.val.substring(0, prefixLength);
            this.rule = inRule ? QueryRuleEnum.RIGHT_LIKE : QueryRuleEnum.NOT_RIGHT_LIKE;
            return;
        }

        if (this.val.startsWith("LIKE_")) {
            // 格式: LIKE_层级_编码
            String[] vals = this.val.split("_");
            if (vals.length != 3) {
                return;
            }
            int level;
            try {
                level = Integer.parseInt(vals[1]);
            } catch (Exception e) {
                return;
            }
            // Only levels 1 and 2 are handled, keeping the first 2 or 4 characters of the code.
            // Any other level leaves val unchanged.
            int endIndex = level == 1 ?
                    2 : level == 2 ? 4 : -1;
            if (endIndex == -1) {
                return;
            }
            // 变成单纯的编码
            try {
                // If the code is shorter than endIndex, substring throws and val keeps the full
                // LIKE_ string with its rule unchanged.
                this.val = vals[2].substring(0, endIndex);
            } catch (Exception e) {
                return;
            }
            // EQ or IN becomes RIGHT_LIKE, and any other rule becomes NOT_RIGHT_LIKE.
            boolean positiveRule = QueryRuleEnum.EQ.equals(this.rule) ||
                    QueryRuleEnum.IN.equals(this.rule);
            this.rule = positiveRule ?
                    QueryRuleEnum.RIGHT_LIKE : QueryRuleEnum.NOT_RIGHT_LIKE;
        }

    }

    /**
     * 标记 自定义设置的时间戳类型数据
     */
    public void setCustomSetTimestamp() {
        // Creates the map if it is absent, so the flag can always be stored.
        if (this.originalJson == null) {
            this.originalJson = new JSONObject();
        }
        this.originalJson.put("timestamp", true);
    }


}
