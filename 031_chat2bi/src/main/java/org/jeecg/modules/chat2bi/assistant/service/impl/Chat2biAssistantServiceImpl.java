/*
 * Implements assistant create, read, update and delete over Chat2biAssistantDao, and applies each
 * assistant's permission JSON to filter listings and check access. The list methods fetch rows
 * scoped by SaaS mode, tenant and creator, then keep only those that pass isAccessible; canAccess
 * applies the same rule to a single ID. removeById deletes messages, then conversations, then the
 * assistant, all in one transaction. toManual collects the linked domains, decides whether the
 * assistant was auto-created, and then rewrites the source of the assistant and of its auto-marked
 * domains.
 */
package org.jeecg.modules.chat2bi.assistant.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jeecg.modules.chat2bi.assistant.dao.Chat2biAssistantDao;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.conversation.dao.Chat2biConversationDao;
import org.jeecg.modules.chat2bi.conversation.dao.Chat2biMessageDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI 助手定义表 服务实现
 */
@Service("chat2biAssistantServiceImpl")
public class Chat2biAssistantServiceImpl implements IChat2biAssistantService {

    /**
     * A single shared mapper is used only to parse permJson; reading with a configured
     * ObjectMapper is thread-safe.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private Chat2biAssistantDao chat2biAssistantDao;
    @Autowired
    private Chat2biMessageDao chat2biMessageDao;
    @Autowired
    private Chat2biConversationDao chat2biConversationDao;
    @Autowired
    private org.jeecg.modules.chat2bi.domain.dao.Chat2biDomainDao chat2biDomainDao;

    // ==================== 查询 ====================

    @Override
    public List<Chat2biAssistant> listAll(String saasMode, Integer tenantId, String createBy,
                                           String username, Set<String> roles) {
        // The DAO handles the tenant and creator scope, while the permission filter runs in memory
        // afterwards, so the result can be shorter than the DAO's list.
        List<Chat2biAssistant> list = chat2biAssistantDao.listAll(saasMode, tenantId, createBy);
        return filterAccessible(list, username, roles);
    }

    @Override
    public List<Chat2biAssistant> listByDomain(String domainId, String saasMode, Integer tenantId, String createBy,
                                                String username, Set<String> roles) {
        List<Chat2biAssistant> list = chat2biAssistantDao.listByDomain(domainId, saasMode, tenantId, createBy);
        return filterAccessible(list, username, roles);
    }

    @Override
    public Chat2biAssistant getById(String id) {
        return chat2biAssistantDao.get(id);
    }

    // ==================== 增 ====================

    @Override
    public Chat2biAssistant save(Chat2biAssistant assistant) {
        Date now = new Date();
        // Any incoming ID is overwritten with a 32-character hex string made from a random UUID
        // with its hyphens removed.
        assistant.setId(UUID.randomUUID().toString().replace("-", ""));
        // A null or empty status defaults to "online", and a missing sortNo defaults to 0.
        if (assistant.getStatus() == null || assistant.getStatus().isEmpty()) {
            assistant.setStatus("online");
        }
        if (assistant.getSortNo() == null) {
            assistant.setSortNo(0);
        }
        // Creation and update times get the same instant.
        assistant.setCreateTime(now);
        assistant.setUpdateTime(now);
        chat2biAssistantDao.insert(assistant);
        return assistant;
    }

    // ==================== 改 ====================

    @Override
    public int edit(Chat2biAssistant assistant) {
        // The update time is always refreshed; which other fields change depends on the DAO's
        // update.
        assistant.setUpdateTime(new Date());
        return chat2biAssistantDao.update(assistant);
    }

    @Override
    public int changeStatus(String id, String status) {
        // The status is passed through as given and is not validated here.
        return chat2biAssistantDao.updateStatus(id, status, new Date());
    }

    // ==================== 删 ====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int removeById(String id) {
        // 级联删除关联消息和会话
        chat2biMessageDao.deleteByAssistant(id);
        // Children go before the assistant; rollbackFor Exception makes checked exceptions roll
        // back the earlier deletes too.
        chat2biConversationDao.deleteByAssistant(id);
        return chat2biAssistantDao.deleteById(id);
    }

    @Override
    public int savePerm(String id, String permJson) {
        // The JSON is stored unparsed, so a malformed value is saved and later makes isAccessible
        // deny everyone except the creator.
        return chat2biAssistantDao.updatePerm(id, permJson, new Date());
    }

    @Override
    public boolean canAccess(String assistantId, String username, Set<String> roles) {
        Chat2biAssistant assistant = chat2biAssistantDao.get(assistantId);
        // An unknown ID means no access.
        if (assistant == null) return false;
        return isAccessible(assistant, username, roles);
    }

    // ==================== 私有方法 ====================

    /** 过滤当前用户可访问的智能助手（创建者始终可见） */
    private List<Chat2biAssistant> filterAccessible(List<Chat2biAssistant> list, String username, Set<String> roles) {
        // A null or empty input is returned as is, so null stays null.
        if (list == null || list.isEmpty()) return list;
        List<Chat2biAssistant> result = new ArrayList<>();
        for (Chat2biAssistant assistant : list) {
            if (isAccessible(assistant, username, roles)) {
                result.add(assistant);
            }
        }
        return result;
    }

