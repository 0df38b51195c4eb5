/*
 * Implements the assistant service over DAOs. List calls fetch rows by tenant and creator, then
 * drop those the viewer may not see, using the same check as canAccess. Removal deletes messages,
 * conversations and, if the report table exists, report instances before the assistant row, all in
 * one transaction, then asks an optional upload cleaner to purge leftovers. toManual decides
 * whether an assistant counts as auto-created and switches it and its auto-marked datasets to
 * manual.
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
import org.jeecg.modules.chat2bi.common.Chat2biJsonUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSysTables;
import org.jeecg.modules.chat2bi.conversation.dao.Chat2biConversationDao;
import org.jeecg.modules.chat2bi.conversation.dao.Chat2biMessageDao;
import org.jeecg.modules.chat2bi.domain.dao.Chat2biDomainDao;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.UploadCleaner;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("chat2biAssistantServiceImpl")
public class Chat2biAssistantServiceImpl implements IChat2biAssistantService {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired private Chat2biAssistantDao chat2biAssistantDao;
    @Autowired private Chat2biMessageDao chat2biMessageDao;
    @Autowired private Chat2biConversationDao chat2biConversationDao;
    /** 智能报表相关级联清理（按助理，表缺失时跳过） */
    @Autowired private Chat2biReportDao chat2biReportDao;
    @Autowired private Chat2biDomainDao chat2biDomainDao;
    @Autowired private Chat2biSysTables sysTables;
    /** 可选的上传清理器，未注册时为 null */
    @Lazy @Autowired(required = false) private UploadCleaner uploadCleaner;
    /**
     * Used only to test whether an UploadCleaner bean is registered before removeById calls the
     * lazily injected field.
     */
    @Autowired private ObjectProvider<UploadCleaner> uploadCleanerProvider;

    @Override
    public List<Chat2biAssistant> listAll(String saasMode, Integer tenantId, String createBy, String viewerUsername, Set<String> viewerRoles) {
        List<Chat2biAssistant> raw = chat2biAssistantDao.listAll(saasMode, tenantId, createBy);
        return filterVisible(raw, viewerUsername, viewerRoles);
    }

    @Override
    public List<Chat2biAssistant> listByDomain(String domainId, String saasMode, Integer tenantId, String createBy, String viewerUsername, Set<String> viewerRoles) {
        List<Chat2biAssistant> raw = chat2biAssistantDao.listByDomain(domainId, saasMode, tenantId, createBy);
        return filterVisible(raw, viewerUsername, viewerRoles);
    }

    @Override
    public Chat2biAssistant getById(String id) {
        return chat2biAssistantDao.get(id);
    }

    @Override
    public Chat2biAssistant save(Chat2biAssistant assistant) {
        Date now = new Date();
        // The id is a random UUID with the dashes stripped, giving 32 hex characters; any id
        // already on the object is overwritten.
        assistant.setId(UUID.randomUUID().toString().replace("-", ""));
        if (assistant.getStatus() == null || assistant.getStatus().isEmpty()) assistant.setStatus("online");
        if (assistant.getSortNo() == null) assistant.setSortNo(0);
        assistant.setCreateTime(now);
        assistant.setUpdateTime(now);
        chat2biAssistantDao.insert(assistant);
        return assistant;
    }

    @Override
    public int edit(Chat2biAssistant assistant) {
        assistant.setUpdateTime(new Date());
        return chat2biAssistantDao.update(assistant);
    }

    @Override
    public int changeStatus(String id, String status) {
        return chat2biAssistantDao.updateStatus(id, status, new Date());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int removeById(String id) {
        // Children go first: messages, conversations, reports, and the assistant row last. Because
        // the method rolls back on any Exception, a failure at any step undoes the earlier
        // deletes.
        chat2biMessageDao.deleteByAssistant(id);
        chat2biConversationDao.deleteByAssistant(id);
        // 智能报表：删其名下报表实例；表未建时跳过
        if (sysTables.exists("chat2bi_report")) {
            chat2biReportDao.deleteByAssistant(id);
        }
        int n = chat2biAssistantDao.deleteById(id);
        // 删除后清理该助理的上传残留
        if (uploadCleanerProvider.getIfAvailable() != null) uploadCleaner.cleanupAssistant(id);
        return n;
    }

    @Override
    public boolean markSource(String id, String source) {
        // A runtime failure, such as a missing source column, is logged as a warning and reported
        // as false instead of propagating.
        try {
            return chat2biAssistantDao.updateSource(id, source, new Date()) > 0;
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn(
                "[chat2bi] 记录助理来源失败（是否未执行 source 字段升级 SQL？）id={}：{}", id, e.getMessage());
            return false;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int toManual(String id) {
        Chat2biAssistant assistant = chat2biAssistantDao.get(id);
        // Both refusals, a missing record and an assistant that is already manual, surface as
        // IllegalStateException carrying the message text.
        if (assistant == null) throw new IllegalStateException("记录不存在");
        // 关联智能数据集（domainIds + 兼容 domainId）
        List<String> domainIds = Chat2biJsonUtil.parseStringList(assistant.getDomainIds());
        if (assistant.getDomainId() != null && !assistant.getDomainId().isEmpty() && !domainIds.contains(assistant.getDomainId())) {
            domainIds.add(assistant.getDomainId());
        }
        java.util.List<org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain> autoDomains = new java.util.ArrayList<>();
        for (String did : domainIds) {
            org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain d = chat2biDomainDao.get(did);
            // Only datasets that the quick-scope service flags as auto-created are collected;
            // these are the ones converted and counted.
            if (org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService.isAutoMarked(d)) autoDomains.add(d);
        }
        String src = assistant.getSource() == null ? "" : assistant.getSource().trim();
        // An explicit source decides on its own: quick or upload means auto, and any other
        // non-blank value means manual. A blank source falls back to whether any linked dataset is
        // auto-marked, so an empty source with one auto dataset counts as auto.
        boolean isAuto = src.isEmpty() ? !autoDomains.isEmpty()
            : ("quick".equals(src) || "upload".equals(src));
        if (!isAuto) throw new IllegalStateException("这已经是普通助理");

        Date now = new Date();
        try {
            // The assistant and its datasets switch in one transaction, so a failure on a later
            // dataset undoes the earlier updates.
            chat2biAssistantDao.updateSource(id, "manual", now);
            for (org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain d : autoDomains) {
                String desc = d.getDescription();
                // Strips the auto-created prefix from the description; other descriptions pass
                // through unchanged.
                if (desc != null && desc.startsWith("【智能报表自动创建】")) {
                    desc = desc.substring("【智能报表自动创建】".length());
                }
                chat2biDomainDao.updateSource(d.getId(), "manual", desc, now);
            }
        } catch (RuntimeException e) {
            // String.valueOf guards a null message. An error that mentions source becomes an
            // instruction to run the upgrade SQL, and anything else is rethrown unchanged.
            if (String.valueOf(e.getMessage()).toLowerCase().contains("source")) {
                throw new IllegalStateException("请先执行升级 SQL：chat2bi_assistant、chat2bi_domain 增加 source 字段（见 docs/db修改日志.sql）");
            }
            throw e;
        }
        // Counts converted datasets only, not the assistant itself. The result is 0 when the
        // assistant was auto only through its own source.
        return autoDomains.size();
    }

    @Override
    public int savePerm(String id, String permJson) {
        return chat2biAssistantDao.updatePerm(id, permJson, new Date());
    }

    @Override
    public boolean canAccess(String assistantId, String viewerUsername, Set<String> viewerRoles) {
        Chat2biAssistant assistant = chat2biAssistantDao.get(assistantId);
        if (assistant == null) return false;
        return canView(assistant, viewerUsername, viewerRoles);
    }

    // ============= 私有 =============

    private List<Chat2biAssistant> filterVisible(List<Chat2biAssistant> raw, String viewerUsername, Set<String> viewerRoles) {
        // Null or empty input is returned as the same object, so a null DAO result stays null.
        if (raw == null || raw.isEmpty()) return raw;
        List<Chat2biAssistant> out = new ArrayList<>();
        for (Chat2biAssistant assistant : raw) {
            if (canView(assistant, viewerUsername, viewerRoles)) out.add(assistant);
        }
        return out;
    }

    /**
     * 访问鉴权：
     *   - 创建者永远放行
     *   - permJson 为空、无法解析或 enabled != true → 放行（默认全员可见）
     *   - 否则服从 grantRoles ∪ grantUsers 命中（两者皆空则拒绝）
     */
    private boolean canView(Chat2biAssistant assistant, String viewerUsername, Set<String> viewerRoles) {
        if (viewerUsername != null && viewerUsername.equals(assistant.getCreateBy())) return true;
        String pj = assistant.getPermJson();
        if (pj == null || pj.trim().isEmpty()) return true;
        Map<String, Object> perm;
        try { perm = objectMapper.readValue(pj, Map.class); }
        catch (Exception e) { return true; /* 配置坏不锁死 */ }
        Object enObj = perm.get("enabled");
        // The enabled flag is on for boolean true or anything whose string form is exactly "true".
        // Values such as "TRUE" or 1 leave the assistant open to everyone.
        if (!Boolean.TRUE.equals(enObj) && !"true".equals(String.valueOf(enObj))) return true;
        List<String> roles = toStringList(perm.get("grantRoles"));
        List<String> users = toStringList(perm.get("grantUsers"));
        if (roles.isEmpty() && users.isEmpty()) return false;
        // User grants match the exact username; role grants need a non-null viewer role set that
        // contains one of the listed roles.
        if (viewerUsername != null && users.contains(viewerUsername)) return true;
        if (viewerRoles != null) {
            for (String r : roles) if (viewerRoles.contains(r)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<String> toStringList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            // A non-list value yields an empty list, and null entries are dropped while the rest
            // become strings, so a number 5 matches username "5".
            for (Object x : (List<?>) o) if (x != null) out.add(String.valueOf(x));
        }
        return out;
    }
}
