/*
 * Declares the assistant operations used by the controller: tenant-aware listing, single lookups,
 * create, update, status, delete and permission writes that return row counts. It also covers
 * access checks for a user and roles, and marking where an assistant came from.
 */
package org.jeecg.modules.chat2bi.assistant.service;

import java.util.List;
import java.util.Set;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;

public interface IChat2biAssistantService {
    /**
     * username and createBy are separate parameters; the controller passes the current username
     * for both.
     */
    List<Chat2biAssistant> listAll(String saasMode, Integer tenantId, String username, String createBy, Set<String> roles);
    List<Chat2biAssistant> listByDomain(String domainId, String saasMode, Integer tenantId, String username, String createBy, Set<String> roles);
    Chat2biAssistant getById(String id);
    Chat2biAssistant save(Chat2biAssistant assistant);
    int edit(Chat2biAssistant assistant);
    int changeStatus(String id, String status);
    int removeById(String id);
    int savePerm(String id, String permJson);

    /** 校验指定用户/角色是否能使用该助理 */
    boolean canAccess(String assistantId, String username, Set<String> roles);

    /** 记录助理来源（quick / upload / manual），失败返回 false */
    boolean markSource(String id, String source);

    /**
     * 只把助理与它关联的智能数据集的 source 统一设为 manual，解除清理与自动维护资格。返回转移数量。
     */
    int toManual(String id);
}
