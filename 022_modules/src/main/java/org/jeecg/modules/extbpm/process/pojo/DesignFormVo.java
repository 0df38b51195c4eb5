/*
 * Describes a design form by its code, name and icon, together with an application id and name.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 设计表单扩展类
 *
 */
@Data
public class DesignFormVo implements Serializable {
	/**
	 * A fixed serialVersionUID stops Java from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
    /**表单编码*/
    private String desformCode;
	/**表单名称*/
	private String desformName;
	/**表单图标*/
	private String desformIcon;
    /**应用id*/
    private String lowAppId;
    /**应用名称*/
    private String lowAppName;
}
