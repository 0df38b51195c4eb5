/*
 * Holds one row of table lehuo_team. Counters, join conditions, location, money and display flags
 * are mapped columns. Leader, managers, members and users are in-memory objects that MyBatis-Plus
 * skips. Lombok @Data generates accessors plus equals, hashCode and toString over every field,
 * including those related lists.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_team")
public class LehuoTeam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert when it is null.
     */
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

    /**
     * This pattern appears in three places: Excel export, JSON output and request binding. If only
     * one is changed, the sheet, the JSON and the accepted request values stop matching.
     */
    @Excel(name = "buildTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date buildTime;

    @Excel(name = "cityId", width = 15)
    private String cityId;

    /**
     * The count fields are stored Integer columns and are not computed in this class, so they
     * change only when other code updates them. A null column gives null, not zero.
     */
    @Excel(name = "countFans", width = 15)
    private Integer countFans;

    @Excel(name = "countFavorite", width = 15)
    private Integer countFavorite;

    @Excel(name = "countMember", width = 15)
    private Integer countMember;

    @Excel(name = "countMoment", width = 15)
    private Integer countMoment;

    @Excel(name = "countParty", width = 15)
    private Integer countParty;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "districtId", width = 15)
    private String districtId;

    @Excel(name = "dues", width = 15)
    private Integer dues;

    @Excel(name = "joinConditionAge", width = 15)
    private Integer joinConditionAge;

    /**
     * Unlike joinConditionAge, the min and max bounds are Strings, so comparing an age against
     * them requires parsing first.
     */
    @Excel(name = "joinConditionAgeMax", width = 15)
    private String joinConditionAgeMax;

    @Excel(name = "joinConditionAgeMin", width = 15)
    private String joinConditionAgeMin;

    @Excel(name = "joinConditionAreaCode", width = 15)
    private String joinConditionAreaCode;

    @Excel(name = "joinConditionBike", width = 15)
    private String joinConditionBike;

    @Excel(name = "joinConditionBikeAge", width = 15)
    private Integer joinConditionBikeAge;

    @Excel(name = "joinConditionOther", width = 15)
    private String joinConditionOther;

    @Excel(name = "joinConditionSex", width = 15)
    private String joinConditionSex;

    @Excel(name = "joinFlag", width = 15)
    private Integer joinFlag;

    @Excel(name = "latitude", width = 15)
    private String latitude;

    /**
     * Leader, managers and members hold LehuoTeamUser rows and are excluded from the table. A
     * select leaves them null until other code fills them.
     */
    @TableField(exist = false)
    private LehuoTeamUser leader;

    @Excel(name = "linkman", width = 15)
    private String linkman;

    @Excel(name = "name", width = 15)
    private String name;

    @Excel(name = "longitude", width = 15)
    private String longitude;

    @TableField(exist = false)
    private List<LehuoTeamUser> managers;

    @TableField(exist = false)
    private List<LehuoTeamUser> members;

    /**
     * BigDecimal keeps the exact decimal value of money, while dues is an Integer.
     */
    @Excel(name = "money", width = 15)
    private BigDecimal money;

    @Excel(name = "provinceId", width = 15)
    private String provinceId;

    @Excel(name = "sortNo", width = 15)
    private Integer sortNo;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;

    @Excel(name = "status", width = 15)
    private Integer status;

    @Excel(name = "images", width = 15)
    private String images;

    @Excel(name = "summary", width = 15)
    private String summary;

    @TableField(exist = false)
    private List<LoginUser> users;

    @Excel(name = "allowDeleteFlag", width = 15)
    private Integer allowDeleteFlag;

    @Excel(name = "allowUploadFlag", width = 15)
    private Integer allowUploadFlag;

    @Excel(name = "joinConditionFlag", width = 15)
    private Integer joinConditionFlag;

    /**
     * These flags have no exist=false, so MyBatis-Plus expects matching columns in lehuo_team on
     * insert and select.
     */
    @Excel(name = "loginUserInTeamFlag", width = 15)
    private Integer loginUserInTeamFlag;

    @Excel(name = "managerFlag", width = 15)
    private Integer managerFlag;

    @Excel(name = "cityName", width = 15)
    private String cityName;

    @Excel(name = "districtName", width = 15)
    private String districtName;

    @Excel(name = "joinConditionAreaName", width = 15)
    private String joinConditionAreaName;

    @Excel(name = "linkMobile", width = 15)
    private String linkMobile;

    @Excel(name = "provinceName", width = 15)
    private String provinceName;

    /**
     * distance is also a mapped Double column. A null value must be handled before unboxing or
     * sorting.
     */
    @Excel(name = "distance", width = 15)
    private Double distance;
}
