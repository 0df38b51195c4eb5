package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程节点实体类
 *
 */
@Data
public class BizTaskDTO implements Serializable {
	/**
	 * Fixed at 1. The Boolean flags are wrappers, so null means unset, which is distinct from
	 * false.
	 */
	private static final long serialVersionUID = 1L;
	/**节点id 或 key*/
	private String id;
	/**任务名*/
	private String taskName;
	/**任务id*/
	private String taskId;
	/**任务领取标识*/
	private Boolean taskClaimFlag;
	/**当前流程定义 ID*/
	private String procDefId;
	/**流程是否处于暂停状态*/
	private Boolean suspendFlag;
	/**流程实例id*/
	private String procInstId;
}
