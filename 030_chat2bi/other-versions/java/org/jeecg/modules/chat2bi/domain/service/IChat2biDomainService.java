/*
 * Defines the domain operations the module calls: listing and paging within a tenant, create,
 * partial edit, status and permission updates, source marking and cascading delete.
 */
package org.jeecg.modules.chat2bi.domain.service;

import java.util.List;

import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public interface IChat2biDomainService {

    MiniDaoPage<Chat2biDomain> pageList(Chat2biDomain query, int pageNo, int pageSize,
                                        String saasMode, Integer tenantId, String createBy);

    List<Chat2biDomain> listAll(String saasMode, Integer tenantId, String createBy);

    /** 租户内全部已启用数据域。 */
    List<Chat2biDomain> listEnabled(String saasMode, Integer tenantId, String createBy);

    Chat2biDomain getById(String id);

    /**
     * Returns the same entity, now carrying its generated id and filled-in defaults.
     */
    Chat2biDomain save(Chat2biDomain domain);

    /**
     * Returns the number of rows updated, which is 0 when no domain has the id.
     */
    int edit(Chat2biDomain domain);

    int changeStatus(String id, String status);

    /**
     * 登记数据域的来源，保留现有描述；
     * 数据域不存在或 source 字段不可用（未执行升级脚本）时不报错、返回 false。
     */
    boolean markSource(String id, String source);

    /**
     * 保存权限 JSON。
     *
     * @return 更新的行数
     */
    int savePerm(String id, String permJson);

    /** 删除数据域 + 级联清理其下助理/表/主题/术语。 */
    int removeById(String id);
}
