/*
 * Holds one hole of one game in lehuo_game_hole, keyed by gameId with links to the course hole and
 * fairway, and with its own par, tee, sequence, multiple and score columns. Scores and two rank
 * lists ride along in memory only.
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
@TableName("lehuo_game_hole")
public class LehuoGameHole implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "fairwayId", width = 15)
    private String fairwayId;

    @Excel(name = "fairwaySeq", width = 15)
    private Integer fairwaySeq;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    @Excel(name = "holeId", width = 15)
    private String holeId;

    /**
     * holeSeq, fairwaySeq, seq and scoreSeq are four separate sequence columns, and the class does
     * not derive one from another.
     */
    @Excel(name = "holeSeq", width = 15)
    private Integer holeSeq;

    @Excel(name = "par", width = 15)
    private Integer par;

    @Excel(name = "scoreFlag", width = 15)
    private Integer scoreFlag;

    @Excel(name = "scoreSeq", width = 15)
    private Integer scoreSeq;

    /**
     * scores is outside the table mapping, so saving a hole through MyBatis-Plus CRUD does not
     * save the score objects it holds.
     */
    @TableField(exist = false)
    private List<LehuoGameScore> scores;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    /**
     * userRanks and prevHoleUserRanks are List<Integer>. Nothing here ties an index position to a
     * particular user, so readers depend on the order chosen by whatever filled them.
     */
    @TableField(exist = false)
    private List<Integer> userRanks;

    @Excel(name = "blackTee", width = 15)
    private String blackTee;

    @Excel(name = "blueTee", width = 15)
    private String blueTee;

    @Excel(name = "goldTee", width = 15)
    private String goldTee;

    /**
     * multiple is a nullable Integer, so a product such as multiple * par throws
     * NullPointerException if either column is null.
     */
    @Excel(name = "multiple", width = 15)
    private Integer multiple;

    @TableField(exist = false)
    private List<Integer> prevHoleUserRanks;

    @Excel(name = "redTee", width = 15)
    private String redTee;

    @Excel(name = "whiteTee", width = 15)
    private String whiteTee;
}
