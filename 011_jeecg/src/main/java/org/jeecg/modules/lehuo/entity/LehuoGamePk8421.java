/*
 * Stores one user's set of rule5 values for a pk in lehuo_game_pk_8421, identified by gameId,
 * pkId, userId and userNo, with ruleId and tempId references and an in-memory user. Each rule5
 * field is its own nullable Integer column, named after terms such as Par, Bird, Eagle, Albatross,
 * Hio, the DoublePar offsets and Plus1 to Plus10.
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
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Under MyBatis-Plus's default camel-to-underscore mapping, a field like rule5DoubleParMinus1 maps
 * to the column rule5_double_par_minus1, because an underscore is inserted only before capital
 * letters.
 */
@Data
@TableName("lehuo_game_pk_8421")
public class LehuoGamePk8421 implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    @Excel(name = "pkId", width = 15)
    private String pkId;

    /**
     * The rule5 fields are listed alphabetically, so rule5Plus10 sits between rule5Plus1 and
     * rule5Plus2; declaration order has no effect on the column mapping.
     */
    @Excel(name = "rule5Albatross", width = 15)
    private Integer rule5Albatross;

    @Excel(name = "rule5Bird", width = 15)
    private Integer rule5Bird;

    @Excel(name = "rule5DoublePar", width = 15)
    private Integer rule5DoublePar;

    /**
     * rule5DoubleParFlag sits among the value fields but is a column of its own, and the class
     * applies no link between it and the DoublePar Plus and Minus values.
     */
    @Excel(name = "rule5DoubleParFlag", width = 15)
    private Integer rule5DoubleParFlag;

    @Excel(name = "rule5DoubleParMinus1", width = 15)
    private Integer rule5DoubleParMinus1;

    @Excel(name = "rule5DoubleParPlus1", width = 15)
    private Integer rule5DoubleParPlus1;

    @Excel(name = "rule5DoubleParPlus2", width = 15)
    private Integer rule5DoubleParPlus2;

    @Excel(name = "rule5DoubleParPlus3", width = 15)
    private Integer rule5DoubleParPlus3;

    @Excel(name = "rule5DoubleParPlus4", width = 15)
    private Integer rule5DoubleParPlus4;

    @Excel(name = "rule5DoubleParPlus5", width = 15)
    private Integer rule5DoubleParPlus5;

    @Excel(name = "rule5Eagle", width = 15)
    private Integer rule5Eagle;

    @Excel(name = "rule5Hio", width = 15)
    private Integer rule5Hio;

    @Excel(name = "rule5Par", width = 15)
    private Integer rule5Par;

    @Excel(name = "rule5Plus1", width = 15)
    private Integer rule5Plus1;

    @Excel(name = "rule5Plus10", width = 15)
    private Integer rule5Plus10;

    @Excel(name = "rule5Plus2", width = 15)
    private Integer rule5Plus2;

    @Excel(name = "rule5Plus3", width = 15)
    private Integer rule5Plus3;

    @Excel(name = "rule5Plus4", width = 15)
    private Integer rule5Plus4;

    @Excel(name = "rule5Plus5", width = 15)
    private Integer rule5Plus5;

    @Excel(name = "rule5Plus6", width = 15)
    private Integer rule5Plus6;

    @Excel(name = "rule5Plus7", width = 15)
    private Integer rule5Plus7;

    @Excel(name = "rule5Plus8", width = 15)
    private Integer rule5Plus8;

    @Excel(name = "rule5Plus9", width = 15)
    private Integer rule5Plus9;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "userId", width = 15)
    private String userId;

    /**
     * userNo is an Integer column kept apart from userId, and the class does not check its range.
     */
    @Excel(name = "userNo", width = 15)
    private Integer userNo;

    @Excel(name = "ruleId", width = 15)
    private String ruleId;

    @Excel(name = "tempId", width = 15)
    private String tempId;

    /**
     * user is not mapped, so Java serialization of a populated row also needs LoginUser to be
     * serializable.
     */
    @TableField(exist = false)
    private LoginUser user;
}
