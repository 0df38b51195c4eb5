/*
 * Carries a form's process settings: the form's code, name and data id, the process name and type,
 * a title expression and two icon values.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 表单流程定义扩展信息
 *
 */
@Data
public class DesFormFlowDTO implements Serializable {

	/**
	 * A fixed serialVersionUID stops Java from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**id*/
	private String id;
	/**表单编码*/
	private String desformCode;
	/**表单名称*/
	private String desformName;
	/**表单数据id*/
	private String desformDataId;
	/**流程名称*/
	private String procName;
	/**流程类型*/
	private String procType;
	/**标题表达式*/
	private String titleExp;
	/**图标名称*/
	private String iconName;
	/**图标*/
	private String appIcon;
 }
