/*
 * MiniDao interface whose annotated SQL reads, inserts and deletes rows of chat2bi_message, the
 * table of messages kept per conversation. Parameters bind by name through @Param, and :m.field
 * reads that property of the bound entity.
 */
package org.jeecg.modules.chat2bi.conversation.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 会话消息 DAO
 */
@Repository
public interface Chat2biMessageDao {

    @ResultType(Chat2biMessage.class)
    @Sql("SELECT * FROM chat2bi_message WHERE id = :id")
    Chat2biMessage get(@Param("id") String id);

    /**
     * Rows come back ascending by sort_no, so callers see messages in the order the service
     * numbered them when saving.
     */
    @ResultType(Chat2biMessage.class)
    @Sql("SELECT * FROM chat2bi_message WHERE conversation_id = :conversationId ORDER BY sort_no ASC")
    List<Chat2biMessage> listByConversation(@Param("conversationId") String conversationId);

    @Sql("INSERT INTO chat2bi_message(id, conversation_id, role, content, msg_json, sort_no, create_time) "
            + "VALUES(:m.id, :m.conversationId, :m.role, :m.content, :m.msgJson, :m.sortNo, :m.createTime)")
    void insert(@Param("m") Chat2biMessage m);

    /**
     * Returns the number of rows deleted, which is zero for a conversation that has no messages.
     */
    @Sql("DELETE FROM chat2bi_message WHERE conversation_id = :conversationId")
    int deleteByConversation(@Param("conversationId") String conversationId);

    /** 删除某问数助手下所有会话的消息 */
    @Sql("DELETE FROM chat2bi_message WHERE conversation_id IN (SELECT id FROM chat2bi_conversation WHERE assistant_id = :assistantId)")
    int deleteByAssistant(@Param("assistantId") String assistantId);
}
