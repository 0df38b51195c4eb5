/*
 * Carries the settings for one grouped column, such as its field, merge level, sort, total label,
 * suffix and data set key, plus two lists that callers fill in order through the add methods.
 * getNoSuffixColumn derives the field name with any configured suffix trimmed off its end.
 */
package org.jeecg.modules.jmreport.desreport.render.group;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Data
public class GroupColumn {

    /**
     * 字段
     */
    private String column;

    /**
     * 合并级别
     */
    private Integer merge;

    private String direction;

    /**
     * 通过值获取其长度
     */
    private List<Integer> childSize = new LinkedList<>();
    /**
     * Starts empty and grows through addValue or is swapped wholesale by the Lombok setter;
     * insertion order and duplicates are kept.
     */
    private List<String> values = new LinkedList<>();

    private JSONObject row;
    private String rowKey;
    private String totalField;
    private String totalText = "合计";
    private String funcName;
    /**
     * 排序
     */
    private String sort = "asc";
    private String textOrders;
    /**
     * 值后缀
     */
    private String suffixText;
    /**
     * 数据集key
     */
    private String dataSetKey;
    /**
     * 字段类型
     */
    private String widgetType;

    public void addChildSize(Integer childSize) {
        this.childSize.add(childSize);
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    /**
     * 去掉后缀值获取
     */
    public String getNoSuffixColumn() {
        // Example: column "amount_sum" with suffix "_sum" gives length 10 minus 4, so substring(0,
        // 6) returns "amount"; an empty or null suffix skips trimming entirely.
        if(OkConvertUtils.isNotEmpty(this.suffixText)){
            // The suffix is read as literal text and removed only where it ends the column name.
            if (this.column.endsWith(this.suffixText)) {
                return this.column.substring(0, this.column.length() - this.suffixText.length());
            }
        }
        return this.column;
    }
}
