/*
 * MiniDao interface whose @Sql templates read and write chat2bi_conversation rows. Plain :name
 * parameters bind by @Param name, and :c.xxx binds a property of the bean passed in. The list
 * query filters by both assistant and creator, so it returns only the caller's own rows. None of
 * these queries fill the messages. Deletes here remove conversation rows only, so their
 * chat2bi_message rows have to be removed first through Chat2biMessageDao.
 */
package org.jeecg.modules.chat2bi.conversation.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 会话 Dao
 */
@Repository
public interface Chat2biConversationDao {

	/** 单条会话 */
	@Sql("SELECT * FROM chat2bi_conversation WHERE id = :id")
	Chat2biConversation get(@Param("id") String id);

	/** 当前用户在助理下的会话列表（按更新时间倒序，不含消息） */
	@ResultType(Chat2biConversation.class)
	@Sql("SELECT * FROM chat2bi_conversation WHERE assistant_id = :assistantId AND create_by = :createBy ORDER BY update_time DESC")
	List<Chat2biConversation> listByAssistant(@Param("assistantId") String assistantId, @Param("createBy") String createBy);

	/**
	 * Every column comes from the bean, including id and both timestamps. The caller must assign
	 * id, createTime and updateTime before inserting.
	 */
	@Sql("INSERT INTO chat2bi_conversation(id, assistant_id, domain_id, title, create_by, create_time, update_by, update_time, tenant_id) "
			+ "VALUES(:c.id, :c.assistantId, :c.domainId, :c.title, :c.createBy, :c.createTime, :c.updateBy, :c.updateTime, :c.tenantId)")
	void insert(@Param("c") Chat2biConversation conv);

	/**
	 * Only title, domain_id and update_time change. assistant_id, create_by, tenant_id and
	 * create_time keep their inserted values. The returned count is 0 for an unknown id.
	 */
	@Sql("UPDATE chat2bi_conversation SET title = :title, domain_id = :domainId, update_time = :updateTime WHERE id = :id")
	int updateMeta(@Param("id") String id, @Param("title") String title, @Param("domainId") String domainId, @Param("updateTime") Date updateTime);

	/** 删除会话（调用方需先删消息） */
	@Sql("DELETE FROM chat2bi_conversation WHERE id = :id")
	int deleteById(@Param("id") String id);

	/** 删除助理下全部会话 */
	@Sql("DELETE FROM chat2bi_conversation WHERE assistant_id = :assistantId")
	int deleteByAssistant(@Param("assistantId") String assistantId);
}
