/*
 * Declares the assistant service contract. Listing is scoped by SaaS mode, tenant and creator,
 * then filtered by viewer permission. It also covers create, edit, status and source updates,
 * conversion to manual mode, removal, and per-assistant permission JSON with an access check; int
 * results carry counts such as affected rows or converted datasets.
 */
package org.jeecg.modules.chat2bi.assistant.service;

import java.util.List;
import java.util.Set;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;

public interface IChat2biAssistantService {

    List<Chat2biAssistant> listAll(String saasMode, Integer tenantId, String createBy, String viewerUsername, Set<String> viewerRoles);

    List<Chat2biAssistant> listByDomain(String domainId, String saasMode, Integer tenantId, String createBy, String viewerUsername, Set<String> viewerRoles);

    Chat2biAssistant getById(String id);

    Chat2biAssistant save(Chat2biAssistant assistant);

    int edit(Chat2biAssistant assistant);

    int changeStatus(String id, String status);

    /** 记录助理来源。返回是否成功。 */
    boolean markSource(String id, String source);

    /**
     * 把一个智能报表型助理转为普通助理「自留模式」：不动任何数据（不删文件/不清表/不改关联数据集），
     * 只把助理与它关联的智能数据集的 source 统一设为 manual，解除清理与自动维护资格。返回转移数量。
     */
    int toManual(String id);

    int removeById(String id);

    /**
     * Stores the permission JSON that canAccess and the list filters later parse.
     */
    int savePerm(String id, String permJson);

    /** 访问鉴权：开关未开放行 / 创建者放行 / 授权角色或用户放行。 */
    boolean canAccess(String assistantId, String viewerUsername, Set<String> viewerRoles);
}
