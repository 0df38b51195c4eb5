/*
 * Holds per-user win and loss figures: the user id and its LoginUser, the number of games, and the
 * total, won and lost scores as BigDecimal. Lombok generates the accessors with chaining setters,
 * and the class is Serializable with a fixed version id.
 */
package org.jeecg.modules.mahjong.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecg.common.system.vo.LoginUser;

/**
 * 克制数据
 *
 */
@Data
@Accessors(chain = true)
@ApiModel(value = "克制数据", description = "克制数据")
public class MahjongWinDataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "用户Id")
    private String userId;
    @ApiModelProperty(value = "用户")
    private LoginUser user;
    @ApiModelProperty(value = "场次")
    private Integer countGame;
    @ApiModelProperty(value = "总得分")
    private BigDecimal playerTotalScore;
    @ApiModelProperty(value = "赢分")
    private BigDecimal playerWinScore;
    @ApiModelProperty(value = "输分")
    private BigDecimal playerLoseScore;

}
