/*
 * On each pass of the process through its service task, execute takes the "title" and "content"
 * variables, puts them into a new MessageDTO and hands it to sysBaseAPI.sendTemplateMessage, with
 * no other field set.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemMessageDelegate implements JavaDelegate {

    /**
     * Injected by Spring, so it is set only when the engine uses the Spring bean rather than
     * building the class itself.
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
