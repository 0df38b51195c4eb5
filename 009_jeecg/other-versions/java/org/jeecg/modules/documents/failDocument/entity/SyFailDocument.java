package org.jeecg.modules.documents.failDocument.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 失败单据汇总表
 */
@Data
@TableName("sy_fail_document")
@Accessors(chain = true)
@ApiModel(value = "sy_fail_document对象", description = "失败单据汇总表")
@ToString
@EqualsAndHashCode
public class SyFailDocument {

    /**
     * 主键
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "主键")
    private String id;
    /**
     * 单据类型
     */

    @Excel(name = "单据类型", width = 15)
    @ApiModelProperty(value = "单据类型")
    private String documentType;
    /**
     * 单据号
     */

    @Excel(name = "单据号", width = 15)
    @ApiModelProperty(value = "单据号")
    private String documentNo;
    /**
     * 单据日期
     */

    @Excel(name = "单据日期", width = 15)
    @ApiModelProperty(value = "单据日期")
    private String documentDate;
    /**
     * 单据状态（0失败，1成功）
     */

    @Excel(name = "单据状态（0失败，1成功）", width = 15)
    @ApiModelProperty(value = "单据状态（0失败，1成功）")
    private String documentStatus;
    /**
     * 原因
     */

    @Excel(name = "原因", width = 15)
    @ApiModelProperty(value = "原因")
    private Object reason;
}
