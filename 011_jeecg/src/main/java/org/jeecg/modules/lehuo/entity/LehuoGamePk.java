/*
 * Describes one pk entry of a game in lehuo_game_pk: four player slots, each with an id, name,
 * color and integer score column, plus references to rules, a template and a las record. In memory
 * it can also hold give-score, give-stroke, kick and 8421 lists, the resolved rule objects and
 * score arrays; MyBatis-Plus persists none of these.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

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
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Lombok equality compares the array fields by content, so two pk objects whose score arrays hold
 * equal values are equal even if the arrays are different instances.
 */
@Data
@TableName("lehuo_game_pk")
public class LehuoGamePk implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "capped", width = 15)
    private Integer capped;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "fullName", width = 15)
    private String fullName;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    @TableField(exist = false)
    private List<LehuoGamePkGiveScore> giveScores;

    @TableField(exist = false)
    private List<LehuoGamePkGiveStroke> giveStrokes;

    @TableField(exist = false)
    private List<LehuoGamePkKick> kicks;

    @TableField(exist = false)
    private LehuoPkLas las;

    /**
     * lasFlag and lasId are separate columns, and the class does not require lasId to be set when
     * lasFlag is; the las object is not mapped.
     */
    @Excel(name = "lasFlag", width = 15)
    private Integer lasFlag;

    @Excel(name = "lasId", width = 15)
    private String lasId;

    @Excel(name = "name", width = 15)
    private String name;

    @TableField(exist = false)
    private LehuoPkTemp pkTemp;

    /**
     * player8421Scores and playerScores are arrays whose length this class never sets. That length
     * is not tied to playerCount or to the four user slots, so the code that reads them must check
     * indexes itself.
     */
    @TableField(exist = false)
    private Integer[] player8421Scores;

    @TableField(exist = false)
    private List<LehuoGamePk8421> player8421s;

    @Excel(name = "playerCount", width = 15)
    private Integer playerCount;

    @TableField(exist = false)
    private BigDecimal[] playerScores;

    @TableField(exist = false)
    private LehuoPkRule rule;

    /**
     * rule and rule2 correspond to ruleId and rule2Id, but each object and its id are set
     * independently.
     */
    @TableField(exist = false)
    private LehuoPkRule rule2;

    @Excel(name = "rule2Id", width = 15)
    private String rule2Id;

    @Excel(name = "ruleId", width = 15)
    private String ruleId;

    @Excel(name = "strokeFlag", width = 15)
    private Integer strokeFlag;

    @Excel(name = "tempId", width = 15)
    private String tempId;

    @Excel(name = "type", width = 15)
    private Integer type;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * The user slots are flat numbered columns, not a list, so code that loops over players must
     * map index 0 to user1Id and so on up to user4Id. Any slot may be null.
     */
    @Excel(name = "user1Color", width = 15)
    private String user1Color;

    @Excel(name = "user1Id", width = 15)
    private String user1Id;

    /**
     * Slot scores are Integer while playerScores is BigDecimal[], so moving a fractional value
     * needs an explicit rounding choice; intValue on 2.5 gives 2.
     */
    @Excel(name = "user1Score", width = 15)
    private Integer user1Score;

    @Excel(name = "user2Color", width = 15)
    private String user2Color;

    @Excel(name = "user2Id", width = 15)
    private String user2Id;

    @Excel(name = "user2Score", width = 15)
    private Integer user2Score;

    @Excel(name = "user3Color", width = 15)
    private String user3Color;

    @Excel(name = "user3Id", width = 15)
    private String user3Id;

    @Excel(name = "user3Score", width = 15)
    private Integer user3Score;

    @Excel(name = "user4Color", width = 15)
    private String user4Color;

    @Excel(name = "user4Id", width = 15)
    private String user4Id;

    @Excel(name = "user4Score", width = 15)
    private Integer user4Score;

    @Excel(name = "shortName", width = 15)
    private String shortName;

    @Excel(name = "same8421Flag", width = 15)
    private Integer same8421Flag;

    @Excel(name = "user1Name", width = 15)
    private String user1Name;

    @Excel(name = "user2Name", width = 15)
    private String user2Name;

    @Excel(name = "user3Name", width = 15)
    private String user3Name;

    @Excel(name = "user4Name", width = 15)
    private String user4Name;
}
