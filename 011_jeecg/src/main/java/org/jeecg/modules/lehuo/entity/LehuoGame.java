/*
 * Models one game in the lehuo_game table: its planned and actual times, the course and the two
 * fairway references, plus status, permission and ordering flags and counters. Beside the columns
 * it carries in-memory graphs (the course, fairways, users, live players, pks and the writer) that
 * MyBatis-Plus leaves out of its SQL.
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
import org.jeecg.modules.lehuo.vo.LehuoGameLivePlayerVo;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Lombok equality and hash code cover the in-memory lists too, so a game used as a map key must
 * not have those lists changed while it is in the map.
 */
@Data
@TableName("lehuo_game")
public class LehuoGame implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "allowUploadFlag", width = 15)
    private Integer allowUploadFlag;

    /**
     * beginTime, endTime, planBeginTime, requestEndTime, useTime and delTime are independent
     * nullable columns; nothing in the class orders them or checks that endTime follows beginTime.
     */
    @Excel(name = "beginTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date beginTime;

    /**
     * course matches courseId only when code sets both, because the generated setters are plain
     * and do not keep them in step.
     */
    @TableField(exist = false)
    private LehuoCourse course;

    @Excel(name = "courseId", width = 15)
    private String courseId;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "delTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date delTime;

    @Excel(name = "endTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;

    /**
     * The two fairway ids pair with fairway1Seq and fairway2Seq further down. The fairways list is
     * separate and is not sized or ordered from them.
     */
    @Excel(name = "fairway1Id", width = 15)
    private String fairway1Id;

    @Excel(name = "fairway2Id", width = 15)
    private String fairway2Id;

    @TableField(exist = false)
    private List<LehuoCourseFairway> fairways;

    @Excel(name = "groupId", width = 15)
    private String groupId;

    @TableField(exist = false)
    private List<LehuoGameLivePlayerVo> livePlayers;

    @Excel(name = "liveType", width = 15)
    private String liveType;

    @Excel(name = "liveTypeName", width = 15)
    private String liveTypeName;

    /**
     * loginUserInGame is a mapped column, so unlike the lists it is read and written by
     * MyBatis-Plus CRUD.
     */
    @Excel(name = "loginUserInGame", width = 15)
    private Integer loginUserInGame;

    @Excel(name = "matchId", width = 15)
    private String matchId;

    @Excel(name = "name", width = 15)
    private String name;

    /**
     * pkCount is a stored number but the pks list is not stored, so the two can differ, for
     * example when the list is not loaded.
     */
    @Excel(name = "pkCount", width = 15)
    private Integer pkCount;

    @TableField(exist = false)
    private List<LehuoGamePk> pks;

    @Excel(name = "planBeginTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date planBeginTime;

    @Excel(name = "requestEndTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date requestEndTime;

    @Excel(name = "scoreHoleCount", width = 15)
    private Integer scoreHoleCount;

    @Excel(name = "sortHoleFlag", width = 15)
    private Integer sortHoleFlag;

    @Excel(name = "sortNo", width = 15)
    private Integer sortNo;

    @Excel(name = "status", width = 15)
    private Integer status;

    /**
     * teamId and teamIds are both stored strings; this class does not parse teamIds or relate it
     * to teamId.
     */
    @Excel(name = "teamId", width = 15)
    private String teamId;

    @Excel(name = "teamIds", width = 15)
    private String teamIds;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "useTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date useTime;

    @Excel(name = "userId", width = 15)
    private String userId;

    @TableField(exist = false)
    private List<LehuoGameUser> users;

    @Excel(name = "viewerCount", width = 15)
    private Integer viewerCount;

    @Excel(name = "writerId", width = 15)
    private String writerId;

    @Excel(name = "fairway1Seq", width = 15)
    private Integer fairway1Seq;

    @Excel(name = "fairway2Seq", width = 15)
    private Integer fairway2Seq;

    /**
     * writer is the in-memory user for writerId. Java serialization of a game with writer set
     * therefore also needs LoginUser to be serializable.
     */
    @TableField(exist = false)
    private LoginUser writer;

    /**
     * The allow flags are nullable Integers, so a check written as allowCancelGame == 1 unboxes
     * and throws NullPointerException when the column is null; Integer.valueOf(1).equals(x) avoids
     * that.
     */
    @Excel(name = "allowCancelGame", width = 15)
    private Integer allowCancelGame;

    @Excel(name = "allowCloneGame", width = 15)
    private Integer allowCloneGame;

    @Excel(name = "allowOverGame", width = 15)
    private Integer allowOverGame;

    @Excel(name = "commentCount", width = 15)
    private Integer commentCount;

    @Excel(name = "groupFlag", width = 15)
    private Integer groupFlag;
}
