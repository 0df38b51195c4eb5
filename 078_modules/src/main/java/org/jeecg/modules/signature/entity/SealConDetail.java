package org.jeecg.modules.signature.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: seal_con_detail
 */
@Data
@TableName("seal_con_detail")
@ApiModel(value = "seal_con_detail对象", description = "seal_con_detail")
@Accessors(chain = true)
public class SealConDetail implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * 印章详情id
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "印章详情id")
    private String id;

    /**
     * 印章id
     */
    @Excel(name = "印章id", width = 15)
    @ApiModelProperty(value = "印章id")
    private String sealConId;

    /**
     * 印章存储路径
     */
    @Excel(name = "印章存储路径", width = 15)
    @ApiModelProperty(value = "印章存储路径")
    private String sealPath;

    /**
     * 印章名称
     */
    @Excel(name = "印章名称", width = 15)
    @ApiModelProperty(value = "印章名称")
    private String sealName;

    /**
     * 印章主体内容
     */
    @Excel(name = "印章主体内容", width = 15)
    @ApiModelProperty(value = "印章主体内容")
    private String sealContent;
    /**
     * 印章类型（0个人印章；1公章；2合同专用章；3发票专用章；4财务专用章；5人事专用章）
     */
    @Excel(name = "印章类型（0个人印章；1公章；2合同专用章；3发票专用章；4财务专用章；5人事专用章）", width = 15)
    @ApiModelProperty(value = "印章类型（0个人印章；1公章；2合同专用章；3发票专用章；4财务专用章；5人事专用章）")
    private Integer sealType;
    /**
     * 印章规则（1:无;2:带”印”）
     */
    @Excel(name = "印章规则（1:无;2:带”印”", width = 15)
    @ApiModelProperty(value = "印章规则（1:无;2:带”印”")
    private Integer sealRule;
    /**
     * 印章样式（1:矩形章-带框；2矩形章-不带框；3方形左大字-带框；4方形左大字-不带框；5方形右大字-带框；6方形右大字-不带框；11圆形章-不带星；22圆形章-带星；13椭圆章；21圆形章-不带星；22圆形章-带星；31椭圆章；41圆形章-不带星；42圆形章-带星；51圆形章-不带星；52圆形章-带星；53椭圆章；）
     */
    @Excel(name = "印章样式（1:矩形章-带框；2矩形章-不带框；3方形左大字-带框；4方形左大字-不带框；5方形右大字-带框；6方形右大字-不带框；11圆形章-不带星；22圆形章-带星；13椭圆章；21圆形章-不带星；22圆形章-带星；31椭圆章；41圆形章-不带星；42圆形章-带星；51圆形章-不带星；52圆形章-带星；53椭圆章；）", width = 15)
    @ApiModelProperty(value = "印章样式（1:矩形章-带框；2矩形章-不带框；3方形左大字-带框；4方形左大字-不带框；5方形右大字-带框；6方形右大字-不带框；11圆形章-不带星；22圆形章-带星；13椭圆章；21圆形章-不带星；22圆形章-带星；31椭圆章；41圆形章-不带星；42圆形章-带星；51圆形章-不带星；52圆形章-带星；53椭圆章；）")
    private Integer sealStyle;
    /**
     * 印章横向文
     */
    @Excel(name = "印章横向文", width = 15)
    @ApiModelProperty(value = "印章横向文")
    private String sealTransverse;
    /**
     * 印章横向数字
     */
    @Excel(name = "印章横向数字", width = 15)
    @ApiModelProperty(value = "印章横向数字")
    private String sealNumber;
    /**
     * 印章下弦文
     */
    @Excel(name = "印章下弦文", width = 15)
    @ApiModelProperty(value = "印章下弦文")
    private String sealLower;
    /**
     * 印章颜色（1代表红色，2代表黑色，3代表蓝色）
     */
    @Excel(name = "印章颜色（1代表红色，2代表黑色，3代表蓝色）", width = 15)
    @ApiModelProperty(value = "印章颜色（1代表红色，2代表黑色，3代表蓝色）")
    private Integer sealColor;
    /**
     * 印章颜色透明度
     */
    @Excel(name = "印章颜色透明度", width = 15)
    @ApiModelProperty(value = "印章颜色透明度")
    private Integer sealOpacity;
    /**
     * 创建时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;
    /**
     * 修改时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "修改时间")
    private Date updateTime;
}
