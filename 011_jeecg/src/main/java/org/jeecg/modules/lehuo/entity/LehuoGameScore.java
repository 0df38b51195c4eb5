/*
 * Maps one row of lehuo_game_score to a mutable Lombok bean holding integer score fields, keyed by
 * string ids for game, hole, user, course and fairway, plus ordering fields. Every column except
 * the id and audit fields carries @Excel at width 15, so these annotations decide which columns an
 * autopoi export has.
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
@TableName("lehuo_game_score")
public class LehuoGameScore implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    /**
     * Jackson writes this as yyyy-MM-dd HH:mm:ss in GMT+8 whatever the server zone, while Spring
     * request binding parses the same pattern without that zone setting.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * This is a plain Integer with no logic-delete annotation, so nothing in this class makes
     * queries skip rows by its value.
     */
    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    @Excel(name = "handicap", width = 15)
    private Integer handicap;

    @Excel(name = "holeId", width = 15)
    private String holeId;

    @Excel(name = "holeSeq", width = 15)
    private Integer holeSeq;

    @Excel(name = "par", width = 15)
    private Integer par;

    @Excel(name = "prevHoleRank", width = 15)
    private Integer prevHoleRank;

    @Excel(name = "score", width = 15)
    private Integer score;

    @Excel(name = "scoreSeq", width = 15)
    private Integer scoreSeq;

    @Excel(name = "strokeScore", width = 15)
    private Integer strokeScore;

    @Excel(name = "userId", width = 15)
    private String userId;

    @Excel(name = "userSeq", width = 15)
    private Integer userSeq;

    @Excel(name = "courseId", width = 15)
    private String courseId;

    @Excel(name = "fairwayId", width = 15)
    private String fairwayId;
}
