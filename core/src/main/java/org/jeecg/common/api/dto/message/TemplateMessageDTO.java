/*
 * A serializable Lombok bean naming the template by templateCode and the values to fill it with in
 * templateParam, along with sender, receiver and title.
 */
package org.jeecg.common.api.dto.message;

import java.io.Serializable;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message made from a template of sys_message_template.
 */
@Data
@NoArgsConstructor
public class TemplateMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fromUser;
    private String toUser;
    private String title;
    private Map<String, Object> templateParam;
    private String templateCode;

    /**
     * Sets every field; BusTemplateMessageDTO's constructor calls this one and then adds its
     * business type and id.
     */
    public TemplateMessageDTO(String fromUser, String toUser, String title, Map<String, Object> templateParam, String templateCode) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.title = title;
        this.templateParam = templateParam;
        this.templateCode = templateCode;
    }
}
