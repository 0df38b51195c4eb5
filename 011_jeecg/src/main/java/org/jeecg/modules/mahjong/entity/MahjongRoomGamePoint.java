/*
 * Maps one row of mahjong_room_game_point, one seat in one game. The row stores the room, room
 * number, game and player keys itself. point is a raw Integer, while score and reward are
 * BigDecimal. user is not a column.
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
 * @Description: 牌局得分, one seat of a game: the points entered, and the rank and score computed from them
 */
@Data
@TableName("mahjong_room_game_point")
@ApiModel(value = "mahjong_room_game_point对象", description = "牌局得分")
public class MahjongRoomGamePoint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID generates the id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    /**
     * roomId and gameId are both stored, so a room's seat rows can be selected on roomId alone
     * without going through the game table.
     */
    @Excel(name = "房间", width = 20)
    @ApiModelProperty(value = "房间")
    private String roomId;
    @Excel(name = "房间号", width = 15)
    @ApiModelProperty(value = "房间号")
    private String roomNo;
    @Excel(name = "对局", width = 20)
    @ApiModelProperty(value = "对局")
    private String gameId;
    @Excel(name = "玩家", width = 20)
    @ApiModelProperty(value = "玩家")
    private String userId;
    /**
     * userNo is a numeric seat order, and userPosition is the seat as text.
     */
    @Excel(name = "座位序号", width = 15)
    @ApiModelProperty(value = "座位序号")
    private Integer userNo;
    @Excel(name = "座位", width = 15)
    @ApiModelProperty(value = "座位")
    private String userPosition;

    @Excel(name = "点数", width = 15)
    @ApiModelProperty(value = "点数")
    private Integer point;
    /**
     * score and reward are BigDecimal and may hold fractions, while point is an Integer.
     */
    @Excel(name = "得分", width = 15)
    @ApiModelProperty(value = "得分")
    private BigDecimal score;
    /**
     * rankNo is an Integer, and no order or tie rule is set here.
     */
    @Excel(name = "顺位", width = 15)
    @ApiModelProperty(value = "顺位")
    private Integer rankNo;
    @Excel(name = "顺位分", width = 15)
    @ApiModelProperty(value = "顺位分")
    private BigDecimal reward;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    /**
     * user is held in memory only, and inserts and updates ignore it.
     */
    @TableField(exist = false)
    private LoginUser user;
}
