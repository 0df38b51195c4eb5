package org.jeecg.modules.chat2bi.conversation.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/** A saved conversation with an assistant (table chat2bi_conversation); messages are its rows of chat2bi_message. */
@Data
public class Chat2biConversation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String assistantId;
    private String domainId;
    private String title;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
    private List<Chat2biMessage> messages;
}
