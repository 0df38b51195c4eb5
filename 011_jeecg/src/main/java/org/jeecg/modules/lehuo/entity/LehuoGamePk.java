package org.jeecg.modules.lehuo.entity;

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

@Data
@TableName("lehuo_game_pk")
public class LehuoGamePk implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer capped;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private Integer delFlag;

    private String fullName;

    private String gameId;

    @TableField(exist = false)
    private List<LehuoGamePkGiveScore> giveScores;

    @TableField(exist = false)
    private List<LehuoGamePkGiveStroke> giveStrokes;

    @TableField(exist = false)
    private List<LehuoGamePkKick> kicks;

    @TableField(exist = false)
    private LehuoPkLas las;

    private Integer lasFlag;

    private String lasId;

    private String name;

    @TableField(exist = false)
    private LehuoPkTemp pkTemp;

    @TableField(exist = false)
    private Integer[] player8421Scores;

    @TableField(exist = false)
    private List<LehuoGamePk8421> player8421s;

    private Integer playerCount;

    @TableField(exist = false)
    private BigDecimal[] playerScores;

    @TableField(exist = false)
    private LehuoPkRule rule;

    @TableField(exist = false)
    private LehuoPkRule rule2;

    private String rule2Id;

    private String ruleId;

    private Integer strokeFlag;

    private String tempId;

    private Integer type;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    private String user1Color;

    private String user1Id;

    private Integer user1Score;

    private String user2Color;

    private String user2Id;

    private Integer user2Score;

    private String user3Color;

    private String user3Id;

    private Integer user3Score;

    private String user4Color;

    private String user4Id;

    private Integer user4Score;

    private String shortName;

    private Integer same8421Flag;

    private String user1Name;

    private String user2Name;

    private String user3Name;

    private String user4Name;
}
