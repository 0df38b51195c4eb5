/*
 * Maps a row of eoa_chat_user_group that ties one userId to one groupId, with that member's
 * izDisturb setting and groupLevel held as strings.
 */
package org.jeecg.modules.eoa.im.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * equals and hashCode include id, so two rows for the same group and user still compare unequal,
 * and nothing in this class stops such a pair from being stored twice.
 */
@Data
@EqualsAndHashCode
@Accessors(chain = true)
@TableName("eoa_chat_user_group")
@ApiModel(value="eoa_chat_user_group对象", description="群和讨论组表成员表")
@ToString
public class EoaChatUserGroup{

	/**
	 * A null id is filled with a generated key by MyBatis-Plus on insert.
	 */
	@TableId(type = IdType.ASSIGN_ID)
	@ApiModelProperty(value = "id")
	private String id;

	/**群或讨论组id*/
	@Excel(name = "群或讨论组id", width = 15)
	@ApiModelProperty(value = "群或讨论组id")
	private String groupId;

	/**组成员*/
	@Excel(name = "组成员", width = 15)
	@ApiModelProperty(value = "组成员")
	private String userId;

	/**消息免打扰(0否 1 是)*/
	@Excel(name = "消息免打扰(0否 1 是)", width = 15)
	@ApiModelProperty(value = "消息免打扰(0否 1 是)")
	private String izDisturb;

	/**级别[member:普通成员;admin:管理员;leader:群主;]*/
	@Excel(name = "级别[member:普通成员;admin:管理员;leader:群主;]", width = 15)
	@ApiModelProperty(value = "级别[member:普通成员;admin:管理员;leader:群主;]")
	private String groupLevel;

	/**
	 * Unlike the other entities' dates, this field has no format annotation, so its JSON form
	 * follows the serializer's default Date handling.
	 */
	private Date createTime;

}
