/*
 * Maps one row of lehuo_game_user to a Lombok bean holding per-user game fields and a set of
 * integer totals. It also carries two non-column fields, a score list and a LoginUser, which
 * MyBatis-Plus leaves out of its generated SQL. Neither field has an initializer, so each stays
 * null until a caller sets it.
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
import org.jeecg.modules.lehuo.vo.LehuoGameHoleScoreVo;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_game_user")
public class LehuoGameUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "anonymityFlag", width = 15)
    private Integer anonymityFlag;

    @Excel(name = "color", width = 15)
    private String color;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    /**
     * The Excel format uses the same pattern as the JSON output, so exported dates and API dates
     * read alike.
     */
    @Excel(name = "joinTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date joinTime;

    @Excel(name = "remarkName", width = 15)
    private String remarkName;

    @Excel(name = "rule", width = 15)
    private Integer rule;

    /**
     * Not a column, but Lombok's equals, hashCode and toString still include it, so two rows with
     * equal columns compare unequal once only one of them has scores attached.
     */
    @TableField(exist = false)
    private List<LehuoGameHoleScoreVo> scores;

    @Excel(name = "sortNo", width = 15)
    private Integer sortNo;

    @Excel(name = "tee", width = 15)
    private String tee;

    /**
     * The totals are Integer rather than int, so an unset total is null rather than zero, and
     * arithmetic on it must handle null before unboxing.
     */
    @Excel(name = "total8421Score", width = 15)
    private Integer total8421Score;

    @Excel(name = "totalAlbatross", width = 15)
    private Integer totalAlbatross;

    @Excel(name = "totalBird", width = 15)
    private Integer totalBird;

    @Excel(name = "totalEagle", width = 15)
    private Integer totalEagle;

    @Excel(name = "totalHio", width = 15)
    private Integer totalHio;

    @Excel(name = "totalPar", width = 15)
    private Integer totalPar;

    @Excel(name = "totalPlus1", width = 15)
    private Integer totalPlus1;

    @Excel(name = "totalPlus2", width = 15)
    private Integer totalPlus2;

    @Excel(name = "totalScore", width = 15)
    private Integer totalScore;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * Not a column, so setting it never writes anything to the database; like scores, it takes
     * part in equals and toString.
     */
    @TableField(exist = false)
    private LoginUser user;

    @Excel(name = "userId", width = 15)
    private String userId;

    @Excel(name = "squadSeq", width = 15)
    private Integer squadSeq;
}
