/*
 * Holds one row of table lehuo_team_user that links a userId to a teamId, with per-member details
 * such as remark names, birthdays, clothing sizes, score totals and status. The user account, the
 * handicap summary and the monthly match scores are attached in memory only, and MyBatis-Plus
 * skips them. LehuoTeam uses this type for its leader, managers and members.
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

    /**
     * The average and total score and stroke fields are stored Integer columns. This class does
     * not recompute an average from the totals and matchCount, so an average holds no fractional
     * part and must be updated by whatever code changes the totals.
     */
    @Excel(name = "avgScore", width = 15)
    private Integer avgScore;

    @Excel(name = "avgStroke", width = 15)
    private Integer avgStroke;

    /**
     * birthday and birthdayFarmer are free text, birthdaySolar is a Date, and the month fields are
     * Integers. The same birthday can therefore be stored in several forms, and code must keep
     * them consistent.
     */
    @Excel(name = "birthday", width = 15)
    private String birthday;

    @Excel(name = "birthdayFarmer", width = 15)
    private String birthdayFarmer;

    @Excel(name = "birthdayFlag", width = 15)
    private Integer birthdayFlag;

    @Excel(name = "birthdayMonthFarmer", width = 15)
    private Integer birthdayMonthFarmer;

    @Excel(name = "birthdayMonthSolar", width = 15)
    private Integer birthdayMonthSolar;

    /**
     * birthdaySolar has an Excel format but no JSON or binding pattern, so its JSON form follows
     * the global Jackson settings.
     */
    @Excel(name = "birthdaySolar", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    private Date birthdaySolar;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "groupId", width = 15)
    private String groupId;

    @Excel(name = "joinTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date joinTime;

    @Excel(name = "matchCount", width = 15)
    private Integer matchCount;

    /**
     * monthlyMatchScores, user and userHandicap are not columns, and they stay null after a select
     * until other code fills them.
     */
    @TableField(exist = false)
    private List<LehuoTeamMonthlyMatchScore> monthlyMatchScores;

    @Excel(name = "postId", width = 15)
    private String postId;

    @Excel(name = "remarkFirstLetter", width = 15)
    private String remarkFirstLetter;

    @Excel(name = "remarkName", width = 15)
    private String remarkName;

    @Excel(name = "sex", width = 15)
    private Integer sex;

    @Excel(name = "sizeCoat", width = 15)
    private String sizeCoat;

    @Excel(name = "sizeShoes", width = 15)
    private Integer sizeShoes;

    @Excel(name = "sizeTrousers", width = 15)
    private String sizeTrousers;

    @Excel(name = "status", width = 15)
    private Integer status;

    @Excel(name = "teamId", width = 15)
    private String teamId;

    @Excel(name = "totalScore", width = 15)
    private Integer totalScore;

    @Excel(name = "totalStroke", width = 15)
    private Integer totalStroke;

    @Excel(name = "type", width = 15)
    private Integer type;

    @TableField(exist = false)
    private LoginUser user;

    @TableField(exist = false)
    private LehuoUserHandicapVo userHandicap;

    @Excel(name = "userId", width = 15)
    private String userId;

    @Excel(name = "remarkPinyin", width = 15)
    private String remarkPinyin;

    @Excel(name = "remarkPinyinFirst", width = 15)
    private String remarkPinyinFirst;
}
