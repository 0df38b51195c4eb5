/*
 * Stores conversations and their messages through the two DAOs and applies the access rules.
 * Reading is allowed for the creator or any user of the same tenant; updating and deleting are
 * allowed for the creator only. save either inserts a new row with a fresh id or updates title and
 * domain of an existing row the user created. It then deletes all of that conversation's messages
 * and inserts the given list, numbered from 0. save and delete each run in one transaction, so a
 * failure while writing messages also rolls back the conversation change.
 */
package org.jeecg.modules.chat2bi.conversation.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.chat2bi.conversation.dao.Chat2biConversationDao;
import org.jeecg.modules.chat2bi.conversation.dao.Chat2biMessageDao;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 会话与消息落库 Service 实现
 * <p>更新已存在会话时沿用原记录的 createBy、tenantId 与 createTime，新建会话取当前用户与租户。
 * 消息采用全量替换（先删后插）。
 */
@Service("chat2biConversationServiceImpl")
public class Chat2biConversationServiceImpl implements IChat2biConversationService {

	@Autowired
	private Chat2biConversationDao conversationDao;
	@Autowired
	private Chat2biMessageDao messageDao;

	@Override
	public List<Chat2biConversation> listByAssistant(String assistantId, String username) {
		// A blank assistant or user returns an empty list without querying.
		if (isBlank(assistantId) || isBlank(username)) {
			return Collections.emptyList();
		}
		return conversationDao.listByAssistant(assistantId, username);
	}

	@Override
	public Chat2biConversation detail(String id, String username, Integer tenantId) {
		Chat2biConversation conv = conversationDao.get(id);
		if (conv == null || !canAccess(conv, username, tenantId)) {
			return null;
		}
		// Messages are loaded only after the access check passes, so a denied call never reads
		// them.
		conv.setMessages(messageDao.listByConversation(id));
		return conv;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Chat2biConversation save(Chat2biConversation conv, List<Chat2biMessage> messages, String username, Integer tenantId) {
		// One timestamp is shared by the conversation and every message written in this save.
		Date now = new Date();
		// title 超过 100 字符时截断后落库
		String title = conv.getTitle();
		// For example, a 130-character title is stored as its first 100 characters. substring
		// counts UTF-16 chars, not bytes.
		if (title != null && title.length() > 100) {
			title = title.substring(0, 100);
		}
		if (isBlank(conv.getId())) {
			// 新建
			conv.setId(newId());
			conv.setCreateBy(username);
			conv.setTenantId(tenantId);
			// A missing or blank title falls back to the default title.
			conv.setTitle(isBlank(title) ? "新对话" : title);
			conv.setCreateTime(now);
			conv.setUpdateTime(now);
			conversationDao.insert(conv);
		} else {
			// 更新：仅作者可改
			Chat2biConversation existing = conversationDao.get(conv.getId());
			// Returning null here happens before any write, so both tables stay untouched.
			if (existing == null || !isOwner(existing, username)) {
				return null;
			}
			// 沿用原始 createBy / tenantId，忽略前端可能篡改的值
			conv.setCreateBy(existing.getCreateBy());
			conv.setTenantId(existing.getTenantId());
			// Copying the create fields only shapes the returned object, because updateMeta below
			// writes none of them.
			conv.setCreateTime(existing.getCreateTime());
			conv.setUpdateTime(now);
			conversationDao.updateMeta(conv.getId(), isBlank(title) ? "新对话" : title, conv.getDomainId(), now);
		}
		// 消息全量替换：先删后插
		messageDao.deleteByConversation(conv.getId());
		int sort = 0;
		if (messages != null) {
			for (Chat2biMessage m : messages) {
				// Each message gets a new id even if the client sent one, so message ids change on
				// every save. getMessage with an id from an earlier save then returns null.
				m.setId(newId());
				m.setConversationId(conv.getId());
				// Three messages get sortNo 0, 1 and 2 in list order.
				m.setSortNo(sort++);
				m.setCreateTime(now);
				messageDao.insert(m);
			}
		}
		return conv;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean delete(String id, String username) {
		Chat2biConversation existing = conversationDao.get(id);
		if (existing == null || !isOwner(existing, username)) {
			return false;
		}
		// Messages are removed before the conversation row, as the conversation DAO expects.
		messageDao.deleteByConversation(id);
		conversationDao.deleteById(id);
		return true;
	}

	/** 详情读权限：本人会话，或同租户会话 */
	private boolean canAccess(Chat2biConversation conv, String username, Integer tenantId) {
		if (isOwner(conv, username)) {
			return true;
		}
		Integer ct = conv.getTenantId();
		// Both tenant ids must be non-null and equal. A conversation saved without a tenant is
		// therefore readable only by its creator.
		return ct != null && tenantId != null && ct.equals(tenantId);
	}

	/** 写权限：仅作者可改/删 */
	private boolean isOwner(Chat2biConversation conv, String username) {
		// A blank username never matches, even when createBy is blank too.
		return conv.getCreateBy() != null && conv.getCreateBy().equals(username) && !isBlank(username);
	}

	private static String newId() {
		// Yields 32 hex characters with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	@Override
	public Chat2biMessage getMessage(String id) {
		// Only null and "" are rejected here, without trimming as isBlank does. No creator or
		// tenant check is made.
		return id == null || id.isEmpty() ? null : messageDao.get(id);
	}
}
