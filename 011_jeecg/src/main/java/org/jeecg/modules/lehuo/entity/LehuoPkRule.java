/*
 * Maps lehuo_pk_rule, a named rule set tied to a tempId, with seq, scoreType, delFlag and groups
 * of integer settings sharing the prefixes rule0, rule1, rule2, rule4 and rule5, each group with
 * its own Flag field. Every setting is its own nullable column with an Excel column under its
 * field name. The link to a template is only the tempId string, with no object reference or
 * constraint declared here.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_pk_rule")
public class LehuoPkRule implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "name", width = 15)
    private String name;

    /**
     * Each group keeps its settings beside its Flag column, but the class does not tie them
     * together, so reading or changing a group is left to the code using it.
     */
    @Excel(name = "rule0Flag", width = 15)
    private Integer rule0Flag;

    @Excel(name = "rule0Lowest", width = 15)
    private Integer rule0Lowest;

    @Excel(name = "rule1Bird", width = 15)
    private Integer rule1Bird;

    @Excel(name = "rule1Eagle", width = 15)
    private Integer rule1Eagle;

    @Excel(name = "rule1Flag", width = 15)
    private Integer rule1Flag;

    @Excel(name = "rule1Hio", width = 15)
    private Integer rule1Hio;

    @Excel(name = "rule1Kick", width = 15)
    private Integer rule1Kick;

    @Excel(name = "rule1Par", width = 15)
    private Integer rule1Par;

    @Excel(name = "rule1Win", width = 15)
    private Integer rule1Win;

    @Excel(name = "rule2Albatross", width = 15)
    private Integer rule2Albatross;

    @Excel(name = "rule2Bird", width = 15)
    private Integer rule2Bird;

    @Excel(name = "rule2BirdBoth", width = 15)
    private Integer rule2BirdBoth;

    @Excel(name = "rule2Eagle", width = 15)
    private Integer rule2Eagle;

    @Excel(name = "rule2Flag", width = 15)
    private Integer rule2Flag;

    @Excel(name = "rule2Hio", width = 15)
    private Integer rule2Hio;

    @Excel(name = "rule2Limit", width = 15)
    private Integer rule2Limit;

    @Excel(name = "rule4Flag", width = 15)
    private Integer rule4Flag;

    @Excel(name = "rule5Albatross", width = 15)
    private Integer rule5Albatross;

    @Excel(name = "rule5Bird", width = 15)
    private Integer rule5Bird;

    /**
     * The DoublePar fields form a sub-group with their own rule5DoubleParFlag, apart from
     * rule5Flag: one Minus1 step and Plus steps from Plus1 to Plus5.
     */
    @Excel(name = "rule5DoublePar", width = 15)
    private Integer rule5DoublePar;

    @Excel(name = "rule5DoubleParFlag", width = 15)
    private Integer rule5DoubleParFlag;

    @Excel(name = "rule5DoubleParMinus1", width = 15)
    private Integer rule5DoubleParMinus1;

    @Excel(name = "rule5DoubleParPlus1", width = 15)
    private Integer rule5DoubleParPlus1;

    @Excel(name = "rule5DoubleParPlus2", width = 15)
    private Integer rule5DoubleParPlus2;

    @Excel(name = "rule5DoubleParPlus3", width = 15)
    private Integer rule5DoubleParPlus3;

    @Excel(name = "rule5DoubleParPlus4", width = 15)
    private Integer rule5DoubleParPlus4;

    @Excel(name = "rule5DoubleParPlus5", width = 15)
    private Integer rule5DoubleParPlus5;

    @Excel(name = "rule5Eagle", width = 15)
    private Integer rule5Eagle;

    @Excel(name = "rule5Flag", width = 15)
    private Integer rule5Flag;

    @Excel(name = "rule5Hio", width = 15)
    private Integer rule5Hio;

    @Excel(name = "rule5Par", width = 15)
    private Integer rule5Par;

    /**
     * The Plus steps run from Plus1 to Plus10, with Plus10 declared before Plus2 because the
     * fields are in alphabetical order; Lombok gives each its getter, so for n = 10 the name is
     * getRule5Plus10.
     */
    @Excel(name = "rule5Plus1", width = 15)
    private Integer rule5Plus1;

    @Excel(name = "rule5Plus10", width = 15)
    private Integer rule5Plus10;

    @Excel(name = "rule5Plus2", width = 15)
    private Integer rule5Plus2;

    @Excel(name = "rule5Plus3", width = 15)
    private Integer rule5Plus3;

    @Excel(name = "rule5Plus4", width = 15)
    private Integer rule5Plus4;

    @Excel(name = "rule5Plus5", width = 15)
    private Integer rule5Plus5;

    @Excel(name = "rule5Plus6", width = 15)
    private Integer rule5Plus6;

    @Excel(name = "rule5Plus7", width = 15)
    private Integer rule5Plus7;

    @Excel(name = "rule5Plus8", width = 15)
    private Integer rule5Plus8;

    @Excel(name = "rule5Plus9", width = 15)
    private Integer rule5Plus9;

    /**
     * This scoreType is separate from the scoreType on LehuoPkTemp, and nothing in these classes
     * keeps the two equal.
     */
    @Excel(name = "scoreType", width = 15)
    private Integer scoreType;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    /**
     * tempId is stored as a plain string and MyBatis-Plus does not load the row it refers to, so
     * code needing it must query by this id.
     */
    @Excel(name = "tempId", width = 15)
    private String tempId;
}
