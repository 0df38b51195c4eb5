/*
 * Stores conversations through the conversation and message DAOs and decides who may see or change
 * each one. Reads go through canAccess, which lets in the owner or anyone from the same tenant.
 * Updates through save and deletes go through the stricter isOwner check. Saving writes the
 * conversation row first, then replaces its messages wholesale in one transaction, so saved
 * messages carry the conversation's id and a fresh sort order starting at 0.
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
 * 会话 Service 实现
 *
 * <p>读取：本人会话或同租户会话可访问；更新与删除：仅本人会话。
 * 无权时 list 返回空列表、detail 返回 null、save 返回 null、delete 返回 false。</p>
 */
@Service("chat2biConversationServiceImpl")
public class ConversationServiceImpl implements IChat2biConversationService {

    @Autowired
    private Chat2biConversationDao conversationDao;
    @Autowired
    private Chat2biMessageDao messageDao;

    @Override
    public List<Chat2biConversation> listByAssistant(String assistantId, String username) {
        // A blank assistant id or user name returns an empty list without touching the database.
        if (isBlank(assistantId) || isBlank(username)) {
            return Collections.emptyList();
        }
        return conversationDao.listByAssistant(assistantId, username);
    }

    @Override
    public Chat2biConversation detail(String id, String username, Integer tenant) {
        // Messages load only after the access check passes, so a denied caller gets null, exactly
        // as for an unknown id.
        Chat2biConversation conv = conversationDao.get(id);
        if (conv == null || !canAccess(conv, username, tenant)) {
            return null;
        }
        conv.setMessages(messageDao.listByConversation(id));
        return conv;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Chat2biConversation save(Chat2biConversation conv, List<Chat2biMessage> messages, String username, Integer tenant) {
        Date now = new Date();
        // 标题最长 100 字
        String title = conv.getTitle();
        // Example: a 150-character title is cut to its first 100 characters; a null or blank title
        // falls back to the default title below.
        if (title != null && title.length() > 100) {
            title = title.substring(0, 100);
        }

        // A blank id means create: the server assigns the id, owner, tenant and both timestamps,
        // overriding whatever the client sent for them.
        if (isBlank(conv.getId())) {
            // 新建会话
            conv.setId(newId());
            conv.setCreateBy(username);
            conv.setTenantId(tenant);
            conv.setTitle(isBlank(title) ? "新对话" : title);
            conv.setCreateTime(now);
            conv.setUpdateTime(now);
            conversationDao.insert(conv);
        } else {
            // 编辑会话 — 校验所属员工
            Chat2biConversation existing = conversationDao.get(conv.getId());
            // A missing row and someone else's row both return null, so callers cannot tell them
            // apart, and nothing is written in either case.
            if (existing == null || !isOwner(existing, username)) {
                return null;
            }
            // create_time / tenant_id / create_by 不由前端覆写
            conv.setCreateBy(existing.getCreateBy());
            conv.setTenantId(existing.getTenantId());
            conv.setCreateTime(existing.getCreateTime());
            conv.setUpdateTime(now);
            // On edit only the title, domain and update time are stored; the owner fields copied
            // above just make the returned object match the stored row.
            conversationDao.updateMeta(conv.getId(), isBlank(title) ? "新对话" : title, conv.getDomainId(), now);
        }

        // 消息全量替换
        messageDao.deleteByConversation(conv.getId());
        // Old messages are already deleted at this point, so a null or empty list leaves the
        // conversation with no messages. Each message gets a new id and a sortNo taken from its
        // list position, so three messages become 0, 1, 2, and any ids the client sent are
        // replaced.
        if (messages != null) {
            int i = 0;
            for (Chat2biMessage m : messages) {
                m.setId(newId());
                m.setConversationId(conv.getId());
                m.setSortNo(i++);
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
        // 先删消息再删会话
        messageDao.deleteByConversation(id);
        // Messages go before the conversation row so none are left pointing at a removed
        // conversation; the transaction rolls both back if either delete throws.
        conversationDao.deleteById(id);
        return true;
    }

    @Override
    public Chat2biMessage getMessage(String messageId) {
        // Looks a message up by id with no owner or tenant check; a blank id returns null without
        // a query.
        return isBlank(messageId) ? null : messageDao.get(messageId);
    }

    /**
     * 会话可访问性校验：本人会话，或会话租户与当前租户一致。
     */
    private boolean canAccess(Chat2biConversation conv, String username, Integer tenant) {
        // The owner passes first. Otherwise both tenant ids must be non-null and equal, so a
        // conversation stored without a tenant is visible only to its creator.
        if (isOwner(conv, username)) {
            return true;
        }
        Integer ct = conv.getTenantId();
        if (ct != null && tenant != null) {
            return ct.equals(tenant);
        }
        return false;
    }

    /** 创建人 == 当前请求员工（且当前员工不为空） */
    private boolean isOwner(Chat2biConversation conv, String username) {
        // A blank username never matches, even when createBy is also blank.
        return conv.getCreateBy() != null && conv.getCreateBy().equals(username) && !isBlank(username);
    }

    private static String newId() {
        // Gives 32 hex characters: a random UUID with its hyphens removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
