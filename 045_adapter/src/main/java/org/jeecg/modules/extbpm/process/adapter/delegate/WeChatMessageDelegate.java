/*
 * Activiti service task that sends a message: execute reads the "title" and "content" process
 * variables, sets them on a fresh MessageDTO and calls sysBaseAPI.sendTemplateMessage. The send
 * call is the same as in the other delegates here.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WeChatMessageDelegate implements JavaDelegate {

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void execute(DelegateExecution delegateExecution) {
        String title = (String)delegateExecution.getVariable("title",String.class);
        String content = (String)delegateExecution.getVariable("content",String.class);
        // A new DTO per execution, so no state is shared between process instances.
        MessageDTO dto = new MessageDTO();
        dto.setTitle(title);
        dto.setContent(content);
        sysBaseAPI.sendTemplateMessage(dto);
    }
}
