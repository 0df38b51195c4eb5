package org.jeecg.modules.chat2bi.conversation.service;

import java.util.List;

import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;

/**
 * 会话与消息落库 Service。
 */
public interface IChat2biConversationService {

	/** 当前用户在某助理下的会话列表（不含消息，按更新时间倒序） */
	List<Chat2biConversation> listByAssistant(String assistantId, String username);

	/** 会话详情（含消息）；本人或同租户会话可见，否则返回 null */
	Chat2biConversation detail(String id, String username, Integer tenantId);

	/**
	 * 新建或更新会话（含消息）。id 为空则新建，否则更新（仅作者可更新）。
	 * 消息采用"先删后插"全量替换。
	 *
	 * @return 新建/更新成功返回会话；更新且无权/不存在返回 null
	 */
	Chat2biConversation save(Chat2biConversation conv, List<Chat2biMessage> messages, String username, Integer tenantId);

	/**
	 * 删除会话（仅作者可删）。先删消息再删会话。
	 *
	 * @return true=删除成功；false=无权/不存在
	 */
	boolean delete(String id, String username);

	/** 按 id 取一条消息（不校验归属，调用方再查其会话）；id 为空或不存在时返回 null */
	Chat2biMessage getMessage(String id);
}
