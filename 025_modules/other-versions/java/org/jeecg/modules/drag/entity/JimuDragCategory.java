/*
 * Describes one node of a category tree: a generated string key, a link to its parent, a leaf
 * marker (0 no, 1 yes) and the source type it groups, plus audit, tenant and deletion columns.
 * Lombok supplies the accessors, equals, hashCode and toString, and the chained setters return the
 * object itself so that calls can be strung together.
 */
package org.jeecg.modules.drag.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@ApiModel(value = "jimu_report_category对象", description = "目录")
@Accessors(chain = true)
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
	/**创建人*/
	@ApiModelProperty(value = "创建人")
	private String createBy;
	/**创建时间*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
	@ApiModelProperty(value = "创建时间")
	private Date createTime;
	/**更新人*/
	@ApiModelProperty(value = "更新人")
	private String updateBy;
	/**更新时间*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
	@ApiModelProperty(value = "更新时间")
	private Date updateTime;
	/**租户id*/
	@Excel(name = "租户id", width = 15)
	@ApiModelProperty(value = "租户id")
	private Integer tenantId;
	/**
	 * This field has no Excel or API annotation, so it appears neither in exports nor in the API
	 * model description.
	 */
	private Integer delFlag;
}
