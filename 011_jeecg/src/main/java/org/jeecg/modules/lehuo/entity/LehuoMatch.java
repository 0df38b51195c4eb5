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
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_match")
public class LehuoMatch implements Serializable {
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

    private Integer allowSetGroup;

    private Integer allowSetMatchInfo;

    private Integer allowSetMember;

    private Integer allowSetPk;

    private Integer allowSetSquad;

    private Integer allowSetStatus;

    private Integer allowStartMatch;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date beginTime;

    @TableField(exist = false)
    private LehuoCourse course;

    private String courseId;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;

    @TableField(exist = false)
    private List<LehuoMatchGroup> groups;

    private String liveType;

    private String liveTypeName;

    @TableField(exist = false)
    private LehuoMatchType matchType;

    @TableField(exist = false)
    private List<LehuoMatchUser> matchUsers;

    private Integer month;

    private Integer must4Player;

    private String name;

    private Integer needSetSquad;

    @TableField(exist = false)
    private List<LehuoMatchPk> pks;

    @TableField(exist = false)
    private List<LehuoMatchUserQueue> queueUsers;

    private Integer rule;

    private String ruleName;

    private Integer scoreFlag;

    @TableField(exist = false)
    private List<LehuoTeamMonthlyMatchScore> scores;

    private String setGroupStatus;

    private String setMemberStatus;

    private String setPkStatus;

    private String setSquadStatus;

    @TableField(exist = false)
    private List<LehuoMatchSquad> squads;

    private String startMatchStatus;

    private Integer status;

    private String statusName;

    private String teamId;

    @TableField(exist = false)
    private List<LehuoTeam> teams;

    private Integer type;

    private Integer userCount;

    private String userId;

    private Integer viewerCount;

    private Integer whois;

    private Integer year;

    private Integer allowInvite;

    private Integer allowJoinMatch;

    private Integer alreadySetGroupFlag;

    private Integer alreadySetPkFlag;

    private Integer alreadySetSquadFlag;

    private Integer delFlag;

    private Integer loginUserInMatch;

    private Integer topFlag;
}
