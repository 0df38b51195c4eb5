/*
 * Runs as an Activiti service task: execute reads the process variables "title" and "content",
 * wraps them in a MessageDTO and passes it to sysBaseAPI.sendTemplateMessage. Only title and
 * content are set, so nothing here selects a channel.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DingMessageDelegate implements JavaDelegate {

    /**
     * Filled by Spring, so it is set only when the engine obtains this delegate as a Spring bean.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void execute(DelegateExecution delegateExecution) {
        String title = (String)delegateExecution.getVariable("title",String.class);
        String content = (String)delegateExecution.getVariable("content",String.class);
        MessageDTO dto = new MessageDTO();
        dto.setTitle(title);
        dto.setContent(content);
        sysBaseAPI.sendTemplateMessage(dto);
    }
}
