package org.jeecg.modules.lehuo.entity;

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

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date buildTime;

    private String cityId;

    private Integer countFans;

    private Integer countFavorite;

    private Integer countMember;

    private Integer countMoment;

    private Integer countParty;

    private Integer delFlag;

    private String districtId;

    private Integer dues;

    private Integer joinConditionAge;

    private String joinConditionAgeMax;

    private String joinConditionAgeMin;

    private String joinConditionAreaCode;

    private String joinConditionBike;

    private Integer joinConditionBikeAge;

    private String joinConditionOther;

    private String joinConditionSex;

    private Integer joinFlag;

    private String latitude;

    @TableField(exist = false)
    private LehuoTeamUser leader;

    private String linkman;

    private String name;

    private String longitude;

    @TableField(exist = false)
    private List<LehuoTeamUser> managers;

    @TableField(exist = false)
    private List<LehuoTeamUser> members;

    private BigDecimal money;

    private String provinceId;

    private Integer sortNo;

    private Integer topFlag;

    private Integer status;

    private String images;

    private String summary;

    @TableField(exist = false)
    private List<LoginUser> users;

    private Integer allowDeleteFlag;

    private Integer allowUploadFlag;

    private Integer joinConditionFlag;

    private Integer loginUserInTeamFlag;

    private Integer managerFlag;

    private String cityName;

    private String districtName;

    private String joinConditionAreaName;

    private String linkMobile;

    private String provinceName;

    private Double distance;
}
