package org.jeecg.modules.jmreport.bigscreen.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 大屏报表
 */
@Data
@Accessors(chain = true)
@TableName("jmreport_big_screen")
@ApiModel(value="jmreport-big-screen对象", description="大屏报表")
public class BigScreen {

    /**
     * ID
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "ID")
    private String id;

    /**
     * 大屏名字
     */
    @Excel(name = "大屏名字", width = 15)
    @ApiModelProperty(value = "大屏名字")
    private String screenName;

    /**
     * 简介
     */
    @Excel(name = "简介", width = 15)
    @ApiModelProperty(value = "简介")
    private String screenDescribe;

    /**
     * 背景图
     */
    @Excel(name = "背景图", width = 15)
    @ApiModelProperty(value = "背景图")
    private String imageUrl;

    /**
     * 状态
     */
    @Excel(name = "状态", width = 15)
    @ApiModelProperty(value = "状态")
    private Integer status;

    /**
     * 大屏主配置JSON
     */
    @Excel(name = "大屏主配置JSON", width = 15)
    @ApiModelProperty(value = "大屏主配置JSON")
    private String desScreenMainJson;

    /**
     * 大屏组件设计JSON
     */
    @Excel(name = "大屏组件设计JSON", width = 15)
    @ApiModelProperty(value = "大屏组件设计JSON")
    private String desScreenItemJson;

    /**
     * 大屏类型
     */
    @Excel(name = "大屏类型", width = 15)
    @ApiModelProperty(value = "大屏类型")
    private String type;

    /**
     * 分类
     */
    @ApiModelProperty(value = "分类")
    @TableField(exist = false)
    private String category;

    /**
     * 缩略图
     */
    @Excel(name = "缩略图", width = 15)
    @ApiModelProperty(value = "缩略图")
    private String thumbnail;

    /**
     * 创建人
     */
    @Excel(name = "创建人", width = 15)
    @ApiModelProperty(value = "创建人")
    private String createBy;

    /**
     * 创建时间
     */
    @Excel(name = "创建时间", width = 15)
    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    /**
     * 修改人
     */
    @Excel(name = "修改人", width = 15)
    @ApiModelProperty(value = "修改人")
    private String updateBy;

    /**
     * 修改时间
     */
    @Excel(name = "修改时间", width = 15)
    @ApiModelProperty(value = "修改时间")
    private Date updateTime;

    /**
     * 删除标识
     */
    @Excel(name = "删除标识", width = 15)
    @ApiModelProperty(value = "删除标识")
    private Integer delFlag;

    /**
     * 保护密码
     */
    @Excel(name = "保护密码", width = 15)
    @ApiModelProperty(value = "保护密码")
    private String protectionCode;

    /**
     * 访问次数
     */
    @Excel(name = "访问次数", width = 15)
    @ApiModelProperty(value = "访问次数")
    private Integer visitsNum;

    /**
     * 大屏名字
     */
    @ApiModelProperty(value = "大屏名字")
    @TableField(exist = false)
    private String title;

    /**
     * 保护密码
     */
    @ApiModelProperty(value = "保护密码")
    @TableField(exist = false)
    private String password;

    /**
     * 大屏宽度
     */
    @ApiModelProperty(value = "大屏宽度")
    @TableField(exist = false)
    private String width;

    /**
     * 大屏高度
     */
    @ApiModelProperty(value = "大屏高度")
    @TableField(exist = false)
    private String height;
    /**
     * 大屏背景图片
     */
    @ApiModelProperty(value = "大屏背景图片")
    @TableField(exist = false)
    private String backgroundImage;

}
