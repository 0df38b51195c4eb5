/*
 * Maps a row of eoa_chat_user through MyBatis-Plus and also carries fields marked exist = false,
 * which are never read from or written to that table but can be filled from joined query results
 * or request payloads. These fields cover grouping, group name and level, message target, type,
 * and a string creation time. Fields with @Excel take part in spreadsheet import and export as
 * 15-wide columns.
 */
package org.jeecg.modules.eoa.im.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Lombok's equals and hashCode cover every field, the non-persisted ones included, so two
 * instances of the same stored row compare unequal once their extra fields differ.
 */
@Data
@EqualsAndHashCode
@Accessors(chain = true)
@TableName("eoa_chat_user")
@ApiModel(value="eoa_chat_user对象", description="用户表")
@ToString
public class EoaChatUser {

	/**
	 * With ASSIGN_ID, a null id is filled with a generated key on insert.
	 */
	@TableId(type = IdType.ASSIGN_ID)
	@ApiModelProperty(value = "id")
	private  String id;

	/**账号ID*/
	@Excel(name = "账号ID", width = 15)
	@ApiModelProperty(value = "账号ID")
	private  String accountId;

	/**昵称*/
	@Excel(name = "昵称", width = 15)
	@ApiModelProperty(value = "昵称")
	private  String username;

	/**头像*/
	@Excel(name = "头像", width = 15)
	@ApiModelProperty(value = "头像")
	private  String avatar;

	/**签名*/
	@Excel(name = "签名", width = 15)
	@ApiModelProperty(value = "签名")
	private  String sign;

	/**在线状态*/
	@Excel(name = "在线状态", width = 15)
	@ApiModelProperty(value = "在线状态")
	private  String status;

	/**删除状态*/
	private Integer delFlag;

	/**
	 * birthday uses a date-only pattern, so JSON output drops any time of day and request values
	 * must look like yyyy-MM-dd.
	 */
	@JsonFormat(timezone="GMT+8", pattern="yyyy-MM-dd")
	@DateTimeFormat(pattern="yyyy-MM-dd")
	private Date birthday;

	/**性别*/
	private Integer sex;

	/**电子邮件*/
	private String email;

	/**电话*/
	private String phone;

	private String post;

	private String telephone;

	private String initSkin;

	// 分组ID
	@TableField(exist = false)
	private String groupingId;

	// 群或讨论组id
	@TableField(exist = false)
	private String groupId;

	// 群或讨论组名称
	@TableField(exist = false)
	private String groupName;

	// 消息接收方id
	@TableField(exist = false)
	private String msgTo;

	// 消息类型
	@TableField(exist = false)
	private String type;

	//用户创建时间
	@TableField(exist = false)
	private String createTime;

	/**群和讨论组级别*/
	@TableField(exist = false)
	private String groupLevel;

}
