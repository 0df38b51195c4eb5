/*
 * Carries one bar-chart point as an x label and a y value, both strings; Lombok's chaining setters
 * let it be built in a single expression.
 */
package org.jeecg.modules.mahjong.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 柱形图数据
 *
 */
@Data
@Accessors(chain = true)
@ApiModel(value = "柱形图数据", description = "柱形图数据")
public class MahjongBarDataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "x")
    private String x;
    @ApiModelProperty(value = "y")
    private String y;

}
