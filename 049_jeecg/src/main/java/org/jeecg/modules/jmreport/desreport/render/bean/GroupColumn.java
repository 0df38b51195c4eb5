package org.jeecg.modules.jmreport.desreport.render.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 分组相关列信息和值
 */
@Data
public class GroupColumn {

    /***组的列字段名*/
    private String column;

    /***需要合并的列*/
    private Integer merge;

    /***方向*/
    private String direction;
    /****子列个数集合*/
    private List<Integer> childSize = new LinkedList<>();
    /***子列值集合*/
    private List<String> values = new LinkedList<>();
    /***完整的行数据*/
    private JSONObject row;
    /***行键*/
    private String rowKey;

    /***合计字段*/
    private String totalField;
    private String totalText = "合计";
    /***统计函数名*/
    private String funcName;
    /***排序规则*/
    private String sort = "asc";
    /**按文字排序的顺序配置*/
    private String textOrders;

    /**字段名后面的固定后缀文字*/
    private String suffixText;

    /**数据集编码*/
    private String dataSetKey;

    /**组件类型*/
    private String widgetType;

    /***
     * 新增子列个数
     */
    public void addChildSize(Integer value) {
        // The list starts empty and is never null, and null entries are kept as added.
        this.childSize.add(value);
    }

    /***
     * 新增子列值
     */
    public void addValue(String value) {
        this.values.add(value);
    }

    /***
     * 返回去掉后缀的字段名
     */
    public String getNoSuffixColumn(){
        if(OkConvertUtils.isNotEmpty(this.suffixText)){
            // suffixText is read as literal text and removed only where it ends the column name.
            // A null column with a non-empty suffix throws NullPointerException.
            if(this.column.endsWith(this.suffixText)){
                return this.column.substring(0, this.column.length() - this.suffixText.length());
            }
        }
        return this.column;
    }
}
