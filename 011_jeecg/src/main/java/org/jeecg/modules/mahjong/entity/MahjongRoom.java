/*
 * Maps one row of mahjong_room: a room number, its player count, an onlooker flag, a status and
 * four rank rewards. Lombok supplies the accessors, and ASSIGN_ID generates the id on insert. The
 * players list is not a column, so it stays null until a caller attaches the room's
 * MahjongRoomPlayer rows.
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
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 牌局房间表; point1..point4 are the rank rewards of a game (status: MahjongConstant.ROOM_STATUS_*)
 */
@Data
@TableName("mahjong_room")
@ApiModel(value = "mahjong_room对象", description = "牌局房间表")
public class MahjongRoom implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    @Excel(name = "房间号", width = 15)
    @ApiModelProperty(value = "房间号")
    private String no;
    /**
     * countPlayer is a plain Integer, and nothing here ties it to the size of players.
     */
    @Excel(name = "玩家人数", width = 15)
    @ApiModelProperty(value = "玩家人数")
    private Integer countPlayer;
    @ApiModelProperty(value = "允许围观")
    private Integer onlookerFlag;
    @Excel(name = "状态", width = 15)
    @ApiModelProperty(value = "状态")
    private Integer status;

    /**
     * The rank rewards are whole numbers here, while MahjongRoomGamePoint keeps reward as a
     * BigDecimal, so they are converted when copied across.
     */
    @Excel(name = "一位顺位分", width = 15)
    @ApiModelProperty(value = "一位顺位分")
    private Integer point1;
    @Excel(name = "二位顺位分", width = 15)
    @ApiModelProperty(value = "二位顺位分")
    private Integer point2;
    @Excel(name = "三位顺位分", width = 15)
    @ApiModelProperty(value = "三位顺位分")
    private Integer point3;
    @Excel(name = "四位顺位分", width = 15)
    @ApiModelProperty(value = "四位顺位分")
    private Integer point4;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    /**
     * players is held in memory only, and saving a room ignores it.
     */
    @TableField(exist = false)
    private List<MahjongRoomPlayer> players;
}
