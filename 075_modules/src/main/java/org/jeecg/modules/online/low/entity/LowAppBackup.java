/*
 * Holds one saved copy of an application's settings as a row of the low_app_backup table, with
 * originAppId pointing to the app it was copied from and backupTime, backupBy, backupNote and
 * backupKey describing the backup itself. MyBatis-Plus maps the fields to columns and, because of
 * ASSIGN_ID, fills a generated string id on insert when id is null. Lombok generates getters,
 * setters that return this so calls can be chained, and equals/hashCode over this class's fields
 * only. Fields with Excel annotations appear as columns in spreadsheet import/export, while
 * createBy and updateBy are left out of it. createTime and updateTime pass through JSON and
 * request binding as dates only, in GMT+8, whereas backupTime keeps hours, minutes and seconds.
 * Status fields such as starStatus, maintStatus, openStatus and delFlag are Integers holding 1 for
 * yes and 0 for no, so null means unset.
 */
package org.jeecg.modules.online.low.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: low_app_backup
 */
@Data
@TableName("low_app_backup")
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@Schema(description="low_app_backup")
public class LowAppBackup implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize with InvalidClassException, while adding or removing fields under the same id
     * still deserializes, with missing fields left at their defaults.
     */
    private static final long serialVersionUID = 1L;

	/**ID*/
	@TableId(type = IdType.ASSIGN_ID)
    @Schema(description = "ID")
	private String id;
	/**应用名称*/
	@Excel(name = "应用名称", width = 15)
    @Schema(description = "应用名称")
	private String appName;
	/**应用封面，填图片地址*/
	@Excel(name = "应用封面，填图片地址", width = 15)
    @Schema(description = "应用封面，填图片地址")
	private String appCoverImg;
	/**应用标签（用于分类应用）*/
	@Excel(name = "应用标签（用于分类应用）", width = 15)
    @Schema(description = "应用标签（用于分类应用）")
	private String appLabel;
	/**图标type（ant-design图标）*/
	@Excel(name = "图标type（ant-design图标）", width = 15)
    @Schema(description = "图标type（ant-design图标）")
	private String iconType;
	/**图标背景颜色（颜色固定，只存序号）*/
	@Excel(name = "图标背景颜色（颜色固定，只存序号）", width = 15)
    @Schema(description = "图标背景颜色（颜色固定，只存序号）")
	private String iconBackColor;
	/**排序位置*/
	@Excel(name = "排序位置", width = 15)
    @Schema(description = "排序位置")
	private Integer orderNum;
	/**创建时间*/
	@DateTimeFormat(pattern="yyyy-MM-dd")
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @Schema(description = "创建时间")
	private Date createTime;
	/**创建人*/
    @Schema(description = "创建人")
	private String createBy;
	/**修改时间*/
	@DateTimeFormat(pattern="yyyy-MM-dd")
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @Schema(description = "修改时间")
	private Date updateTime;
	/**修改人*/
    @Schema(description = "修改人")
	private String updateBy;
	/**tenantId*/
	@Excel(name = "tenantId", width = 15)
    @Schema(description = "tenantId")
	private Integer tenantId;
	/**应用说明*/
	@Excel(name = "应用说明", width = 15)
    @Schema(description = "应用说明")
	private String appNote;
	/**标星状态 1是 0否*/
	@Excel(name = "标星状态 1是 0否", width = 15)
    @Schema(description = "标星状态 1是 0否")
	private Integer starStatus;
	/**标星排序*/
	@Excel(name = "标星排序", width = 15)
    @Schema(description = "标星排序")
	private Integer starOrderNum;
	/**维护状态 1是 0否*/
	@Excel(name = "维护状态 1是 0否", width = 15)
    @Schema(description = "维护状态 1是 0否")
	private Integer maintStatus;
	/**维护说明*/
	@Excel(name = "维护说明", width = 15)
    @Schema(description = "维护说明")
	private String maintNote;
	/**应用开启状态 1是 0否*/
	@Excel(name = "应用开启状态 1是 0否", width = 15)
    @Schema(description = "应用开启状态 1是 0否")
	private Integer openStatus;
	/**应用删除状态 1是 0否*/
	@Excel(name = "应用删除状态 1是 0否", width = 15)
    @Schema(description = "应用删除状态 1是 0否")
	private Integer delFlag;
	/**备份来源id*/
	@Excel(name = "备份来源id", width = 15)
    @Schema(description = "备份来源id")
	private String originAppId;
	/**备份时间*/
	@Excel(name = "备份时间", width = 15, format = "yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @Schema(description = "备份时间")
	private Date backupTime;
	/**备份人*/
	@Excel(name = "备份人", width = 15)
    @Schema(description = "备份人")
	private String backupBy;
	/**备份说明*/
	@Excel(name = "备份说明", width = 15)
    @Schema(description = "备份说明")
	private String backupNote;
	/**备份key*/
	@Excel(name = "备份说明", width = 15)
	@Schema(description = "备份说明")
	private String backupKey;
}
