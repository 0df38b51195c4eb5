/*
 * Models one node of a category tree that groups items by source type (report, screen or drag),
 * linked to its parent by parentId and flagged as leaf or not. Lombok's chained accessors return
 * the object from each setter, so several setters can run in one expression. The @Excel
 * annotations mark the columns used in spreadsheet import and export. Audit fields, tenant id,
 * delete flag and sort order travel with each row.
 */
package org.jeecg.modules.drag.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecgframework.minidao.annotation.Transient;
import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

@ApiModel(value = "jimu_report_category对象", description = "目录")
@Data
@Accessors(chain = true)
@ToString
public class JimuDragCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    /**主键*/
    @TableId(type = IdType.ID_WORKER)
    @ApiModelProperty(value = "主键")
    private String id;
    /**分类名称*/
    @Excel(name = "分类名称", width = 15)
    @ApiModelProperty(value = "分类名称")
    private String name;
    /**父级id*/
    @Excel(name = "父级id", width = 15)
    @ApiModelProperty(value = "父级id")
    private String parentId;
    /**是否为叶子节点(0 否 1是)*/
    @Excel(name = "是否为叶子节点(0 否 1是)", width = 15)
    @ApiModelProperty(value = "是否为叶子节点(0 否 1是)")
    private Integer izLeaf;
    /**来源类型( report 积木报表 screen 大屏  drag 仪表盘)*/
    @Excel(name = "来源类型( report 积木报表 screen 大屏  drag 仪表盘)", width = 15)
    @ApiModelProperty(value = "来源类型( report 积木报表 screen 大屏  drag 仪表盘)")
    private String sourceType;
    
    @ApiModelProperty(value = "创建人")
    private String createBy;
   
    /**
     * Creation and update times use a date-only pattern in GMT+8, so the time of day is left out
     * of JSON output and request binding.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;
   
    @ApiModelProperty(value = "更新人")
    private String updateBy;
   
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    @ApiModelProperty(value = "更新时间")
    private Date updateTime;

    /**租户id*/
    @Excel(name = "租户id", width = 15)
    @ApiModelProperty(value = "租户id")
    private Integer tenantId;
    private Integer delFlag;
    /**排序号*/
    private Integer sortNo;
    @Transient
    private String dragType;
}
