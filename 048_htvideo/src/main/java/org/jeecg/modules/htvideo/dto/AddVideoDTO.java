/*
 * Request body for adding or updating a video, checked with Bean Validation. The id checks belong
 * to UpdateGroup and run only when that group is requested; all other checks sit in the default
 * group. List-like fields are single comma-separated strings. Lombok @Data supplies the accessors,
 * equals, hashCode and toString.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.Data;

import org.jeecg.modules.htvideo.groups.UpdateGroup;

@Data
@ApiModel("添加视频")
public class AddVideoDTO implements Serializable {

    @ApiModelProperty("视频id")
    @NotNull(message = "视频id不能为空", groups = UpdateGroup.class)
    @Min(value = 1, message = "视频id必须大于0", groups = UpdateGroup.class)
    private Long id;

    @ApiModelProperty("标题")
    @NotBlank(message = "标题不能为空")
    private String title;

    @ApiModelProperty("番号")
    private String vodSub;

    @ApiModelProperty("封面图地址")
    @NotBlank(message = "封面图地址不能为空")
    private String img;

    @ApiModelProperty("简介")
    private String description;

    @ApiModelProperty("标签，多个逗号分割")
    private String tags;

    @ApiModelProperty("拓展分类标签ID，多个逗号分割")
    private String extendTypes;

    @ApiModelProperty("拓展分类标签名称，多个逗号分割")
    private String extendTypeNames;

    @ApiModelProperty("演员，多个逗号分割")
    private String author;

    @ApiModelProperty("播放地址")
    @NotBlank(message = "播放地址不能为空")
    private String playUrl;

    @ApiModelProperty("下载地址")
    @NotBlank(message = "下载地址不能为空")
    private String downUrl;

    @ApiModelProperty("视频时长，单位秒")
    @Positive(message = "视频时长必须大于0")
    private Integer duration;

    @ApiModelProperty("分类id")
    @NotNull(message = "分类id不能为空")
    private Integer typeId;

    @ApiModelProperty("视频长短类型，0-长视频，1-短视频")
    @NotNull(message = "视频长短类型不能为空")
    private Integer longOrShort;

    @ApiModelProperty("视频类型，1-免费，2-vip，3-元宝")
    @NotNull(message = "视频类型不能为空")
    private Integer unlockType;

    /**
     * Starts at 0.0 when the client omits it.
     */
    @ApiModelProperty("购买所需元宝数，unlockType=3时必须>0")
    private Double buyPrice = 0d;

    @ApiModelProperty("上架/下架 标志，（0 正常 1 已删除）")
    @NotNull(message = "上架/下架标志不能为空")
    private Integer delFlag = 1;

    @ApiModelProperty("评分>0")
    private Double score;

    @ApiModelProperty("精选标识，0-非精选，1-精选")
    private Integer recommend;

}
