package org.jeecg.modules.jmreport.desreport.render.model;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 分组格式
 */
@Data
public class GroupColumn {
    private String column;
    private Integer merge;
    private String direction;
    /**
     * Lists start empty so addChildSize and addValue can append without setup.
     */
    private List<Integer> childSize = new LinkedList<>();
    private List<String> values = new LinkedList<>();
    private JSONObject row;
    private String rowKey;
    private String totalField;
    private String totalText = "合计";
    private String funcName;
    /**
     * 排序:asc升序/desc降序
     */
    private String sort = "asc";
    /**
     * 文本排序
     */
    private String textOrders;
    /**
     * 字段后缀
     */
    private String suffixText;
    /**
     * 数据源对应的key
     */
    private String dataSetKey;
    /**
     * 控件类型
     */
    private String widgetType;

    public void addChildSize(Integer size) {
        this.childSize.add(size);
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    /**
     * 获取去掉后缀的字段
     */
    public String getNoSuffixColumn() {
        // suffixText is read as literal text and removed only where it ends column. A null or
        // empty suffix leaves column unchanged.
        if(OkConvertUtils.isNotEmpty(suffixText) && this.column.endsWith(this.suffixText)) {
            // 去掉后缀的字段
            return this.column.substring(0, this.column.length() - this.suffixText.length());
        }
        return this.column;
    }
}
