/*
 * Stores one user's three BigDecimal stroke values for a pk in lehuo_game_pk_give_stroke,
 * strokeThree, strokeFour and strokeFive, with the user object kept in memory only.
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
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_game_pk_give_stroke")
public class LehuoGamePkGiveStroke implements Serializable {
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
     * BigDecimal equals is scale-sensitive, so 0.5 and 0.50 make two otherwise identical rows
     * unequal under Lombok equality; compare amounts with compareTo.
     */
    @Excel(name = "strokeFive", width = 15)
    private BigDecimal strokeFive;

    @Excel(name = "strokeFour", width = 15)
    private BigDecimal strokeFour;

    @Excel(name = "strokeThree", width = 15)
    private BigDecimal strokeThree;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "userId", width = 15)
    private String userId;

    /**
     * user is not a column, so it stays unset after a plain MyBatis-Plus select and is assigned
     * separately from userId.
     */
    @TableField(exist = false)
    private LoginUser user;
}
