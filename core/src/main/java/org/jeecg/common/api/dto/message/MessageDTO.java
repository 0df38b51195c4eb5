/*
 * A serializable Lombok bean; besides sender, receivers, title and content it carries copy
 * receivers, a send-to-all flag, a template code with its data, mail lists, a process instance id
 * and a source.
 */
package org.jeecg.common.api.dto.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message to users (system notice, mail, ...), stored as a row of sys_announcement.
 */
@Data
@NoArgsConstructor
public class MessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fromUser;
    private String toUser;
    private String copyToUser;
    private Boolean toAll;
    private String title;
    private String content;
    private String category;
    private String type;
    private String templateCode;
    private Map<String, Object> data;
    private Boolean isMarkdown;
    private String agType;
    private String procInsId;
    private String source;
    private List<String> toEmailList;
    private List<String> ccEmailList;

    /**
     * Sets only the four basic fields; every other field, toAll and isMarkdown included, stays
     * null until set, so readers of these Booleans have to handle null.
     */
    public MessageDTO(String fromUser, String toUser, String title, String content) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.title = title;
        this.content = content;
    }
}
