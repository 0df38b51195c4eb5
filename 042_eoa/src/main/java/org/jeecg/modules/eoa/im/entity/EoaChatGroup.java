package org.jeecg.modules.eoa.im.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 群 组
 *
 *
 */
@Data
@TableName("eoa_chat_group")
@ApiModel(value="eoa_chat_group对象", description="组")
@Accessors(chain = true)
public class EoaChatGroup {
    
	/**id*/
	@TableId(type = IdType.ASSIGN_ID)
	@ApiModelProperty(value = "id")
	private java.lang.String id;
	/**群和讨论组名称*/
	@Excel(name = "群和讨论组名称", width = 15)
	@ApiModelProperty(value = "群和讨论组名称")
	private java.lang.String groupName;
	/**创建用户*/
	@Excel(name = "创建用户", width = 15)
	@ApiModelProperty(value = "创建用户")
	private java.lang.String userId;
	/**（1 讨论组 2 群）*/
	@Excel(name = "（1 讨论组 2 群）", width = 15)
	@ApiModelProperty(value = "（1 讨论组 2 群）")
	private java.lang.String type;
	/**头像*/
	private java.lang.String avatar;
	/**群介绍*/
	private java.lang.String groupIntroduce;
	/**是否加入验证*/
	private java.lang.String isVerify;
	/**是否有群邀请码*/
	private java.lang.String izInvitation;
	/**创建时间*/
	private java.util.Date createTime;
	/**租户ID*/
	private java.lang.Integer tenantId;

}
