/*
 * Holds one row of table lehuo_user_config with one user's settings, keyed by userId. These
 * include defaults for game user name, rule and tee, friend-finding switches, message switches,
 * privacy settings and a technical score flag. Every setting uses a nullable wrapper type, so an
 * unset column reads as null rather than 0.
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
@TableName("lehuo_user_config")
public class LehuoUserConfig implements Serializable {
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

    @Excel(name = "defaultGameUserName", width = 15)
    private String defaultGameUserName;

    @Excel(name = "defaultRule", width = 15)
    private Integer defaultRule;

    @Excel(name = "defaultTee", width = 15)
    private String defaultTee;

    /**
     * The flag fields are Integer rather than Boolean, so code tests them against numbers.
     * Comparing a null flag with == against an int throws during unboxing.
     */
    @Excel(name = "friendByAccountFlag", width = 15)
    private Integer friendByAccountFlag;

    @Excel(name = "friendByMobileFlag", width = 15)
    private Integer friendByMobileFlag;

    @Excel(name = "friendByQrcodeFlag", width = 15)
    private Integer friendByQrcodeFlag;

    @Excel(name = "friendByTeamFlag", width = 15)
    private Integer friendByTeamFlag;

    @Excel(name = "friendFindFlag", width = 15)
    private Integer friendFindFlag;

    @Excel(name = "friendNeedVerifyFlag", width = 15)
    private Integer friendNeedVerifyFlag;

    @Excel(name = "messageMobileFlag", width = 15)
    private Integer messageMobileFlag;

    @Excel(name = "messageWeixinFlag", width = 15)
    private Integer messageWeixinFlag;

    /**
     * privacyGamePoint is an Integer, while the other three privacy settings are Strings, so they
     * cannot share one comparison path.
     */
    @Excel(name = "privacyGamePoint", width = 15)
    private Integer privacyGamePoint;

    @Excel(name = "privacyHandicap", width = 15)
    private String privacyHandicap;

    @Excel(name = "privacyMyGame", width = 15)
    private String privacyMyGame;

    @Excel(name = "privacyPersonInfo", width = 15)
    private String privacyPersonInfo;

    @Excel(name = "technicalScoreFlag", width = 15)
    private Integer technicalScoreFlag;

    /**
     * No unique constraint is declared here, so a lookup by userId can return several rows unless
     * the table enforces uniqueness.
     */
    @Excel(name = "userId", width = 15)
    private String userId;
}
