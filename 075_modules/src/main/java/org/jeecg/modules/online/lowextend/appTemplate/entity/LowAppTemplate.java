/*
 * Describes one app template row in the low_app_template table, with its descriptive text, media
 * links, review state, publish flag, usage counters, tenant and audit fields. MyBatis-Plus fills
 * the id on insert through its ASSIGN_ID generator. Because delFlag carries @TableLogic, its
 * delete methods update that flag instead of removing the row, and its generated queries skip rows
 * flagged as deleted. Fields with @Excel become columns in Excel import and export, while the
 * create and update audit fields have none and stay out. Dates are written to JSON and read from
 * request parameters in the pattern yyyy-MM-dd HH:mm:ss, with JSON output set to GMT+8. Lombok
 * generates the accessors, and chained setters return this, as in new
 * LowAppTemplate().setTitle(t).setStatus(0).
 */
package org.jeecg.modules.online.lowextend.appTemplate.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.jeecg.common.aspect.annotation.Dict;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * App模板
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Schema(description="low_app_template")
@Accessors(chain = true)
@TableName("low_app_template")
public class LowAppTemplate implements Serializable {
    /**
     * Java serialization compares this value when reading an object back and rejects data written
     * under a different value with InvalidClassException. Keeping it at 1L lets stored or
     * transmitted instances still load after fields are added. Changing it breaks every copy
     * already serialized.
     */
    private static final long serialVersionUID = 1L;

    /**主键id*/
    @TableId(type = IdType.ASSIGN_ID)
    @Schema(description = "主键id")
    private String id;
    /**标题*/
    @Excel(name = "标题", width = 15)
    @Schema(description = "标题")
    private String title;
    /**副标题*/
    @Excel(name = "副标题", width = 15)
    @Schema(description = "副标题")
    private String subTitle;
    /**类别*/
    @Excel(name = "类别", width = 15)
     @Schema(description = "类别")
      @Dict(dicCode = "template_category")
    private String category;
    /**行业*/
    @Excel(name = "行业", width = 15)
     @Schema(description = "行业")
      @Dict(dicCode = "template_industry")
    private String industry;
    /**模版标签*/
    @Excel(name = "模版标签", width = 15)
     @Schema(description = "模版标签")
    private String tag;
    /**封面图*/
    @Excel(name = "封面图", width = 15)
     @Schema(description = "封面图")
    private String coverUrl;
    /**模版详情介绍*/
    @Excel(name = "模版详情介绍", width = 15)
     @Schema(description = "模版详情介绍")
    private String introduce;
    /**模版详情轮播图*/
    @Excel(name = "模版详情轮播图", width = 15)
     @Schema(description = "模版详情轮播图")
    private String rotationPics;
    /**模版视频简介*/
    @Excel(name = "模版视频简介", width = 15)
     @Schema(description = "模版视频简介")
    private String videoUrl;
    /**针对审核完的模版，客户自主控制上架/下架（0-否，1-是）*/
    @Excel(name = "针对审核完的模版，客户自主控制上架/下架（0-否，1-是）", width = 15)
     @Schema(description = "针对审核完的模版，客户自主控制上架/下架（0-否，1-是）")
    private Integer izPublish;
    /**发布时间*/
    @Excel(name = "发布时间", width = 20, format="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
     @Schema(description = "发布时间")
    private Date publishTime;
    /**审核未通过原因*/
    @Excel(name = "审核未通过原因", width = 15)
     @Schema(description = "审核未通过原因")
    private String rejectCause;
    /**状态(0-草稿，1审核中, 2-审核通过,-1 未通过)*/
    @Excel(name = "状态(0-草稿，1审核中, 2-审核通过,-1 未通过)", width = 15)
     @Schema(description = "状态(0-草稿，1审核中, 2-审核通过,-1 未通过)")
    private Integer status;
    /**绑定应用id*/
    @Excel(name = "绑定应用id", width = 15)
     @Schema(description = "绑定应用id")
    private String bindLowAppId;
    /**下载次数*/
    @Excel(name = "下载次数", width = 15)
     @Schema(description = "下载次数")
    private Integer downloadNum;
    /**点赞次数*/
    @Excel(name = "点赞次数", width = 15)
     @Schema(description = "点赞次数")
    private Integer likeNum;
    /**评分次数*/
    @Excel(name = "评分次数", width = 15)
     @Schema(description = "评分次数")
    private Integer rateNum;
    /**综合评分*/
    @Excel(name = "综合评分", width = 15)
     @Schema(description = "综合评分")
    private Integer rate;
    /**删除状态(0-正常,1-已删除)*/
    @Excel(name = "删除状态(0-正常,1-已删除)", width = 15)
     @Schema(description = "删除状态(0-正常,1-已删除)")
    @TableLogic
    private Integer delFlag;
    /**租户id*/
    @Excel(name = "租户id", width = 15)
     @Schema(description = "租户id")
    private Integer tenantId;
    /**创建人*/
     @Schema(description = "创建人")
    private String createBy;
    /**创建时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
     @Schema(description = "创建时间")
    private Date createTime;
    /**更新人*/
     @Schema(description = "更新人")
    private String updateBy;
    /**更新时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
     @Schema(description = "更新时间")
    private Date updateTime;
}
