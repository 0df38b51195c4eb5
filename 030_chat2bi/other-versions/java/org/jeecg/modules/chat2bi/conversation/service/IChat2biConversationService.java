package org.jeecg.modules.chat2bi.conversation.service;

import java.util.List;

import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;

/**
 * 会话 Service
 */
public interface IChat2biConversationService {

    /** 列出某问数助手下属于当前用户的会话 */
    List<Chat2biConversation> listByAssistant(String assistantId, String username);

    /** 会话详情（含消息）。无权访问返回 null */
    Chat2biConversation detail(String id, String username, Integer tenantId);

    /** 新建或更新会话（含消息全量替换）。更新非本人会话返回 null */
    Chat2biConversation save(Chat2biConversation conv, List<Chat2biMessage> messages, String username, Integer tenantId);

    /** 删除会话（同时删消息）。非本人会话返回 false */
    boolean delete(String id, String username);

    /** 获取某条消息（若无则 null） */
    Chat2biMessage getMessage(String messageId);
}
