/*
 * Holds one service-task builder that never returns a list: every call throws JeecgBootException
 * with a fixed message.
 */
package org.jeecg.modules.extbpm.process.adapter.element;

import java.util.List;

import org.activiti.bpmn.model.ServiceTask;
import org.jeecg.common.exception.JeecgBootException;

/**
 * 服务任务（尚未实现，调用即抛出异常）
 *
 */
public class StubTaskConverter {

	public static List<ServiceTask> notImplemented() {
		throw new JeecgBootException("对不起，该方法暂未实现");
	}
}
