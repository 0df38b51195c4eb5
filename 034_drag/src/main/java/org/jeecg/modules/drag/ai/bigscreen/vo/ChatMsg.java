package org.jeecg.modules.drag.ai.bigscreen.vo;

import lombok.Data;

/** A message of the big screen AI's conversation, as the designer sends its history: the role (user or assistant) and the text. */
@Data
public class ChatMsg {
    private String role;
    private String content;
}
