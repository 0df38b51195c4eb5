/*
 * Maps a row of the low_app table through MyBatis-Plus, with Lombok generating accessors and
 * setters that return this for chaining. Three helpers manage its lifecycle: initCreateValue sets
 * defaults for a new app, setDeleteInfo records a soft delete, and clearDefaultField wipes the id
 * and audit fields before a copy is saved.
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
import lombok.experimental.Accessors;

import org.jeecg.common.constant.CommonConstant;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: low_app
 */
@Data
@TableName("low_app")
@Accessors(chain = true)
@Schema(description="low_app")
public class LowApp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**ID*/
	@Schema(description = "ID")
	@TableId(type = IdType.ASSIGN_ID)
	private String id;

	/**应用名称*/
	@Excel(name = "应用名称", width = 15)
	@Schema(description = "应用名称")
	private String appName;

	/**应用封面，填图片地址*/
	@Excel(name = "应用封面，填图片地址", width = 15)
	@Schema(description = "应用封面，填图片地址")
	private String appCoverImg;

	/**应用标签*/
	@Excel(name = "应用标签", width = 15)
	@Schema(description = "应用标签")
	private String appLabel;

	/**图标*/
	@Excel(name = "图标", width = 15)
	@Schema(description = "图标")
	private String iconType;

	/**图标背景颜色*/
	@Excel(name = "图标背景颜色", width = 15)
	@Schema(description = "图标背景颜色")
	private String iconBackColor;

	/**排序位置*/
	@Excel(name = "排序位置", width = 15)
	@Schema(description = "排序位置")
	private Integer orderNum;

	/**创建时间*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
	@DateTimeFormat(pattern="yyyy-MM-dd")
	@Schema(description = "创建时间")
	private Date createTime;

	/**创建人*/
	@Schema(description = "创建人")
	private String createBy;

	/**修改时间*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
	@DateTimeFormat(pattern="yyyy-MM-dd")
	@Schema(description = "修改时间")
	private Date updateTime;

	/**修改人*/
	@Schema(description = "修改人")
	private String updateBy;

	/**租户ID*/
	@Schema(description = "租户ID")
	private Integer tenantId;
	/**描述*/
	private String appNote;
	/**收藏状态*/
	private Integer starStatus;
	/**收藏序号*/
	private Integer starOrderNum;
	/**所属人ID*/
	private String ownerId;
	/**维护状态*/
	private Integer maintStatus;
	/**维护信息*/
	private String maintNote;
	/**打开状态*/
	private Integer openStatus;
	/**是否删除*/
	private Integer delFlag;
	/**删除人*/
	@Schema(description = "删除人")
	private String deleteBy;
	/**删除时间*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@Schema(description = "删除时间")
	private Date deleteTime;
	/**
	 * Marked transient, so Java serialization of this object skips it.
	 */
	private transient Boolean hasAdmin;

	/**
	 * Defaults for a new app are not deleted, maintenance and star status 0, and open status 1;
	 * id, audit and tenant fields are left as they are.
	 */
	public void initCreateValue() {
		this.delFlag = CommonConstant.DEL_FLAG_0;
		this.maintStatus = 0;
		this.starStatus = 0;
		openStatus = 1;
	}

	/**
	 * Only sets the flag, deleteBy and the current time on this object. deleteTime keeps seconds
	 * in JSON, while createTime and updateTime are written as dates only.
	 */
	public void setDeleteInfo(String loginName) {
		this.delFlag = CommonConstant.DEL_FLAG_1;
		deleteBy = loginName;
		deleteTime = new Date();
	}
	public void clearDefaultField() {
		// A null id lets ASSIGN_ID generate a fresh id on insert, so a copied record does not
		// reuse its source's key or audit values.
		this.id = null;
		this.createBy = null;
		this.createTime = null;
		this.updateBy = null;
		this.updateTime = null;
	}
}
