/*
 * Holds one stored field value of one design form record: the form code, the record's data_id and
 * the field name, with the value as text and as typed numeric columns for numeric filtering.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 表单字段数据实体
 *
 */
@Data
public class DesignFormColumnData {
    /**
     * MyBatis-Plus fills this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * 表单建模code
     */
    private String desformCode;
    /**
     * 数据id
     */
    private String dataId;
    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 字段类型
     */
    private String fieldType;
    /**
     * 数组类型value的索引
     */
    private String valueIndex;
    /**
     * 实际value值
     */
    private String value;
    /**
     * Long类型的value值
     */
    private Long valueLong;
    /**
     * BigDecimal类型的value值
     */
    private BigDecimal valueDecimal;

    /**
     * Needed by MyBatis-Plus to build instances from result rows.
     */
    public DesignFormColumnData() {

    }
    /**
     * Sets the row's identity only; type, index and value columns stay null for the caller to
     * fill.
     */
    public DesignFormColumnData(String desformCode, String dataId, String fieldName) {
        this.desformCode = desformCode;
        this.dataId = dataId;
        this.fieldName = fieldName;
    }
}
