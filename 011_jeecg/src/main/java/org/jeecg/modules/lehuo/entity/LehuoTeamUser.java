package org.jeecg.modules.lehuo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_team_user")
public class LehuoTeamUser implements Serializable {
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

    private Integer avgScore;

    private Integer avgStroke;

    private String birthday;

    private String birthdayFarmer;

    private Integer birthdayFlag;

    private Integer birthdayMonthFarmer;

    private Integer birthdayMonthSolar;

    private Date birthdaySolar;

    private Integer delFlag;

    private String groupId;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date joinTime;

    private Integer matchCount;

    @TableField(exist = false)
    private List<LehuoTeamMonthlyMatchScore> monthlyMatchScores;

    private String postId;

    private String remarkFirstLetter;

    private String remarkName;

    private Integer sex;

    private String sizeCoat;

    private Integer sizeShoes;

    private String sizeTrousers;

    private Integer status;

    private String teamId;

    private Integer totalScore;

    private Integer totalStroke;

    private Integer type;

    @TableField(exist = false)
    private LoginUser user;

    @TableField(exist = false)
    private LehuoUserHandicapVo userHandicap;

    private String userId;

    private String remarkPinyin;

    private String remarkPinyinFirst;
}
