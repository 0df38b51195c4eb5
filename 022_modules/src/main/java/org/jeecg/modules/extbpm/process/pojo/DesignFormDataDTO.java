/*
 * Holds one design-form data record: its raw data as a JSON string plus a linked online form code
 * and data id.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class DesignFormDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**主键id*/
    private String id;
    /**表单id*/
    private String desformId;
	/**表单编码*/
	private String desformCode;
	/**表单名称*/
	private String desformName;
	/**表单所有数据*/
	private String desformDataJson;
	/**在线表单编码 */
	private String onlineFormCode;
	/**在线表单数据id*/
	private String onlineFormDataId;
}
