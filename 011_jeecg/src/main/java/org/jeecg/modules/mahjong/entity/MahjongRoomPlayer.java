/*
 * Maps one row of mahjong_room_player, a user's place in a room, keyed by roomId and userId, with
 * roomNo stored alongside. Lombok supplies the accessors, and ASSIGN_ID generates the id on
 * insert. user and point are not columns.
 */
package org.jeecg.modules.mahjong.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 房间玩家; score is the sum of the player's game scores in the room
 */
@Data
@TableName("mahjong_room_player")
@ApiModel(value = "mahjong_room_player对象", description = "房间玩家")
public class MahjongRoomPlayer implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    @Excel(name = "房间", width = 20)
    @ApiModelProperty(value = "房间")
    private String roomId;
    @Excel(name = "房间号", width = 15)
    @ApiModelProperty(value = "房间号")
    private String roomNo;
    @Excel(name = "玩家", width = 20)
    @ApiModelProperty(value = "玩家")
    private String userId;
    /**
     * userNo is the player's order as an Integer.
     */
    @Excel(name = "玩家序号", width = 15)
    @ApiModelProperty(value = "玩家序号")
    private Integer userNo;
    @Excel(name = "状态", width = 15)
    @ApiModelProperty(value = "状态")
    private Integer status;
    @ApiModelProperty(value = "删除标识")
    private Integer delFlag;

    /**
     * joinTime and createTime are separate columns, and nothing here sets either one.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "加入时间")
    private Date joinTime;

    /**
     * score is a BigDecimal total, so fractional game scores add up exactly.
     */
    @Excel(name = "总积分", width = 15)
    @ApiModelProperty(value = "总积分")
    private BigDecimal score;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    /**
     * user and point are held in memory only, and point is a BigDecimal that is never stored.
     */
    @TableField(exist = false)
    private LoginUser user;
    @TableField(exist = false)
    private BigDecimal point;
}
