/*
 * Maps lehuo_pk_temp, a template with name, shortName, description, category, categoryName and
 * categorySeq, type, vsType, playerCount, groupA, groupB, groupMethod and several integer flags.
 * It carries a non-column list lass of LehuoPkLas rows, while LehuoPkTempLas pairs a tempId with a
 * lasId and LehuoPkRule also refers back by tempId.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_pk_temp")
public class LehuoPkTemp implements Serializable {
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

    @Excel(name = "category", width = 15)
    private String category;

    @Excel(name = "categoryName", width = 15)
    private String categoryName;

    @Excel(name = "categorySeq", width = 15)
    private Integer categorySeq;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "description", width = 15)
    private String description;

    @Excel(name = "donateFlag", width = 15)
    private Integer donateFlag;

    @Excel(name = "groupA", width = 15)
    private String groupA;

    @Excel(name = "groupB", width = 15)
    private String groupB;

    @Excel(name = "groupMethod", width = 15)
    private Integer groupMethod;

    /**
     * lasFlag is a separate column from the lass list; setting the list does not change the flag,
     * and neither is derived from the other here.
     */
    @Excel(name = "lasFlag", width = 15)
    private Integer lasFlag;

    /**
     * Never filled by MyBatis-Plus, so it is null after a load until code sets it, and Jackson
     * then writes it out with the rest of the template.
     */
    @TableField(exist = false)
    private List<LehuoPkLas> lass;

    @Excel(name = "name", width = 15)
    private String name;

    @Excel(name = "playerCount", width = 15)
    private Integer playerCount;

    @Excel(name = "scoreFlag", width = 15)
    private Integer scoreFlag;

    @Excel(name = "scoreType", width = 15)
    private Integer scoreType;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    @Excel(name = "shortName", width = 15)
    private String shortName;

    @Excel(name = "strokeFlag", width = 15)
    private Integer strokeFlag;

    @Excel(name = "type", width = 15)
    private Integer type;

    /**
     * vsType is a String while type and scoreType are Integers, and nothing here parses or checks
     * the stored text.
     */
    @Excel(name = "vsType", width = 15)
    private String vsType;
}