    /**
     * 判断用户是否可访问指定智能助手
     *
     * @param assistant 智能助手
     * @param username 当前用户
     * @param roles 用户角色集合，可为 null
     * @return true=可访问
     */
    private boolean isAccessible(Chat2biAssistant assistant, String username, Set<String> roles) {
        // 创建者始终可见（即使权限配置误锁自己）
        if (username != null && username.equals(assistant.getCreateBy())) return true;

        // The checks run in order: creator, then blank permission, parse failure, enabled flag,
        // empty grant lists, user match and role match.
        String perm = assistant.getPermJson();
        // 未配置权限 → 放行
        if (perm == null || perm.trim().isEmpty()) {
            return true;
        }
        Map<String, Object> p;
        try {
            // Parse failure denies access; the creator already passed the earlier check.
            p = objectMapper.readValue(perm, Map.class);
        } catch (Exception ex) {
            // 解析失败：仅创建者可见
            return false;
        }
        // enabled 不为 true → 权限未启用，放行
        Object enabledVal = p.get("enabled");
        // Only Boolean true or a value whose string form is exactly "true" enables the permission;
        // {"enabled":"yes","grantRoles":["x"]} lets everyone in.
        if (!Boolean.TRUE.equals(enabledVal) && !"true".equals(String.valueOf(enabledVal))) {
            return true;
        }

        // A missing key or a non-list value becomes an empty list.
        List<String> roleList = toStringList(p.get("grantRoles"));
        List<String> userList = toStringList(p.get("grantUsers"));

        // 权限已启用但所有字段为空 → 精确匹配（仅创建者可见）
        if (roleList.isEmpty() && userList.isEmpty()) {
            // An enabled permission with both lists empty means only the creator can see the
            // assistant.
            return false;
        }
        // 用户白名单命中
        if (username != null && userList.contains(username)) return true;
        // 角色白名单命中
        if (roles != null) {
            // Role matching is exact string containment; null roles skip this step and the method
            // returns false.
            for (String r : roleList) {
                if (roles.contains(r)) return true;
            }
        }
        return false;
    }

    private static List<String> toStringList(Object obj) {
        List<String> result = new ArrayList<>();
        if (obj instanceof List) {
            for (Object item : (List<?>) obj) {
                // Null items are dropped and the rest go through String.valueOf, so a numeric 5
                // becomes "5".
                if (item != null) result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public boolean markSource(String id, String source) {
        try {
            // Returns true only if at least one row was updated; a RuntimeException is logged and
            // reported as false instead of being thrown.
            return chat2biAssistantDao.updateSource(id, source, new Date()) > 0;
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn(
                "[chat2bi] 记录助理来源失败 id={}：{}", id, e.getMessage());
            return false;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int toManual(String id) {
        Chat2biAssistant assistant = chat2biAssistantDao.get(id);
        // A missing record throws, which rolls back the transaction.
        if (assistant == null) throw new IllegalStateException("记录不存在");
        // 关联智能数据集（domainIds + 兼容 domainId）
        List<String> domainIds = org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.parseStringList(assistant.getDomainIds());
        // The single domainId field is added when it is not already in domainIds, so no domain is
        // processed twice.
        if (assistant.getDomainId() != null && !assistant.getDomainId().isEmpty() && !domainIds.contains(assistant.getDomainId())) {
            domainIds.add(assistant.getDomainId());
        }
        java.util.List<org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain> autoDomains = new java.util.ArrayList<>();
        for (String did : domainIds) {
            org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain d = chat2biDomainDao.get(did);
            // Only domains that isAutoMarked accepts are converted; the others are left untouched.
            if (org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService.isAutoMarked(d)) autoDomains.add(d);
        }
        String src = assistant.getSource() == null ? "" : assistant.getSource().trim();
        // With a blank source, the assistant counts as auto when any linked domain is auto-marked;
        // otherwise only "quick" or "upload" count. A source of "manual" throws even when domains
        // are auto-marked.
        boolean isAuto = src.isEmpty() ? !autoDomains.isEmpty()
            : ("quick".equals(src) || "upload".equals(src));
        if (!isAuto) throw new IllegalStateException("这已经是普通助理");

        Date now = new Date();
        // The row count from this update is not checked.
        chat2biAssistantDao.updateSource(id, "manual", now);
        for (org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain d : autoDomains) {
            String desc = d.getDescription();
            // Only descriptions that begin with the marker are shortened; all others are written
            // back unchanged.
            if (desc != null && desc.startsWith("【智能报表自动创建】")) {
                desc = desc.substring("【智能报表自动创建】".length());
            }
            chat2biDomainDao.updateSource(d.getId(), "manual", desc, now);
        }
        // Returns the number of domains converted, which can be 0 when the source was "quick" or
        // "upload" with no auto-marked domains.
        return autoDomains.size();
    }
}
