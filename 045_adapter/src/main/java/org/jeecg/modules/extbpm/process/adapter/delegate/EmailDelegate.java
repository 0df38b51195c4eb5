/*
 * Activiti service task that copies the "title" and "content" process variables into a MessageDTO
 * and sends it through sysBaseAPI.sendTemplateMessage. The DTO carries only these two fields, and
 * the call matches the other delegates in this package.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailDelegate implements JavaDelegate {

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void execute(DelegateExecution delegateExecution) {
        // If a variable is absent, its field is left null and passed on as is.
        String title = (String)delegateExecution.getVariable("title",String.class);
        String content = (String)delegateExecution.getVariable("content",String.class);
        MessageDTO dto = new MessageDTO();
        dto.setTitle(title);
        dto.setContent(content);
        sysBaseAPI.sendTemplateMessage(dto);
    }
}
