/*
 * Acts as a Flowable execution listener that clears one process instance's data. It passes
 * redisUtil.removeAll three prefixes of the form 'flow:task:<family>:<instanceId>:' for the
 * get_data, form_data and redis_get_data families. The RedisUtil bean is looked up on the first
 * notify and kept in the field.
 */
package org.jeecg.modules.minides.listener;

import java.text.MessageFormat;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;

/**
 * 删除流程相关redis数据⚡⚡⚡
 *
 */
public class ProcessEndRemoveRedisListener implements ExecutionListener {

	private RedisUtil redisUtil;

	@Override
	public void notify(DelegateExecution execution) {
		// The lookup happens only while the field is null, so each listener instance fetches the
		// bean once.
		if (redisUtil == null) {
			this.redisUtil = (RedisUtil) SpringContextUtils.getBean("redisUtil");
		}
		String processInstanceId = execution.getProcessInstanceId();
		//流程环节获取数据Key
		String getDataKey = MessageFormat.format("flow:task:get_data:{0}:{1}",processInstanceId,"*");
		// Removing "*" leaves the instance prefix with its trailing colon. For example, id "42" gives
		// "flow:task:get_data:42:".
		getDataKey = getDataKey.replace("*","");
		//流程环节获取表单数据Key
		String formDataKey = MessageFormat.format("flow:task:form_data:{0}:{1}",processInstanceId,"*");
		formDataKey = formDataKey.replace("*","");
		//流程环节获取redis中的数据Key
		String redisFormDataKey = MessageFormat.format("flow:task:redis_get_data:{0}:{1}",processInstanceId,"*");
		redisFormDataKey = redisFormDataKey.replace("*","");
		//移除所有数据
		redisUtil.removeAll(getDataKey);
		redisUtil.removeAll(formDataKey);
		redisUtil.removeAll(redisFormDataKey);
	}
}
