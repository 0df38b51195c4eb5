package org.jeecg.modules.demo.gpt.vo;

import lombok.Data;

/** 聊天历史记录: the saved chat of one topic. */
@Data
public class ChatHistoryVO {
    private String topic;
    private String content;
}
