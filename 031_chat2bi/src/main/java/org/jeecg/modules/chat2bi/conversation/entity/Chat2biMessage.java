package org.jeecg.modules.chat2bi.conversation.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A message of a conversation (table chat2bi_message), in its order. */
@Data
public class Chat2biMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String conversationId;
    private String role;
    private String content;
    private String msgJson;
    private Integer sortNo;
    private Date createTime;
}
