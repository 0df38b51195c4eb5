package org.jeecg.modules.online.desform.mongo.model;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.online.desform.mongo.code.ListAction;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * @Description: 表单设置
 */

@Data
@Document("design_form_setting")
public class DesformSetting {

	@MongoId
	private String _id;

	/**
	 * 动作编码
	 * @see org.jeecg.modules.online.desform.mongo.code.ListAction
	 */
	private ListAction code;

	/**
	 * 表单编码
	 */
	private String desformCode;

	/**
	 * 是否启用
	 */
	private Boolean enabled;

	/**
	 * 当前用户对表单的权限
	 */
	private Integer userAuth;

	/**
	 * 表单权限
	 */
	private Integer viewAuth;

	/**
	 * 视图ID
	 */
	private List<String> viewIds;


    /** who saved the setting first and last, and when (kept as columns when the data lives in SQL) */
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
