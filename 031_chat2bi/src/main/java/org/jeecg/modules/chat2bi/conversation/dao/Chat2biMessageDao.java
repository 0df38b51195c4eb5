/*
 * MiniDao interface over chat2bi_message rows, which are tied to a conversation by
 * conversation_id. Each insert writes one message. A conversation's messages are replaced as a
 * whole by deleting all its rows and inserting again, and sort_no carries their order.
 */
package org.jeecg.modules.chat2bi.conversation.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 消息 Dao
 */
@Repository
public interface Chat2biMessageDao {

	/**
	 * Ascending sort_no returns messages in the order the service inserted them, starting at 0.
	 */
	@ResultType(Chat2biMessage.class)
	@Sql("SELECT * FROM chat2bi_message WHERE conversation_id = :conversationId ORDER BY sort_no ASC")
	List<Chat2biMessage> listByConversation(@Param("conversationId") String conversationId);

	/** 按 id 取一条消息 */
	@Sql("SELECT * FROM chat2bi_message WHERE id = :id")
	Chat2biMessage get(@Param("id") String id);

	/**
	 * All values come from the bean, so id, conversationId, sortNo and createTime must be set
	 * before the call.
	 */
	@Sql("INSERT INTO chat2bi_message(id, conversation_id, role, content, msg_json, sort_no, create_time) "
			+ "VALUES(:m.id, :m.conversationId, :m.role, :m.content, :m.msgJson, :m.sortNo, :m.createTime)")
	void insert(@Param("m") Chat2biMessage msg);

	/** 删除某会话全部消息（保存时全量替换用） */
	@Sql("DELETE FROM chat2bi_message WHERE conversation_id = :conversationId")
	int deleteByConversation(@Param("conversationId") String conversationId);

	/** 删除某助理下全部会话的消息 */
	@Sql("DELETE FROM chat2bi_message WHERE conversation_id IN (SELECT id FROM chat2bi_conversation WHERE assistant_id = :assistantId)")
	int deleteByAssistant(@Param("assistantId") String assistantId);
}
