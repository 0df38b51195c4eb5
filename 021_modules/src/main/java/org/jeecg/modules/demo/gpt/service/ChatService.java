/*
 * Defines a chat feature that streams replies over server-sent events and saves or reloads
 * conversation history.
 */
package org.jeecg.modules.demo.gpt.service;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.demo.gpt.vo.ChatHistoryVO;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface ChatService {

    /**
     * 新建聊天
     */
    SseEmitter createChat();

    /**
     * 关闭聊天
     */
    void closeChat();

    /**
     * Unlike the other calls, the caller names the target uid explicitly.
     */
    void sendMessage(String uid, String message);

    /**
     * 保存聊天历史记录
     */
    Result<?> saveHistory(ChatHistoryVO chatHistoryVO);

    /**
     * 获取聊天历史记录
     */
    Result<ChatHistoryVO> getHistoryByTopic();
}
