/*
 * A named condition expression stored as one row of ext_act_expression, mapped by MyBatis-Plus,
 * with accessors generated by Lombok's @Data. The two timestamps use the pattern yyyy-MM-dd
 * HH:mm:ss: written to JSON in GMT+8 and parsed from request parameters with the same pattern.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 流程表达式: a named condition expression that process designs pick for their sequence flows.
 */
@Data
@TableName("ext_act_expression")
public class ExtActExpression implements Serializable {
    /**
     * The fixed id keeps the serialized form compatible when fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 表达式名称 */
    private String name;
    /** 表达式 */
    private String expression;
    /** 创建人 */
    private String createBy;
    /** 创建时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /** 修改人 */
    private String updateBy;
    /** 修改时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
