/*
 * Maps one row of lehuo_match to a wide Lombok bean that doubles as a response object. Besides the
 * persisted columns, it holds nine in-memory fields that MyBatis-Plus never selects or writes: a
 * course, a match type, and lists of groups, match users, pks, queue users, scores, squads and
 * teams. Many persisted columns are Integer flags or paired code and name values, such as status
 * with statusName, rule with ruleName and liveType with liveTypeName. Each member of a pair is its
 * own column, so updating one does not update the other.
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

    /**
     * The allow* flags are plain Integer columns that this class never derives from status, so
     * whoever writes a row sets each one explicitly.
     */
    @Excel(name = "allowSetGroup", width = 15)
    private Integer allowSetGroup;

    @Excel(name = "allowSetMatchInfo", width = 15)
    private Integer allowSetMatchInfo;

    @Excel(name = "allowSetMember", width = 15)
    private Integer allowSetMember;

    @Excel(name = "allowSetPk", width = 15)
    private Integer allowSetPk;

    @Excel(name = "allowSetSquad", width = 15)
    private Integer allowSetSquad;

    @Excel(name = "allowSetStatus", width = 15)
    private Integer allowSetStatus;

    @Excel(name = "allowStartMatch", width = 15)
    private Integer allowStartMatch;

    /**
     * This is exported with the same date pattern JSON uses. beginTime and endTime are
     * independent, and nothing here checks that begin comes before end.
     */
    @Excel(name = "beginTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date beginTime;

    /**
     * Not a column, so setting it saves nothing. courseId is the persisted reference, and this
     * class does not keep the two in sync.
     */
    @TableField(exist = false)
    private LehuoCourse course;

    @Excel(name = "courseId", width = 15)
    private String courseId;

    @Excel(name = "endTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;

    @TableField(exist = false)
    private List<LehuoMatchGroup> groups;

    @Excel(name = "liveType", width = 15)
    private String liveType;

    @Excel(name = "liveTypeName", width = 15)
    private String liveTypeName;

    @TableField(exist = false)
    private LehuoMatchType matchType;

    @TableField(exist = false)
    private List<LehuoMatchUser> matchUsers;

    /**
     * Stored separately from beginTime; nothing here derives month or year from it, so they can
     * disagree if one is edited alone.
     */
    @Excel(name = "month", width = 15)
    private Integer month;

    @Excel(name = "must4Player", width = 15)
    private Integer must4Player;

    @Excel(name = "name", width = 15)
    private String name;

    @Excel(name = "needSetSquad", width = 15)
    private Integer needSetSquad;

    @TableField(exist = false)
    private List<LehuoMatchPk> pks;

    @TableField(exist = false)
    private List<LehuoMatchUserQueue> queueUsers;

    @Excel(name = "rule", width = 15)
    private Integer rule;

    @Excel(name = "ruleName", width = 15)
    private String ruleName;

    @Excel(name = "scoreFlag", width = 15)
    private Integer scoreFlag;

    @TableField(exist = false)
    private List<LehuoTeamMonthlyMatchScore> scores;

    /**
     * These status strings sit beside the Integer allowSet* and alreadySet*Flag columns. Each is
     * its own column, and this class enforces no link between them.
     */
    @Excel(name = "setGroupStatus", width = 15)
    private String setGroupStatus;

    @Excel(name = "setMemberStatus", width = 15)
    private String setMemberStatus;

    @Excel(name = "setPkStatus", width = 15)
    private String setPkStatus;

    @Excel(name = "setSquadStatus", width = 15)
    private String setSquadStatus;

    @TableField(exist = false)
    private List<LehuoMatchSquad> squads;

    @Excel(name = "startMatchStatus", width = 15)
    private String startMatchStatus;

    @Excel(name = "status", width = 15)
    private Integer status;

    @Excel(name = "statusName", width = 15)
    private String statusName;

    @Excel(name = "teamId", width = 15)
    private String teamId;

    @TableField(exist = false)
    private List<LehuoTeam> teams;

    @Excel(name = "type", width = 15)
    private Integer type;

    /**
     * The counts are stored rather than computed from the matchUsers list, so they change only
     * when a writer updates them.
     */
    @Excel(name = "userCount", width = 15)
    private Integer userCount;

    @Excel(name = "userId", width = 15)
    private String userId;

    @Excel(name = "viewerCount", width = 15)
    private Integer viewerCount;

    @Excel(name = "whois", width = 15)
    private Integer whois;

    @Excel(name = "year", width = 15)
    private Integer year;

    @Excel(name = "allowInvite", width = 15)
    private Integer allowInvite;

    @Excel(name = "allowJoinMatch", width = 15)
    private Integer allowJoinMatch;

    @Excel(name = "alreadySetGroupFlag", width = 15)
    private Integer alreadySetGroupFlag;

    @Excel(name = "alreadySetPkFlag", width = 15)
    private Integer alreadySetPkFlag;

    @Excel(name = "alreadySetSquadFlag", width = 15)
    private Integer alreadySetSquadFlag;

    /**
     * This is a plain Integer without a logic-delete annotation, so this class alone does not make
     * queries filter on it.
     */
    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "loginUserInMatch", width = 15)
    private Integer loginUserInMatch;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;
}
