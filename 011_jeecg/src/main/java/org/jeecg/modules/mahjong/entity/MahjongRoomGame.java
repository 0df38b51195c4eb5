/*
 * Maps one row of mahjong_room_game, linked to its room by roomId, with roomNo stored next to it.
 * playersPoint and room are not columns, so they are filled in memory when a game is returned.
 */
package org.jeecg.modules.mahjong.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 对局表, the n-th game of a room (status: MahjongConstant.ROOM_STATUS_*)
 */
@Data
@TableName("mahjong_room_game")
@ApiModel(value = "mahjong_room_game对象", description = "对局表")
public class MahjongRoomGame implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID generates the id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    @Excel(name = "房间", width = 20)
    @ApiModelProperty(value = "房间")
    private String roomId;
    @Excel(name = "房间号", width = 15)
    @ApiModelProperty(value = "房间号")
    private String roomNo;
    /**
     * no is the game's number within the room, as an Integer.
     */
    @Excel(name = "局数", width = 15)
    @ApiModelProperty(value = "局数")
    private Integer no;
    @Excel(name = "状态", width = 15)
    @ApiModelProperty(value = "状态")
    private Integer status;

    /**
     * playersPoint holds the seat rows of this game, and saving the game ignores both this list
     * and room.
     */
    @TableField(exist = false)
    private List<MahjongRoomGamePoint> playersPoint;
    @TableField(exist = false)
    private MahjongRoom room;
}
