/*
 * Maps a row of lehuo_moment: an item with description, province, city and district, sendTime,
 * type and typeName, groupName, and integer flags named delFlag, goodFlag, topFlag, favorite and
 * followAuthorFlag. It refers to a user, a tourist and a team by plain string ids, while tourist,
 * userHobby and user are non-column objects that code can attach so one JSON object carries the
 * row and its related data.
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
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_moment")
public class LehuoMoment implements Serializable {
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

    @Excel(name = "city", width = 15)
    private String city;

    @Excel(name = "description", width = 15)
    private String description;

    @Excel(name = "district", width = 15)
    private String district;

    @Excel(name = "favorite", width = 15)
    private Integer favorite;

    @Excel(name = "followAuthorFlag", width = 15)
    private Integer followAuthorFlag;

    @Excel(name = "province", width = 15)
    private String province;

    /**
     * sendTime is its own column, apart from createTime, and Excel cells use the same pattern as
     * JSON.
     */
    @Excel(name = "sendTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date sendTime;

    @Excel(name = "teamId", width = 15)
    private String teamId;

    /**
     * These three exist = false fields are skipped by MyBatis-Plus in selects and inserts, so they
     * are null after a load unless set, but they still count in Lombok equals and hashCode.
     */
    @TableField(exist = false)
    private LehuoTourist tourist;

    @Excel(name = "touristId", width = 15)
    private String touristId;

    @Excel(name = "type", width = 15)
    private Integer type;

    @TableField(exist = false)
    private LehuoUserHobby userHobby;

    @Excel(name = "userId", width = 15)
    private String userId;

    @TableField(exist = false)
    private LoginUser user;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "goodFlag", width = 15)
    private Integer goodFlag;

    @Excel(name = "groupName", width = 15)
    private String groupName;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;

    @Excel(name = "typeName", width = 15)
    private String typeName;
}
